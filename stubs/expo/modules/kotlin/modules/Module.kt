// Stand-in for Expo's module API (expo-modules-core), whose real host runs in React Native's
// native runtime. The host's part is here too: it sets the module's context, starts and stops
// observing, calls a module function by name, and receives the events that the module sends
// (what JavaScript would receive) through AppContext.eventListener.
package expo.modules.kotlin.modules

import android.content.Context

class AppContext {
    var reactContext: Context? = null
    var eventListener: ((name: String, body: Map<String, Any?>?) -> Unit)? = null
}

abstract class Module {
    val appContext = AppContext()

    abstract fun definition(): ModuleDefinition

    /**
     * Sends whenever a listener is set, whether observing has started or not.
     */
    fun sendEvent(name: String, body: Map<String, Any?>? = null) {
        appContext.eventListener?.invoke(name, body)
    }
}

@Suppress("FunctionName")
class ModuleDefinition(block: ModuleDefinition.() -> Unit) {
    private var onStartObserving: () -> Unit = {}
    private var onStopObserving: () -> Unit = {}
    private val functions = mutableMapOf<String, () -> Any?>()

    init {
        block()
    }

    /** The name that JavaScript would look the module up by; one module is hosted here. */
    fun Name(name: String) {}

    /** The events that JavaScript may observe; the host here passes every sent event on. */
    fun Events(vararg names: String) {}

    fun OnStartObserving(body: () -> Unit) {
        onStartObserving = body
    }

    fun OnStopObserving(body: () -> Unit) {
        onStopObserving = body
    }

    fun Function(name: String, body: () -> Any?) {
        functions[name] = body
    }

    fun startObserving() = onStartObserving()

    fun stopObserving() = onStopObserving()

    /**
     * An unregistered name throws NoSuchElementException from getValue.
     */
    fun call(functionName: String): Any? = functions.getValue(functionName)()
}
