/*
 * Exposes a boot entry point that forwards to native initialization and returns its status code.
 */
package com.obdeto.CoreExtension;

public class RTMonitorAdapter {
    static native public int bootNative();

    static public int boot() {
        return bootNative();
    }
}
