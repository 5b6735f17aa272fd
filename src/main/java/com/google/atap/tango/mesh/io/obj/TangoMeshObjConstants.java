/*
 * Holds the progress values and line prefixes that the .obj reader matches and the writer emits;
 * the reader requires the header prefix on the first line.
 */
package com.google.atap.tango.mesh.io.obj;

/**
 * Constants and props used to read .objs.
 * @hide
 */
class TangoMeshObjConstants {

    private TangoMeshObjConstants() {}

    static final int PROGRESS_TOTAL = 100;
    static final int PROGRESS_VERTICES = 30;
    static final int PROGRESS_FACES = 40;

    static final String HEADER_START = "#tango ";
    static final String VERTEX_KEY = "v ";
    static final String VERTEX_NORMALS_KEY = "vn ";
    static final String VERTEX_TEXCOORD_KEY = "vt ";
    /**
     * With no trailing space, any line starting with "f" is parsed as a face.
     */
    static final String FACE_KEY = "f";
}
