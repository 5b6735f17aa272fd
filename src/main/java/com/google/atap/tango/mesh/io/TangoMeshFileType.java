package com.google.atap.tango.mesh.io;

/**
 * The mesh file types and their extensions.
 */
public final class TangoMeshFileType {

    /**
     * Wavefront .obj file type.
     */
    public static final int OBJ = 0;

    private static final String[] FILE_EXTENSIONS = {".obj"};

    private TangoMeshFileType() {}

    /**
     * @param type File type.
     * @return The file extension of the type, with its dot.
     */
    public static String getFileExtension(int type) {
        return FILE_EXTENSIONS[type];
    }
}
