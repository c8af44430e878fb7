package expo.modules.audioroute

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import android.view.KeyEvent

/**
 * BroadcastReceiver for ACTION_MEDIA_BUTTON intents from headset media
 * buttons (headsethook, play/pause, play, pause).
 *
 * The actual event handling is delegated to [AudioRouteModule] which
 * handles tap vs double-tap timing logic.
 */

private const val TAG = "MediaButtonReceiver"

class MediaButtonReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Other actions are ignored.
        if (Intent.ACTION_MEDIA_BUTTON != intent.action) return

        val keyEvent = intent.getParcelableExtra<KeyEvent>(Intent.EXTRA_KEY_EVENT) ?: return
        Log.d(TAG, "Received media button: action=${keyEvent.action}, keyCode=${keyEvent.keyCode}")

        // Only ACTION_DOWN is forwarded, matching the session callback, so each press is counted
        // once.
        if (keyEvent.action == KeyEvent.ACTION_DOWN) {
            AudioRouteModule.notifyMediaButtonFromReceiver(keyEvent.keyCode)
        }

        // Abort the broadcast so system default handling (music player) is skipped
        if (isOrderedBroadcast) {
            abortBroadcast()
        }
    }
}
