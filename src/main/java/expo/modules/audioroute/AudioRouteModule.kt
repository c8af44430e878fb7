/*
 * Reports whether the active audio input is Bluetooth or built-in, and turns headset media button
 * presses into single-tap and double-tap events for JavaScript. When JS starts observing events,
 * OnStartObserving registers an audio device callback, a MediaSessionCompat whose callbacks feed
 * handleMediaButtonDown, and a voice-communication audio focus request. OnStopObserving releases
 * all of these and clears the static instance. Through that companion instance,
 * MediaButtonReceiver and the activity reach the live module, and their calls do nothing while no
 * module is observing. The session callbacks and the receiver path share the tap timing state in
 * lastTapTime and pendingTapRunnable.
 */
package expo.modules.audioroute

import android.app.PendingIntent
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioDeviceCallback
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log
import android.view.KeyEvent
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * Audio Route Module (Android)
 *
 * Detects whether the active audio input is Bluetooth or built-in,
 * emits change events when routes change, and captures media button
 * taps and double-taps via MediaSession.
 */

private const val TAG = "AudioRouteModule"
/**
 * This is both the longest gap between two presses that still counts as a double tap and the delay
 * before a lone press is reported, so a single tap arrives about 400 ms after the press.
 */
private const val DOUBLE_TAP_WINDOW_MS = 400L

class AudioRouteModule : Module() {
    private var audioManager: AudioManager? = null
    private var deviceCallback: AudioDeviceCallback? = null
    private var mediaSession: MediaSessionCompat? = null
    /**
     * The built request is kept so that the same object can be handed to abandonAudioFocusRequest
     * when observing stops.
     */
    private var focusRequest: AudioFocusRequest? = null
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * This starts at 0, so the first press sees a very large elapsed time and is treated as a
     * possible single tap.
     */
    private var lastTapTime = 0L
    /**
     * This is non-null only while a single tap is waiting to be emitted, and a double tap needs
     * both this and a short gap.
     */
    private var pendingTapRunnable: Runnable? = null

    companion object {
        /**
         * This is set when JS begins observing and cleared on stop; while it is null, the notify
         * functions below have no effect.
         */
        private var instance: AudioRouteModule? = null

        /**
         * This emits the tap event at once and does not go through the timing in
         * handleMediaButtonDown.
         */
        fun notifyMediaButtonTap(keyCode: Int) {
            Log.d(TAG, "notifyMediaButtonTap keyCode=$keyCode")
            instance?.sendEvent("onMediaButton", mapOf("keyCode" to keyCode))
        }

        fun notifyMediaButtonLongPress(keyCode: Int) {
            Log.d(TAG, "notifyMediaButtonLongPress keyCode=$keyCode")
            instance?.sendEvent("onMediaButtonLongPress", mapOf("keyCode" to keyCode))
        }

        /** Called from [MediaButtonReceiver] to route media events through the tap/double-tap logic. */
        fun notifyMediaButtonFromReceiver(keyCode: Int) {
            Log.d(TAG, "notifyMediaButtonFromReceiver keyCode=$keyCode")
            instance?.handleMediaButtonDown(keyCode)
        }
    }

    /**
     * Worked example of the timing: a press at t=0 finds no pending runnable and schedules a
     * single tap for t=400. A second press at t=300 has elapsed 300, which is at most 400, with
     * the runnable still pending, so it is cancelled and one double tap is sent. If the second
     * press comes at t=500 instead, the runnable already fired at t=400 and cleared itself, so the
     * press starts a new single tap.
     */
    internal fun handleMediaButtonDown(keyCode: Int) {
        val now = System.currentTimeMillis()
        val elapsed = now - lastTapTime
        lastTapTime = now

        if (elapsed <= DOUBLE_TAP_WINDOW_MS && pendingTapRunnable != null) {
            // Double tap — cancel pending single tap
            mainHandler.removeCallbacks(pendingTapRunnable!!)
            pendingTapRunnable = null
            Log.d(TAG, "Media button DOUBLE TAP keyCode=$keyCode")
            // A double tap is delivered under the onMediaButtonLongPress event name.
            sendEvent("onMediaButtonLongPress", mapOf("keyCode" to keyCode))
        } else {
            // Possible single tap — wait to see if second tap comes
            pendingTapRunnable = Runnable {
                Log.d(TAG, "Media button SINGLE TAP keyCode=$keyCode")
                sendEvent("onMediaButton", mapOf("keyCode" to keyCode))
                // Clearing the field after firing means a later press starts a fresh single tap
                // instead of pairing with this one.
                pendingTapRunnable = null
            }
            mainHandler.postDelayed(pendingTapRunnable!!, DOUBLE_TAP_WINDOW_MS)
        }
    }

