// Stand-in for React Native's ReactActivityDelegate: the real one loads the JavaScript component
// into a React root view, which needs React Native's native runtime. This one only keeps the
// component's name; there is no rendering.
package com.facebook.react

import android.app.Activity
import android.os.Bundle

/**
 * The activity is taken and not kept.
 */
open class ReactActivityDelegate(activity: Activity, val mainComponentName: String?) {
    open fun onCreate(savedInstanceState: Bundle?) {}
}
