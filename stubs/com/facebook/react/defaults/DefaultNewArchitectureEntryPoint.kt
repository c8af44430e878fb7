// Stand-in for React Native's DefaultNewArchitectureEntryPoint: tells whether Fabric is on. The
// new architecture is not loaded here, so it is off.
package com.facebook.react.defaults

object DefaultNewArchitectureEntryPoint {
    /**
     * Fixed at false.
     */
    val fabricEnabled: Boolean = false
}
