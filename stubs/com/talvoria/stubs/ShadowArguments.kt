// Stand-in: a Robolectric shadow of React Native's Arguments, whose native (JNI) maps and arrays
// cannot load on a JVM. It hands out React Native's own Java-only map and array instead.
package com.talvoria.stubs

import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.JavaOnlyArray
import com.facebook.react.bridge.JavaOnlyMap
import com.facebook.react.bridge.WritableArray
import com.facebook.react.bridge.WritableMap

import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(Arguments::class)
class ShadowArguments {
    companion object {
        /**
         * React Native's Arguments returns WritableNativeMap here and WritableNativeArray below.
         */
        @JvmStatic
        @Implementation
        fun createMap(): WritableMap {
            return JavaOnlyMap()
        }

        @JvmStatic
        @Implementation
        fun createArray(): WritableArray {
            return JavaOnlyArray()
        }
    }
}
