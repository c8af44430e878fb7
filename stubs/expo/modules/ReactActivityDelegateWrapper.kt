// Stand-in for Expo's ReactActivityDelegateWrapper: wraps the app's delegate (where the real one
// also lets Expo's packages hook into the activity) and hands the activity's start on to it.
package expo.modules

import android.app.Activity
import android.os.Bundle
import com.facebook.react.ReactActivityDelegate

/**
 * isNewArchitectureEnabled is ignored; only onCreate is forwarded.
 */
class ReactActivityDelegateWrapper(
    activity: Activity,
    isNewArchitectureEnabled: Boolean,
    private val delegate: ReactActivityDelegate
) : ReactActivityDelegate(activity, delegate.mainComponentName) {
    override fun onCreate(savedInstanceState: Bundle?) = delegate.onCreate(savedInstanceState)
}
