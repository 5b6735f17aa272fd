package com.google.atap.tango.mesh.io.obj;

/**
 * A triangle read from an .obj: zero-based vertex, texture coordinate and normal indices of its
 * three corners.
 * @hide
 */
class TangoMeshObjFace {

    private int[] mVertices;
    private int[] mTexCoords;
    private int[] mNormals;

    int[] getVertices() {
        return mVertices;
    }

    void setVertices(int[] vertices) {
        mVertices = vertices;
    }

    int[] getTexCoords() {
        return mTexCoords;
    }

    void setTexCoords(int[] texCoords) {
        mTexCoords = texCoords;
    }

    int[] getNormals() {
        return mNormals;
    }

    void setNormals(int[] normals) {
        mNormals = normals;
    }
}
