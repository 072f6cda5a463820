// Stand-in for the JavaScript side, which needs React Native's native engine: a React context whose
// device event emitter keeps each emitted event, in order, for whoever listens.
package com.talvoria.stubs

import android.content.Context

import com.facebook.react.bridge.JavaScriptModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.modules.core.DeviceEventManagerModule

class JavaScriptContext(base: Context) : ReactApplicationContext(base) {
    val events = mutableListOf<Pair<String, Any?>>()

    private val emitter = object : DeviceEventManagerModule.RCTDeviceEventEmitter {
        override fun emit(eventName: String, data: Any?) {
            events.add(eventName to data)
        }
    }

    /**
     * Every interface gets the recording emitter, whereas React Native gives the module that was
     * asked for.
     */
    @Suppress("UNCHECKED_CAST")
    override fun <T : JavaScriptModule> getJSModule(jsInterface: Class<T>): T {
        return emitter as T
    }
}
