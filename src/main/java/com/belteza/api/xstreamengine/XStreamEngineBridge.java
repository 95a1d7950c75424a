package com.belteza.api.xstreamengine;

import com.sun.jna.Native;
import com.belteza.api.Api;

/**
 * Loads the native XStreamEngine library through JNA and exposes its
 * functions as an {@link XStreamEngineIf} instance.
 */
public class XStreamEngineBridge {
    
    /**
     * The library loads during class initialisation. If loading fails, the class cannot be used
     * and every later access fails.
     */
    public static XStreamEngineIf INSTANCE =
            (XStreamEngineIf) Native.loadLibrary(getNative(), XStreamEngineIf.class);

    /**
     * Every OS other than Windows gets the .dylib path, not only macOS.
     */
    private static String getNative() {
        // Not Windows, MacOS
        if (!Api.isWindowsOS()) 
            return new java.io.File("lib/belteza/libXStreamEngine.dylib").getAbsolutePath();

        return "lib/belteza/XStreamEngine";
    }
}
