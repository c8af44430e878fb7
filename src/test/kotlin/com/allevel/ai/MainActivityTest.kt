/*
 * Checks MainActivity's launch wiring, how it routes headset keys into the audio route module's
 * tap logic, and its back behaviour on each side of Android S. Each test gets a fresh ModuleHost,
 * which starts observing before the activity is built; @After stops it, and events sent meanwhile
 * collect in host.events. Timing runs on Robolectric's paused main looper, which idle advances. A
 * single tap is sent only when its 400 ms window closes. A second tap inside that window becomes
 * one onMediaButtonLongPress instead.
 */
package com.allevel.ai

import android.os.Build
import android.view.KeyEvent
import expo.modules.audioroute.ModuleHost
import expo.modules.audioroute.idle
import expo.modules.splashscreen.SplashScreenManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Declared ahead of activity, so by field order observing has begun before MainActivity is
     * created.
     */
    private val host = ModuleHost().also { it.definition.startObserving() }
    private val activity = launch()

    @After
    fun stopObserving() = host.definition.stopObserving()

    private fun launch() = Robolectric.buildActivity(MainActivity::class.java).setup().get()

    /**
     * Sends a down and then an up through dispatchKeyEvent and returns both results, so a test can
     * see whether the activity consumed each one.
     */
    private fun press(keyCode: Int) = listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)
        .map { activity.dispatchKeyEvent(KeyEvent(it, keyCode)) }

    @Test
    fun launcherStartsMainActivityWithSplashAndDelegateForMain() {
        val app = RuntimeEnvironment.getApplication()
        // The package's launch intent comes from the manifest's launcher entry, so this checks
        // that MainActivity is the launcher.
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        val launched = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        // registeredActivity keeps only the last registration, so assertSame proves that this
        // second launch registered, not the one in the field.
        assertSame(launched, SplashScreenManager.registeredActivity)
        assertEquals("main", launched.reactActivityDelegate.mainComponentName)
        assertEquals("AlleVel", app.applicationInfo.loadLabel(app.packageManager))
    }

    @Test
    fun oneTapIsReportedWhenTheWindowCloses() {
        // Both true: the activity consumed the down and the up, so neither falls through to
        // default key handling.
        assertEquals(listOf(true, true), press(KeyEvent.KEYCODE_HEADSETHOOK))
        // At 399 ms the window is still open and nothing is sent; the next 1 ms reaches 400 and
        // the tap fires.
        idle(399)
        assertEquals(emptyList<Any>(), host.keyCodes("onMediaButton"))
        idle(1)
        assertEquals(listOf(KeyEvent.KEYCODE_HEADSETHOOK), host.keyCodes("onMediaButton"))
    }

    @Test
    fun secondTapWithinTheWindowIsADoubleTapAndNoSingleTap() {
        // Both presses come before any looper time passes, so the second falls inside the first's
        // window. That sends one onMediaButtonLongPress at once, checked before any idling.
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        press(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
        assertEquals(listOf(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE), host.keyCodes("onMediaButtonLongPress"))
        // Idling the full window afterwards shows the first tap was cancelled, not just delayed.
        idle(400)
        assertEquals(emptyList<Any>(), host.keyCodes("onMediaButton"))
    }

    @Test
    fun tapAfterThePendingOneFiredIsANewSingleTap() {
        press(KeyEvent.KEYCODE_MEDIA_PLAY)
        // The first tap fires here, so the next press opens a new window instead of pairing with
        // it.
        idle(400)
        press(KeyEvent.KEYCODE_MEDIA_PAUSE)
        idle(400)
        assertEquals(listOf(KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_PAUSE), host.keyCodes("onMediaButton"))
        assertEquals(emptyList<Any>(), host.keyCodes("onMediaButtonLongPress"))
    }

    @Test
    fun otherKeysTakeTheDefaultPath() {
        // Both false: MEDIA_NEXT is not taken, and the only event is the onAudioRouteChange that
        // starting observing sends.
        assertEquals(listOf(false, false), press(KeyEvent.KEYCODE_MEDIA_NEXT))
        idle(400)
        assertEquals(listOf("onAudioRouteChange"), host.events.map { it.first })
    }

    @Test
    fun backOnSAndLaterIsTheDefaultBack() {
        // SDK_INT is 35 here, the value the R test restores, so back finishes the activity and
        // leaves the task where it is.
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
        assertFalse(shadowOf(activity).isTaskMovedToBack)
    }

    @Test
    fun backOnROrOlderMovesTheTaskToBackOrElseIsTheDefaultBack() {
        // SDK_INT is forced to R by reflection; the finally block puts back 35 so the tests after
        // this one keep the S-and-later path.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
        try {
            activity.onBackPressed()
            assertTrue(shadowOf(activity).isTaskMovedToBack)
            assertFalse(activity.isFinishing)

            val notRoot = launch()
            // A task root moves the task back instead of finishing; without root, the R path falls
            // back to the default back, which finishes.
            shadowOf(notRoot).setIsTaskRoot(false)
            notRoot.onBackPressed()
            assertTrue(notRoot.isFinishing)
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)
        }
    }
}
