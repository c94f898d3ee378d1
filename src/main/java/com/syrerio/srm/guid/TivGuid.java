/*
 * Loads a native library when the class initializes, choosing the 64-bit library name when the JVM
 * reports a 64-bit data model, and exposes three native methods that work on an int array. If
 * loading fails, the library path is parsed from the error message, and the library is copied to a
 * fresh temporary path and loaded from there. On Linux, the copy's security context is changed
 * before that load. When no path can be parsed, or the copy fails, the original error is rethrown.
 */
package com.syrerio.srm.guid;

import java.io.IOException;
import java.io.Serializable;

public class TivGuid implements Serializable
{
    private static final String TIVGUID_LIBRARY_NAME = "tivguid";
    private static final String TIVGUID_LIBRARY_NAME_64BIT = "tivguid64";
    private static final String BITMODE_PROPERTY_NAME_IBM_JVM = "com.ibm.vm.bitmode";
    private static final String BITMODE_PROPERTY_NAME_SUN_JVM = "sun.arch.data.model";

    static {
        String bitMode = null;
        try {
            bitMode = System.getProperty(BITMODE_PROPERTY_NAME_IBM_JVM);
            // The IBM property is checked first and the other one only when it is absent; if
            // neither is set, bitMode stays null and the 32-bit name is loaded.
            bitMode = bitMode != null ? bitMode : System.getProperty(BITMODE_PROPERTY_NAME_SUN_JVM);

            if ("64".equals(bitMode)) {
                System.loadLibrary(TIVGUID_LIBRARY_NAME_64BIT);
            } else {
                System.loadLibrary(TIVGUID_LIBRARY_NAME);
            }
        } catch (UnsatisfiedLinkError e) { // this catches any errors from System.loadLibrary()
            String tivGuidLibPath = TivGuidLoaderHelper.parseLibNameFromAlreadyLoadedMessage(e.getMessage());
            if (tivGuidLibPath == null) {
                // this occurs in linux when SE-Linux is enabled
                tivGuidLibPath = TivGuidLoaderHelper.parseLibNameSELinuxMessage(e.getMessage());
            }

            // Neither message format matched, so the class initialization fails with the original
            // link error.
            if (tivGuidLibPath == null) {
                throw e;
            }

            try {
                // Loading from a distinct file path lets this classloader get its own copy instead
                // of the file already bound elsewhere.
                String tivGuidTempLibPath = TivGuidLoaderHelper.createTempLibraryName(tivGuidLibPath);
                // On linux, change the security context of the temp library so that it can be loaded
                try {
                    String osname = System.getProperty("os.name");
                    if (osname.startsWith("Linux")) {
                        Runtime runtime = Runtime.getRuntime();
                        Process proc =
                            runtime.exec(new String[] {"chcon", "-t", "texrel_shlib_t", tivGuidTempLibPath});
                        // Waiting lets the context change finish before System.load; any failure
                        // here is swallowed, so the load is still attempted.
                        proc.waitFor();
                    }
                } catch (Throwable e2) {
                    // ignore
                }
                System.load(tivGuidTempLibPath);
            } catch (IOException exc) {
                // ignore this error, just throw the orig error
                throw e;
            }
        }
    }

    public native int generateGuid(int[] buffer);

    public native int writeGuid(int[] buffer);

    public native int readGuid(int[] buffer);

}
