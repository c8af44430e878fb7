// Stand-in for Expo's SplashScreenManager: the real one shows the splash screen over the activity
// until JavaScript hides it. Here it only keeps the activity it was registered on; nothing is drawn.
package expo.modules.splashscreen

import android.app.Activity

object SplashScreenManager {
    /**
     * Keeps the last activity registered; nothing clears it.
     */
    var registeredActivity: Activity? = null
        private set

    fun registerOnActivity(activity: Activity) {
        registeredActivity = activity
    }
}
