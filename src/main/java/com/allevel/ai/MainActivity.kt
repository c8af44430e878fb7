package com.allevel.ai

import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.KeyEvent
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.audioroute.AudioRouteModule
import expo.modules.splashscreen.SplashScreenManager

private const val TAG = "MainActivity"
private const val DOUBLE_TAP_WINDOW_MS = 400L

class MainActivity : ReactActivity() {
    private val mainHandler = Handler(Looper.getMainLooper())
    private var pendingTapRunnable: Runnable? = null
    private var lastTapTime = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        // Register the splash screen before the activity is created.
        SplashScreenManager.registerOnActivity(this)
        // Passing null instead of savedInstanceState means no saved view or fragment state is
        // restored; the screen always starts fresh.
        super.onCreate(null)
    }

    /**
     * Returns the name of the main component registered from JavaScript. This is used to schedule
     * rendering of the component.
     */
    override fun getMainComponentName(): String = "main"

    /**
     * Returns the instance of the [ReactActivityDelegate]. Here we use [DefaultReactActivityDelegate],
     * which lets Fabric be enabled with a boolean flag.
     */
    override fun createReactActivityDelegate(): ReactActivityDelegate {
        return ReactActivityDelegateWrapper(
            this,
            BuildConfig.IS_NEW_ARCHITECTURE_ENABLED,
            object : DefaultReactActivityDelegate(
                this,
                mainComponentName,
                DefaultNewArchitectureEntryPoint.fabricEnabled
            ) {}
        )
    }

    /**
     * Media keys are consumed here on both DOWN and UP, but only UP counts as a tap, so one press
     * is one tap.
     */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        val keyCode = event.keyCode
        // Intercept all media button KeyEvents — cancel default action and handle ourselves
        if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK ||
            keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE ||
            keyCode == KeyEvent.KEYCODE_MEDIA_PLAY ||
            keyCode == KeyEvent.KEYCODE_MEDIA_PAUSE
        ) {
            if (event.action == KeyEvent.ACTION_UP) {
                // lastTapTime starts at 0, so the first tap's elapsed time is huge and it is
                // always treated as a single tap.
                val now = System.currentTimeMillis()
                val elapsed = now - lastTapTime
                lastTapTime = now

                // Taps at 0 ms and 300 ms: 300 ≤ 400 with a tap pending, so this is a double tap.
                // A third tap at 500 ms finds nothing pending and starts a new single tap.
                if (elapsed <= DOUBLE_TAP_WINDOW_MS && pendingTapRunnable != null) {
                    // Double tap — cancel pending single tap
                    mainHandler.removeCallbacks(pendingTapRunnable!!)
                    pendingTapRunnable = null
                    Log.d(TAG, "Media button DOUBLE TAP keyCode=$keyCode")
                    // Double taps are reported through the long-press notification and event.
                    AudioRouteModule.notifyMediaButtonLongPress(keyCode)
                } else {
                    // Possible single tap — wait to see if second tap comes
                    pendingTapRunnable = Runnable {
                        Log.d(TAG, "Media button SINGLE TAP keyCode=$keyCode")
                        AudioRouteModule.notifyMediaButtonTap(keyCode)
                        // Clearing the reference after the window closes stops a later tap from
                        // being counted as the second of a pair.
                        pendingTapRunnable = null
                    }
                    mainHandler.postDelayed(pendingTapRunnable!!, DOUBLE_TAP_WINDOW_MS)
                }
            }
            // Return true to consume — prevents system default media action
            return true
        }
        return super.dispatchKeyEvent(event)
    }

    override fun invokeDefaultOnBackPressed() {
        // On R and older, back sends the task to the background instead of finishing the root
        // activity.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
            if (!moveTaskToBack(false)) {
                // For non-root activities, use the default implementation to finish them.
                super.invokeDefaultOnBackPressed()
            }
            return
        }

        // On Android S and later, use the default back button implementation.
        super.invokeDefaultOnBackPressed()
    }
}
