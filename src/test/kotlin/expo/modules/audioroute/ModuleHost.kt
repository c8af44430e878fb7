/*
 * ModuleHost hooks a module to a listener that records every sent event in order, as name and
 * body. idle advances Robolectric's paused main looper so that posted and delayed work runs.
 */
package expo.modules.audioroute

import android.content.Context
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/** Plays the Expo host's part in tests: gives the module a context and records the events it sends. */
class ModuleHost(context: Context? = RuntimeEnvironment.getApplication()) {
    val module = AudioRouteModule()
    val definition = module.definition()
    val events = mutableListOf<Pair<String, Map<String, Any?>?>>()

    init {
        module.appContext.reactContext = context
        module.appContext.eventListener = { name, body -> events += name to body }
    }

    fun bodies(event: String) = events.filter { it.first == event }.map { it.second }

    /**
     * Assumes every matching event has a body: a null one throws.
     */
    fun keyCodes(event: String) = bodies(event).map { it!!["keyCode"] }
}

fun idle(millis: Long = 0) = ShadowLooper.idleMainLooper(millis, TimeUnit.MILLISECONDS)
