/*
 * Stand-in for the device's native library tango_java_mesh_lib: a Robolectric shadow of the
 * native methods of TangoMeshUtils, computing their results in Java. It also keeps the native
 * meshes that the 3D reconstruction stand-in makes, by handle, until releaseTangoMesh frees them.
 */
package shadows;

import com.google.atap.tango.mesh.TangoMesh;
import com.google.atap.tango.mesh.TangoMeshUtils;

import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = TangoMeshUtils.class, isInAndroidSdk = false)
public class ShadowTangoMeshUtils {

    private static final Map<Long, Object> sNativeMeshes = new HashMap<>();
    private static long sNextHandle = 1;

    /**
     * Keeps a native mesh's data until its handle is released.
     * @return The new mesh handle.
     */
    static synchronized long keepNativeMesh(Object data) {
        sNativeMeshes.put(sNextHandle, data);
        return sNextHandle++;
    }

    @Implementation
    protected static float[] getNativeAvgColor(TangoMesh mesh) {
        int channels = mesh.numColorChannels;
        float[] sum = new float[4];
        for (int i = 0; i < mesh.numVertices; i++) {
            for (int c = 0; c < channels; c++) {
                sum[c] += mesh.colors.get(i * channels + c) & 0xFF;
            }
        }
        float[] result = new float[] {1, 1, 1, 1};
        for (int c = 0; c < channels; c++) {
            result[c] = sum[c] / 255f / mesh.numVertices;
        }
        return result;
    }

    @Implementation
    protected static float[] getNativeMeshBbx(TangoMesh mesh) {
        float[] result = new float[6];
        for (int c = 0; c < 3; c++) {
            result[c] = Float.POSITIVE_INFINITY;
            result[c + 3] = Float.NEGATIVE_INFINITY;
        }
        for (int i = 0; i < mesh.numVertices; i++) {
            for (int c = 0; c < 3; c++) {
                float value = mesh.vertices.get(i * 3 + c);
                result[c] = Math.min(result[c], value);
                result[c + 3] = Math.max(result[c + 3], value);
            }
        }
        return result;
    }

    @Implementation
    protected static void convertNativeRGBtoRGBA(TangoMesh mesh, ByteBuffer imageData) {
        ByteBuffer rgb = mesh.texture.data;
        for (int i = 0; i < mesh.texture.width * mesh.texture.height; i++) {
            imageData.put(i * 4, rgb.get(i * 3));
            imageData.put(i * 4 + 1, rgb.get(i * 3 + 1));
            imageData.put(i * 4 + 2, rgb.get(i * 3 + 2));
            imageData.put(i * 4 + 3, (byte) 255);
        }
    }

    @Implementation
    protected static synchronized int releaseTangoMesh(long nativeHandle) {
        return sNativeMeshes.remove(nativeHandle) != null ? 0 : -1;
    }
}