    override fun definition() = ModuleDefinition {
        Name("AudioRouteModule")

        Events(
            "onAudioRouteChange",
            "onMediaButton",
            "onMediaButtonLongPress"
        )

        // Set up listeners when JS starts observing events
        OnStartObserving {
            Log.d(TAG, "OnStartObserving — setting up listeners")
            instance = this@AudioRouteModule

            val context = appContext.reactContext
            if (context == null) {
                Log.e(TAG, "reactContext is null — cannot set up listeners")
                return@OnStartObserving
            }

            // ── Audio device change callback ──
            audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
            deviceCallback = object : AudioDeviceCallback() {
                override fun onAudioDevicesAdded(addedDevices: Array<out AudioDeviceInfo>) {
                    sendEvent("onAudioRouteChange", currentRoute())
                }
                override fun onAudioDevicesRemoved(removedDevices: Array<out AudioDeviceInfo>) {
                    sendEvent("onAudioRouteChange", currentRoute())
                }
            }
            // Each add or remove re-reads the full input list through currentRoute, and the
            // callback runs on the main looper.
            audioManager?.registerAudioDeviceCallback(deviceCallback, Handler(Looper.getMainLooper()))

            // ── Media button via MediaSession ──
            Log.d(TAG, "Setting up MediaSession for media button")
            val mediaButtonReceiver = ComponentName(context, MediaButtonReceiver::class.java)
            val mediaButtonIntent = Intent(Intent.ACTION_MEDIA_BUTTON).apply {
                component = mediaButtonReceiver
            }
            // FLAG_UPDATE_CURRENT with request code 0 reuses one broadcast PendingIntent across
            // restarts. Newer Android requires an explicit mutability flag, which FLAG_IMMUTABLE
            // provides.
            val pendingIntent = PendingIntent.getBroadcast(
                context, 0, mediaButtonIntent,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
            )
            mediaSession = MediaSessionCompat(context, "AlleVelAudioRoute", mediaButtonReceiver, pendingIntent).apply {
                setCallback(object : MediaSessionCompat.Callback() {
                    override fun onMediaButtonEvent(mediaButtonEvent: Intent): Boolean {
                        val keyEvent = mediaButtonEvent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT)
                        val action = keyEvent?.action
                        val keyCode = keyEvent?.keyCode
                        Log.d(TAG, "onMediaButtonEvent: action=$action, keyCode=$keyCode")

                        // Only ACTION_DOWN is timed, so each physical press counts once even
                        // though its up event also reaches this callback.
                        if (keyEvent != null && keyEvent.action == KeyEvent.ACTION_DOWN) {
                            handleMediaButtonDown(keyEvent.keyCode)
                        }
                        // Return true to consume — prevents system default play/pause
                        return true
                    }

                    override fun onPlay() {
                        Log.d(TAG, "MediaSession onPlay")
                        // onPlay and onPause feed the same tap logic with a fixed key code, so a
                        // press reported this way can still pair with another into a double tap.
                        handleMediaButtonDown(KeyEvent.KEYCODE_MEDIA_PLAY)
                    }

                    override fun onPause() {
                        Log.d(TAG, "MediaSession onPause")
                        handleMediaButtonDown(KeyEvent.KEYCODE_MEDIA_PAUSE)
                    }
                })
                // The session advertises a playing state with play, pause and play-pause actions,
                // so those transport controls are accepted by it.
                setPlaybackState(
                    PlaybackStateCompat.Builder()
                        .setActions(
                            PlaybackStateCompat.ACTION_PLAY or
                            PlaybackStateCompat.ACTION_PAUSE or
                            PlaybackStateCompat.ACTION_PLAY_PAUSE
                        )
                        .setState(PlaybackStateCompat.STATE_PLAYING, 0, 1.0f)
                        .build()
                )
                isActive = true
            }

            // Request audio focus to claim media button priority
            audioManager?.requestAudioFocus(
                AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                    .setAudioAttributes(
                        AudioAttributes.Builder()
                            .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                            .build()
                    )
                    .setAcceptsDelayedFocusGain(true)
                    .setOnAudioFocusChangeListener { focusChange ->
                        Log.d(TAG, "Audio focus changed: $focusChange")
                    }
                    .build().also { focusRequest = it }
            )
            Log.d(TAG, "Requested audio focus to claim media button priority")
        }

        OnStopObserving {
            // Unregister and abandon focus before dropping audioManager, because the callback and
            // the focus request can only be removed through it.
            deviceCallback?.let { audioManager?.unregisterAudioDeviceCallback(it) }
            deviceCallback = null
            focusRequest?.let { audioManager?.abandonAudioFocusRequest(it) }
            focusRequest = null
            audioManager = null

            mediaSession?.isActive = false
            mediaSession?.release()
            mediaSession = null

            // Cancelling the pending runnable keeps a delayed single tap from being sent after
            // observing has stopped.
            pendingTapRunnable?.let { mainHandler.removeCallbacks(it) }
            pendingTapRunnable = null

            instance = null
        }

        // ─── Get Audio Route ────────────────────────
        Function("getAudioRoute") {
            currentRoute()
        }
    }

    /**
     * The first Bluetooth input wins. A2DP is reported as "bluetoothHFP" too, and a device with no
     * product name is "Bluetooth" (Android reports the phone's own model, Build.MODEL, for it).
     */
    internal fun currentRoute(): Map<String, Any> {
        // Without a React context, the route is reported as unknown instead of the system service
        // being queried.
        val context = appContext.reactContext ?: return mapOf(
            "isBluetooth" to false,
            "deviceName" to "Unknown",
            "portType" to "unknown"
        )
        val am = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
        val inputDevices = am.getDevices(AudioManager.GET_DEVICES_INPUTS)

        // Inputs are checked in the order getDevices returns them. For example, a Bluetooth
        // headset whose productName is empty or equals Build.MODEL is reported with deviceName
        // "Bluetooth".
        for (device in inputDevices) {
            if (device.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
                device.type == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP) {
                return mapOf(
                    "isBluetooth" to true,
                    "deviceName" to (device.productName?.toString()
                        ?.takeUnless { it.isEmpty() || it == Build.MODEL } ?: "Bluetooth"),
                    "portType" to "bluetoothHFP"
                )
            }
        }
        // Any set of inputs without a Bluetooth device, including an empty list, falls through to
        // this built-in microphone result.
        return mapOf(
            "isBluetooth" to false,
            "deviceName" to "Built-In",
            "portType" to "builtInMic"
        )
    }
}
