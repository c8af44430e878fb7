/*
 * Runs the audio route module end to end under Robolectric and prints what it reports instead of
 * asserting anything, so its output has to be read by eye.
 */
package com.allevel.ai

import android.view.KeyEvent
import expo.modules.audioroute.AudioRouteModule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * The start: Robolectric is the Android host, and this plays the React Native/Expo host's part.
 * It launches MainActivity, creates AudioRouteModule with the app's context, observes it as
 * JavaScript does when it subscribes, prints getAudioRoute's answer and every event that reaches
 * the listener, presses the headset button once, and stops observing.
 */
@RunWith(RobolectricTestRunner::class)
class AudioRouteExample {
    @Test
    fun run() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val module = AudioRouteModule()
        // The context goes in before anything is called: without one, getAudioRoute answers
        // Unknown instead of looking at devices.
        module.appContext.reactContext = activity.applicationContext
        module.appContext.eventListener = { name, body -> println("event $name $body") }
        val definition = module.definition()

        definition.startObserving()
        println("getAudioRoute: ${definition.call("getAudioRoute")}")
        // A down then an up is one press, and a single tap is held back until its 400 ms window
        // closes.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK))
        // Advancing 400 ms lets the held tap fire, so its onMediaButton line prints; stopping
        // observing first would drop it unsent.
        ShadowLooper.idleMainLooper(400, TimeUnit.MILLISECONDS)
        definition.stopObserving()
    }
}
