/*
 * Exercises AudioRouteModule against Robolectric's shadow AudioManager and the framework media
 * session. It covers route reporting from input devices, route events as devices come and go, taps
 * through the session callback, transport callbacks, and ordered media button broadcasts. It also
 * checks that nothing is sent outside observing. Devices come from AudioDeviceInfoBuilder, with a
 * name written by reflection into the port's mName. Results are read from ModuleHost, and idle
 * moves the paused main looper past the 400 ms tap window.
 */
package expo.modules.audioroute

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.media.session.ISessionCallback
import android.support.v4.media.session.MediaSessionCompat
import android.view.KeyEvent
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.util.ReflectionHelpers

private const val HOOK = KeyEvent.KEYCODE_HEADSETHOOK
/**
 * The answer when a context exists but no Bluetooth input is found, including when the device list
 * is empty.
 */
private val BUILT_IN = mapOf("isBluetooth" to false, "deviceName" to "Built-In", "portType" to "builtInMic")

/**
 * portType is bluetoothHFP for every Bluetooth input here, A2DP included, as the unnamed A2DP case
 * expects.
 */
private fun bluetooth(name: String) = mapOf("isBluetooth" to true, "deviceName" to name, "portType" to "bluetoothHFP")

/**
 * A media button intent carrying one key event in EXTRA_KEY_EVENT; the key defaults to the headset
 * hook.
 */
private fun button(action: Int, keyCode: Int = HOOK) =
    Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, KeyEvent(action, keyCode))

@RunWith(RobolectricTestRunner::class)
class AudioRouteModuleTest {
    private val app = RuntimeEnvironment.getApplication()
    private val audio = shadowOf(app.getSystemService(AudioManager::class.java))
    private val host = ModuleHost()

    @After
    fun stopObserving() = host.definition.stopObserving()

    // With a name of null the port keeps the builder's own name; getAudioRoute then calls an
    // unnamed Bluetooth input "Bluetooth".
    private fun device(type: Int, name: String? = null) = AudioDeviceInfoBuilder.newBuilder().setType(type).build()
        .also { if (name != null) ReflectionHelpers.setField(ReflectionHelpers.getField(it, "mPort"), "mName", name) }

    private fun route() = host.definition.call("getAudioRoute")

    /** The session's own callback entry, as the system's media session service calls it. */
    private fun sessionCallback(): ISessionCallback =
        ReflectionHelpers.getField(ReflectionHelpers.getField<MediaSessionCompat>(host.module, "mediaSession").mediaSession, "mCbStub")

    // Only the intent carries meaning; the other arguments fill in the caller's package, ids,
    // sequence number and reply.
    private fun ISessionCallback.press(action: Int) = onMediaButton("test", 0, 0, button(action), 0, null)

    @Test
    fun getAudioRouteGivesTheFirstBluetoothInputElseBuiltIn() {
        assertEquals(BUILT_IN, route())
        // The first Bluetooth input in list order wins: the built-in mic is passed over, and SCO
        // "Headset" is taken ahead of A2DP "Other".
        audio.setInputDevices(listOf(
            device(AudioDeviceInfo.TYPE_BUILTIN_MIC),
            device(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, "Headset"),
            device(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP, "Other")))
        assertEquals(bluetooth("Headset"), route())
    }

    @Test
    fun getAudioRouteForUnnamedA2dpOutputOnlyAndNoContext() {
        // An unnamed Bluetooth input is reported under the name Bluetooth.
        audio.setInputDevices(listOf(device(AudioDeviceInfo.TYPE_BLUETOOTH_A2DP)))
        assertEquals(bluetooth("Bluetooth"), route())

        audio.setInputDevices(emptyList())
        // A Bluetooth output with no Bluetooth input still gives BUILT_IN; only inputs decide the
        // route.
        audio.setOutputDevices(listOf(device(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, "Speaker")))
        assertEquals(BUILT_IN, route())

        val unknown = mapOf("isBluetooth" to false, "deviceName" to "Unknown", "portType" to "unknown")
        // With a null context the answer is unknown on every field, not built-in.
        assertEquals(unknown, ModuleHost(context = null).definition.call("getAudioRoute"))
    }

    @Test
    fun inputDevicesAddedOrRemovedSendTheCurrentRoute() {
        host.definition.startObserving()
        val headset = device(AudioDeviceInfo.TYPE_BLUETOOTH_SCO, "Headset")
        audio.addInputDevice(headset, true)
        // idle() lets the queued device callback run before the next change, so each change gives
        // its own event.
        idle()
        audio.removeInputDevice(headset, true)
        idle()
        // Three bodies: one from starting, then one per change, each giving the whole current
        // route rather than what changed.
        assertEquals(listOf(BUILT_IN, bluetooth("Headset"), BUILT_IN), host.bodies("onAudioRouteChange"))
    }

