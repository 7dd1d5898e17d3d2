package com.sun.wbem.solarisprovider.sound;

import java.util.Vector;

/**
 * Interface to the native code that reads the sound device.
 */
public class Solaris_SoundNative {

    static {
        // Runs on first use of the class; a missing library makes that first use throw
        // UnsatisfiedLinkError.
        System.loadLibrary("solprov");
    }

    /**
     * Reads the sound device's description.
     * @return a Vector of the device's name, configuration and version, empty when there is
     * no sound device
     */
    public static native Vector GetSoundDeviceInfo();
}
