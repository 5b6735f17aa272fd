package com.google.atap.tango.mesh.io;

/**
 * Byte conversions for mesh files.
 */
public final class TangoMeshFileByteUtils {

    private TangoMeshFileByteUtils() {}

    /**
     * @param value An unsigned byte, 0 to 255.
     * @return The value scaled to 0 to 1.
     */
    public static float convertUByteToFloat(byte value) {
        return (value & 0xFF) / 255f;
    }
}
