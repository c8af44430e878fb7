// Stand-in for React Native's ReactActivity: the real one needs React Native's native runtime,
// which cannot load on the JVM. It creates its delegate through createReactActivityDelegate(),
// hands the activity's start to it, and ends a back press in invokeDefaultOnBackPressed(), since
// no JavaScript handles the press here. It is Java, as the real one is, so that Kotlin code may
// read getMainComponentName() as the property mainComponentName.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

/**
 * Key events are not offered to the delegate here, unlike React Native's ReactActivity.
 */
public abstract class ReactActivity extends Activity {
  private final ReactActivityDelegate mDelegate = createReactActivityDelegate();

  protected String getMainComponentName() {
    return null;
  }

  protected ReactActivityDelegate createReactActivityDelegate() {
    return new ReactActivityDelegate(this, getMainComponentName());
  }

  public ReactActivityDelegate getReactActivityDelegate() {
    return mDelegate;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    mDelegate.onCreate(savedInstanceState);
  }

  @Override
  public void onBackPressed() {
    invokeDefaultOnBackPressed();
  }

  public void invokeDefaultOnBackPressed() {
    super.onBackPressed();
  }
}
