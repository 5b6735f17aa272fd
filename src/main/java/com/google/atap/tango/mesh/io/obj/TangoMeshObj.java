package com.google.atap.tango.mesh.io.obj;

import com.google.atap.tango.mesh.TangoMesh;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

/**
 * Builds a TangoMesh from the elements of an .obj, in the order TangoMeshObjReader reads them.
 * Normals and texture coordinates are kept as read and placed at the vertex that each face
 * corner names.
 */
public class TangoMeshObj {

    private final TangoMesh mMesh;
    private final List<float[]> mNormals = new ArrayList<float[]>();
    private final List<float[]> mTexCoords = new ArrayList<float[]>();

    public TangoMeshObj(TangoMesh mesh) {
        mMesh = mesh;
    }

    /**
     * Sizes the vertex, normal and face buffers of the mesh.
     */
    public void setDimensions(int numVertices, int numFaces) {
        mMesh.verticesByteBuffer = allocate(numVertices * 3 * 4);
        mMesh.vertices = mMesh.verticesByteBuffer.asFloatBuffer();
        mMesh.normalsByteBuffer = allocate(numVertices * 3 * 4);
        mMesh.normals = mMesh.normalsByteBuffer.asFloatBuffer();
        mMesh.facesByteBuffer = allocate(numFaces * 3 * 4);
        mMesh.faces = mMesh.facesByteBuffer.asIntBuffer();
    }

    public void addVertex(float[] vertex) {
        mMesh.vertices.put(vertex);
        mMesh.numVertices++;
    }

    /**
     * Adds the color of the last vertex added.
     * @param color 3 or 4 channels from 0 to 1.
     */
    public void addColor(float[] color) {
        if (mMesh.colors == null) {
            mMesh.numColorChannels = color.length;
            mMesh.colors = ByteBuffer.allocateDirect(
                    mMesh.vertices.capacity() / 3 * color.length);
            mMesh.hasColors = true;
        }
        mMesh.colors.position((mMesh.numVertices - 1) * mMesh.numColorChannels);
        for (float channel : color) {
            mMesh.colors.put((byte) Math.round(channel * 255));
        }
    }

    public void addNormal(float[] normal) {
        mNormals.add(normal);
        mMesh.hasNormals = true;
    }

    public void addTexCoords(float[] texCoords) {
        if (mMesh.texCoords == null) {
            mMesh.texCoordsByteBuffer = allocate(mMesh.vertices.capacity() / 3 * 2 * 4);
            mMesh.texCoords = mMesh.texCoordsByteBuffer.asFloatBuffer();
            mMesh.hasTexCoords = true;
        }
        mTexCoords.add(texCoords);
    }

    /**
     * Adds a triangle, and places the normal and texture coordinates that each corner names at
     * its vertex.
     */
    public void addFace(TangoMeshObjFace face) {
        for (int i = 0; i < 3; i++) {
            int vertex = face.getVertices()[i];
            mMesh.faces.put(vertex);
            if (mMesh.hasNormals) {
                float[] normal = mNormals.get(face.getNormals()[i]);
                mMesh.normals.position(vertex * 3);
                mMesh.normals.put(normal);
            }
            if (mMesh.hasTexCoords) {
                float[] texCoords = mTexCoords.get(face.getTexCoords()[i]);
                mMesh.texCoords.position(vertex * 2);
                mMesh.texCoords.put(texCoords);
            }
        }
        mMesh.numFaces++;
    }

    public TangoMesh getMesh() {
        return mMesh;
    }

    private static ByteBuffer allocate(int bytes) {
        return ByteBuffer.allocateDirect(bytes).order(ByteOrder.nativeOrder());
    }
}