    @Test
    fun sessionKeyDownIsATapKeyUpIsIgnoredAndFocusIsRequested() {
        host.definition.startObserving()
        // Starting observing requested focus with AUDIOFOCUS_GAIN and voice-communication usage;
        // the shadow keeps that last request.
        val focus = audio.lastAudioFocusRequest.audioFocusRequest
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, focus.focusGain)
        assertEquals(AudioAttributes.USAGE_VOICE_COMMUNICATION, focus.audioAttributes.usage)

        sessionCallback().press(KeyEvent.ACTION_DOWN)
        // The down alone is the tap; the up adds nothing, so one onMediaButton and no double tap
        // follow the window.
        sessionCallback().press(KeyEvent.ACTION_UP)
        idle(400)
        assertEquals(listOf(HOOK), host.keyCodes("onMediaButton"))
        assertEquals(emptyList<Any>(), host.keyCodes("onMediaButtonLongPress"))
    }

    @Test
    fun sessionDoubleTapAndTransportPlayPause() {
        host.definition.startObserving()
        val callback = sessionCallback()
        callback.press(KeyEvent.ACTION_DOWN)
        // Two downs with no time between form a double tap, which is sent as
        // onMediaButtonLongPress.
        callback.press(KeyEvent.ACTION_DOWN)
        idle(400)
        // onPlay and onPause are reported through onMediaButton as MEDIA_PLAY and MEDIA_PAUSE key
        // codes, and never as a double tap.
        callback.onPlay("test", 0, 0)
        idle(400)
        callback.onPause("test", 0, 0)
        idle(400)
        assertEquals(listOf(HOOK), host.keyCodes("onMediaButtonLongPress"))
        assertEquals(listOf(KeyEvent.KEYCODE_MEDIA_PLAY, KeyEvent.KEYCODE_MEDIA_PAUSE), host.keyCodes("onMediaButton"))
    }

    @Test
    fun mediaButtonBroadcastReachesTheTapLogicAndIsAborted() {
        host.definition.startObserving()
        val later = mutableListOf<Intent>()
        // At priority -1 this receiver comes after higher-priority receivers in an ordered
        // broadcast, so it only counts broadcasts that were not aborted.
        app.registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                later += intent
            }
        }, IntentFilter(Intent.ACTION_MEDIA_BUTTON).apply { priority = -1 }, Context.RECEIVER_EXPORTED)

        repeat(2) {
            // idle() delivers each ordered broadcast before the next is sent; the two downs still
            // fall in one window and make a double tap.
            app.sendOrderedBroadcast(button(KeyEvent.ACTION_DOWN), null)
            idle()
        }
        idle(400)
        assertEquals(listOf(HOOK), host.keyCodes("onMediaButtonLongPress"))
        // Nothing reached the later receiver, so both key broadcasts were aborted.
        assertEquals(0, later.size)

        // An intent with no key event is neither handled nor aborted and goes on to the later
        // receiver.
        app.sendOrderedBroadcast(Intent(Intent.ACTION_MEDIA_BUTTON), null)
        idle(400)
        assertEquals(1, later.size)
    }

    @Test
    fun receiverIgnoresOtherActionsKeyUpsAndIntentsWithoutAKey() {
        host.definition.startObserving()
        // single() also proves that observing registered exactly one media button receiver.
        val receiver = shadowOf(app).getReceiversForIntent(Intent(Intent.ACTION_MEDIA_BUTTON)).single()
        // Each of these is dropped: a different action, a key up, and an intent with no key. Only
        // the start's route event remains.
        receiver.onReceive(app, button(KeyEvent.ACTION_DOWN).setAction(Intent.ACTION_HEADSET_PLUG))
        receiver.onReceive(app, button(KeyEvent.ACTION_UP))
        receiver.onReceive(app, Intent(Intent.ACTION_MEDIA_BUTTON))
        idle(400)
        assertEquals(listOf("onAudioRouteChange"), host.events.map { it.first })
    }

    @Test
    fun nothingIsSentBeforeObservingOrAfterStopping() {
        // Before observing, these static entry points send nothing and leave no tap waiting.
        AudioRouteModule.notifyMediaButtonTap(HOOK)
        AudioRouteModule.notifyMediaButtonFromReceiver(HOOK)
        host.definition.startObserving()
        val callback = sessionCallback()
        callback.press(KeyEvent.ACTION_DOWN)
        idle()
        // The tap is still waiting in its window when observing stops, and it is never sent, even
        // after the full 400 ms.
        host.definition.stopObserving()
        idle(400)

        // After stopping, device changes, session presses and every static notify call are all
        // silent.
        audio.addInputDevice(device(AudioDeviceInfo.TYPE_BLUETOOTH_SCO), true)
        callback.press(KeyEvent.ACTION_DOWN)
        AudioRouteModule.notifyMediaButtonTap(HOOK)
        AudioRouteModule.notifyMediaButtonLongPress(HOOK)
        AudioRouteModule.notifyMediaButtonFromReceiver(HOOK)
        idle(400)
        assertEquals(listOf("onAudioRouteChange"), host.events.map { it.first })
    }
}
