// Stand-in for React Native's DefaultReactActivityDelegate: a delegate that would turn on Fabric
// when fabricEnabled is true. No renderer runs here.
package com.facebook.react.defaults

import android.app.Activity
import com.facebook.react.ReactActivityDelegate

/**
 * fabricEnabled is taken and ignored.
 */
open class DefaultReactActivityDelegate(
    activity: Activity,
    mainComponentName: String,
    fabricEnabled: Boolean
) : ReactActivityDelegate(activity, mainComponentName)
