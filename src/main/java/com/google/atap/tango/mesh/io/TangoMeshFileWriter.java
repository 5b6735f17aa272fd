package com.google.atap.tango.mesh.io;

import com.google.atap.tango.mesh.TangoMesh;

import java.io.IOException;

/**
 * Writes meshes to files of one format.
 */
public interface TangoMeshFileWriter {
    /**
     * Write a mesh to a file.
     * @param mesh The mesh to be saved.
     * @param filepath The path of the file to write.
     * @param listener The listener to receive progress, may be null.
     * @throws IOException when writing the file fails.
     */
    void writeMesh(TangoMesh mesh, String filepath, TangoMeshIOProgressListener listener)
            throws IOException;

    /**
     * @param mesh The mesh to be saved.
     * @return Estimated size of the written file in bytes.
     */
    long calculateMeshFileSizeInBytes(TangoMesh mesh);
}
