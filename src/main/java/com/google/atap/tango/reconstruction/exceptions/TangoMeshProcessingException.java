package com.google.atap.tango.reconstruction.exceptions;

/**
 * Thrown when a 3D reconstruction operation fails.
 */
public class TangoMeshProcessingException extends RuntimeException {

    /**
     * @param result Status code from a native call. 0 or greater values means no errors.
     */
    public static void throwTangoExceptionIfNeeded(int result) {
        if (result < 0) {
            throw new TangoMeshProcessingException();
        }
    }
}
