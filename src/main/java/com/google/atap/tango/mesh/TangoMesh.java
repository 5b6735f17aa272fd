package com.google.atap.tango.mesh;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

/**
 * Represents a Tango mesh.
 */
public class TangoMesh {
	private static final String TAG = TangoMesh.class.getName();
  // Indexes vector of the mesh data arrays.
  public int[] index = new int[3];
  // Vertices of the mesh.
  public FloatBuffer vertices;
  // Faces of the mesh.
  public IntBuffer faces;
  // Normal buffer.
  public FloatBuffer normals;
  // Texture coordinates.
  public FloatBuffer texCoords;
  // Colors buffer.
  public ByteBuffer colors;
  // Texture associated with the mesh.
  public TangoTexture texture;
  // Number of vertices.
  public int numVertices;
  // Number of faces.
  public int numFaces;
  // Color channels.
  public int numColorChannels = 4;
  // Byte buffer for vertices.
  public ByteBuffer verticesByteBuffer;
  // Byte buffer for faces.
  public ByteBuffer facesByteBuffer;
  // Byte buffer for normals.
  public ByteBuffer normalsByteBuffer;
  // Byte buffer for texCoords.
  public ByteBuffer texCoordsByteBuffer;
  // Whether the mesh has normals.
  public boolean hasNormals;
  // Whether the mesh has colors.
  public boolean hasColors;
  // Whether the mesh has texture coordinates.
  public boolean hasTexCoords;
  // Native mesh handle.
  public long mNativeHandle = 0;
  
  /**
   * Byte size of vertex buffer.
   * 
   * @return Vertex buffer size in bytes.
   */
  public int sizeOfVertices() {
    // Three 4-byte floats per vertex. For example, 100 vertices give 1,200 bytes. The int result
    // overflows above about 178 million vertices.
    return numVertices * 3 * 4;
  }
  
  /**
   * Allocated size of faces buffer.
   * 
   * @return Face indexes buffer size in bytes.
   */
  public int sizeOfFaces() {
    // Three 4-byte int indexes per face. For example, 50 faces give 600 bytes.
    return numFaces * 3 * 4;
  }
  
  /**
   * Size of normals buffer.
   * 
   * @return Normal buffer size in bytes.
   */
  public int sizeOfNormals() {
    return numVertices * 3 * 4;
  }
  
  /**
   * Size of texture buffer.
   * 
   * @return Texture buffer size in bytes.
   */
  public int sizeOfTexCoords() {
    // Two 4-byte floats per vertex.
    return numVertices * 2 * 4;
  }
  
  /**
   * Size of the color buffer.
   * 
   * @return Color buffer size in bytes.
   */
  public int sizeOfColors() {
    // Always 4 bytes per vertex, regardless of numColorChannels.
    return numVertices * 4;
  }
  
  /**
   * Returns the native reference to the mesh.
   * 
   * @return Tango mesh native handle.
   */
  public long getNativeHandle() {
    return mNativeHandle;
  }
  
  /**
   * Resets the internal buffers of the mesh and releases reference to 
   * the native mesh object in C++.
   */
  public void resetMesh() {
    // Texture coordinates, the texture, hasTexCoords and the byte buffers are not cleared here.
    index = new int[3];
    numVertices = 0;
    numFaces = 0;
    hasNormals = false;
    hasColors = false;
          
    vertices = null;
    faces = null;
    normals = null;
    colors = null;
      
    // Release native object if needed.
    if (mNativeHandle != 0) {
      // The handle is zeroed after release, so a second reset or finalize does not release it
      // again.
      TangoMeshUtils.releaseMesh(this);
      mNativeHandle = 0;
    }
  }
  
  @Override
  public void finalize() throws Throwable {
	  // Releases the mesh.
	  resetMesh();
	  
	  // The mesh is reset before the superclass finalizer runs.
	  super.finalize();
  }
}
