package com.google.atap.tango.mesh.io;

/**
 * Receives the progress of reading or writing a mesh file.
 */
public interface TangoMeshIOProgressListener {
    /**
     * @param current Progress made so far.
     * @param total Progress value at completion.
     */
    void onProgress(int current, int total);
}
