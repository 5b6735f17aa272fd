package com.google.atap.tango.mesh;

import java.nio.ByteBuffer;

import javax.vecmath.Color4f;
import javax.vecmath.Vector3f;

public class TangoMeshUtils {
	// Static library loading.
	static {
		System.loadLibrary("tango_java_mesh_lib");
	}
	
	/**
	 * Gets per-channel average color of the mesh.
	 * 
	 * @param mesh Mesh for which average color will be calculated.
	 * 
	 * @return Color4f object with r, g, b and alpha channels. 
	 */
	public static Color4f getAverageColor(TangoMesh mesh) {
		// A mesh without colors returns opaque black without calling into native code.
		if (!mesh.hasColors) {
			return new Color4f(0, 0, 0, 1);
		}
		
		float[] result = getNativeAvgColor(mesh);
		return new Color4f(result);
	}
	
	/**
	 * Gets the bounding box min and max x, y, z coordinates of a mesh.
	 * 
	 * @param mesh Mesh for which bounding box will be calculated.
	 * 
	 * @return Array of minimum and maximum bounding box in Vector3f: {minXYZ,maxXYZ}.
	 */
	public static Vector3f[] getMeshBoundingBox(TangoMesh mesh) {
		// An empty mesh returns two zero vectors without calling into native code.
		if (mesh.numVertices == 0) {
			return new Vector3f[] {new Vector3f(0, 0, 0), new Vector3f(0, 0, 0)};
		}
		
		float[] result = getNativeMeshBbx(mesh);
	    
	    // The native array holds min x, y, z at 0 to 2 and max x, y, z at 3 to 5.
	    Vector3f bbxMin = new Vector3f(result[0], result[1], result[2]);
	    Vector3f bbxMax = new Vector3f(result[3], result[4], result[5]);
	    return new Vector3f[] {bbxMin, bbxMax};
	}
	
	/**
	 * Gets the texture of a given mesh converted to RGBA format.
	 * 
	 * @param mesh Mesh for which texture will be extracted.
	 * 
	 * @return ByteBuffer containing image data in RGBA format or null if no texture or invalid.
	 */
	public static ByteBuffer convertRGBtoRGBA(TangoMesh mesh) {
		// A missing texture, or a zero width or height, returns null.
		if (mesh.texture == null 
				|| mesh.texture.width * mesh.texture.height == 0) {
			return null;
		}
		
		// Four bytes per RGBA pixel. For example, 640 by 480 gives 1,228,800 bytes. The buffer is
		// direct so that native code can write into it.
		ByteBuffer imageData = ByteBuffer.allocateDirect(mesh.texture.width 
				* mesh.texture.height * 4);
		
		TangoMeshUtils.convertNativeRGBtoRGBA(mesh, imageData);
		return imageData;
	}
	
	/**
	 * Releases the native resources reserved by the mesh.
	 * 
	 * @param mesh Mesh to release.
	 */
	public static void releaseMesh(TangoMesh mesh) {
		// Only the handle is passed. TangoMesh.resetMesh zeroes it afterwards.
		releaseTangoMesh(mesh.getNativeHandle());
	}
	
	/*
	 * Native methods definitions.
	 */
	private native static float[] getNativeAvgColor(TangoMesh mesh);
	private native static float[] getNativeMeshBbx(TangoMesh mesh);
	private native static void convertNativeRGBtoRGBA(TangoMesh mesh, ByteBuffer imageData);
	private native static int releaseTangoMesh(long nativeHandle);
}
