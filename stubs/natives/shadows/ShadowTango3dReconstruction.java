/*
 * Plain stand-in for the device's native library tango_java_3d_reconstruction_api, a volumetric
 * reconstruction engine that ships with the device: a Robolectric shadow of the native methods of
 * Tango3dReconstruction. It is not that engine. A context is a volume of cubes of CUBE_EDGE
 * meters; each point, moved into the world by its pose, falls in the cube (i, j, k) =
 * floor(position / CUBE_EDGE). A cube's mesh is the box around its points: 8 vertices and 12
 * triangles. A recorded dataset, in ShadowTangoDataset's folder layout, also holds the text files
 * "poses" (a line "tx ty tz qx qy qz qw" a pose) and "points" (a line "n x y z" a depth point
 * taken at pose line n, counted from 0). Texturing fills a square of the config's texture_size
 * (DEFAULT_TEXTURE_SIZE when unset) with the mesh's average vertex color. Status codes: 0
 * success, -1 unknown handle, -2 any other error.
 */
package shadows;

import com.google.atap.tango.mesh.TangoMesh;
import com.google.atap.tango.mesh.TangoTexture;
import com.google.atap.tango.reconstruction.Tango3dReconstruction;
import com.google.atap.tango.reconstruction.Tango3dReconstructionConfig;
import com.google.atap.tango.reconstruction.Tango3dReconstructionTrajectory;
import com.google.atap.tangoservice.TangoCameraIntrinsics;
import com.google.atap.tangoservice.TangoPointCloudData;
import com.google.atap.tangoservice.TangoPoseData;
import com.google.atap.tangoservice.experimental.TangoImageBuffer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = Tango3dReconstruction.class, isInAndroidSdk = false)
public class ShadowTango3dReconstruction {

    /** Edge of the volume's cubes, in meters. */
    static final float CUBE_EDGE = 0.5f;
    /** Side of the texture, in pixels, when the config has no texture_size. */
    static final int DEFAULT_TEXTURE_SIZE = 64;

    private static final int SUCCESS = 0;
    private static final int UNKNOWN_HANDLE = -1;
    private static final int ERROR = -2;

    /** The 12 triangles of a box, over its corners numbered by bits x = 1, y = 2, z = 4. */
    private static final int[] BOX_FACES = {
        0, 2, 1, 1, 2, 3, 4, 5, 6, 5, 7, 6, 0, 1, 4, 1, 5, 4,
        2, 6, 3, 3, 6, 7, 0, 4, 2, 2, 4, 6, 1, 3, 5, 3, 7, 5};

    private static class Context {
        final Map<List<Integer>, List<float[]>> cubes = new LinkedHashMap<>();
    }

    private static final Map<Long, Context> sContexts = new HashMap<>();
    /** Poses of each trajectory, as tx, ty, tz, qx, qy, qz, qw. */
    private static final Map<Long, List<double[]>> sTrajectories = new HashMap<>();
    private static long sNextHandle = 1;

    /**
     * Moves the point by the pose into the world and adds it to its cube.
     * @return The cube's grid index.
     */
    private static List<Integer> addPoint(Context context, double[] pose, double x, double y,
            double z) {
        // v + 2w (q x v) + 2 q x (q x v), with q the quaternion's vector part.
        double qx = pose[3], qy = pose[4], qz = pose[5], qw = pose[6];
        double cx = qy * z - qz * y, cy = qz * x - qx * z, cz = qx * y - qy * x;
        float[] world = {
            (float) (x + 2 * (qw * cx + qy * cz - qz * cy) + pose[0]),
            (float) (y + 2 * (qw * cy + qz * cx - qx * cz) + pose[1]),
            (float) (z + 2 * (qw * cz + qx * cy - qy * cx) + pose[2])};
        List<Integer> cube = new ArrayList<>();
        for (float coordinate : world) {
            cube.add((int) Math.floor(coordinate / CUBE_EDGE));
        }
        context.cubes.computeIfAbsent(cube, key -> new ArrayList<>()).add(world);
        return cube;
    }

    /**
     * Writes the grid indices as little-endian ints: slot 0 the count of ints, then triples, as
     * many as the buffer holds.
     */
    private static int writeIndices(Collection<List<Integer>> cubes, ByteBuffer indexList) {
        IntBuffer ints = indexList.duplicate().order(ByteOrder.LITTLE_ENDIAN).asIntBuffer();
        int count = 0;
        for (List<Integer> cube : cubes) {
            if (count + 4 > ints.capacity()) {
                break;
            }
            for (int value : cube) {
                ints.put(++count, value);
            }
        }
        ints.put(0, count);
        return SUCCESS;
    }

    /**
     * Makes the mesh of the boxes around the points of the cubes, and keeps it under a native
     * mesh handle.
     */
    private static int extract(long handle, Collection<List<Integer>> cubes, TangoMesh mesh) {
        Context context = sContexts.get(handle);
        if (context == null) {
            return UNKNOWN_HANDLE;
        }
        List<float[]> boxes = new ArrayList<>();
        for (List<Integer> cube : cubes) {
            List<float[]> points = context.cubes.get(cube);
            if (points == null) {
                continue;
            }
            float[] box = {Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE,
                -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE};
            for (float[] point : points) {
                for (int c = 0; c < 3; c++) {
                    box[c] = Math.min(box[c], point[c]);
                    box[c + 3] = Math.max(box[c + 3], point[c]);
                }
            }
            boxes.add(box);
        }
        ByteBuffer vertices = allocate(boxes.size() * 8 * 3 * 4);
        ByteBuffer faces = allocate(boxes.size() * BOX_FACES.length * 4);
        for (int b = 0; b < boxes.size(); b++) {
            float[] box = boxes.get(b);
            for (int corner = 0; corner < 8; corner++) {
                for (int c = 0; c < 3; c++) {
                    vertices.putFloat(box[(corner >> c & 1) * 3 + c]);
                }
            }
            for (int corner : BOX_FACES) {
                faces.putInt(b * 8 + corner);
            }
        }
        mesh.verticesByteBuffer = (ByteBuffer) vertices.rewind();
        mesh.facesByteBuffer = (ByteBuffer) faces.rewind();
        mesh.numVertices = boxes.size() * 8;
        mesh.numFaces = boxes.size() * 12;
        mesh.mNativeHandle = ShadowTangoMeshUtils.keepNativeMesh(
                new ByteBuffer[] {vertices, faces});
        return SUCCESS;
    }

    private static ByteBuffer allocate(int bytes) {
        return ByteBuffer.allocateDirect(bytes).order(ByteOrder.nativeOrder());
    }

    /**
     * @return The lines of a dataset file, each split at white space.
     */
    private static List<String[]> readLines(String path, String name) throws IOException {
        List<String[]> lines = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(path, name))) {
            if (!line.trim().isEmpty()) {
                lines.add(line.trim().split("\\s+"));
            }
        }
        return lines;
    }

    private static void report(Tango3dReconstruction.ProgressCallback cb, int done, int total) {
        if (cb != null) {
            cb.onProgress(total == 0 ? 100 : done * 100 / total);
        }
    }

    @Implementation
    protected static synchronized long createContext(long handle) {
        sContexts.put(sNextHandle, new Context());
        return sNextHandle++;
    }

    @Implementation
    protected static synchronized int destroyContext(long handle) {
        return sContexts.remove(handle) != null ? SUCCESS : UNKNOWN_HANDLE;
    }

    @Implementation
    protected static synchronized int clear(long handle) {
        Context context = sContexts.get(handle);
        if (context == null) {
            return UNKNOWN_HANDLE;
        }
        context.cubes.clear();
        return SUCCESS;
    }

    /**
     * The volume does not use camera calibrations, so setting one only checks the context.
     */
    private static synchronized int calibrate(long handle) {
        return sContexts.containsKey(handle) ? SUCCESS : UNKNOWN_HANDLE;
    }

    @Implementation
    protected static int setDepthCalibration(long handle, TangoCameraIntrinsics intrinsics) {
        return calibrate(handle);
    }

    @Implementation
    protected static int setColorCalibration(long handle, TangoCameraIntrinsics intrinsics) {
        return calibrate(handle);
    }

    /**
     * Adds the cloud's points, moved by the depth pose, to the volume. The image and its pose
     * are not used.
     */
    @Implementation
    protected static synchronized int update(long handle, TangoPointCloudData cloud,
            TangoPoseData depthPose, TangoImageBuffer rgbImage, TangoPoseData colorPose,
            ByteBuffer indexList) {
        Context context = sContexts.get(handle);
        if (context == null) {
            return UNKNOWN_HANDLE;
        }
        double[] pose = {depthPose.translation[0], depthPose.translation[1],
            depthPose.translation[2], depthPose.rotation[0], depthPose.rotation[1],
            depthPose.rotation[2], depthPose.rotation[3]};
        Set<List<Integer>> touched = new LinkedHashSet<>();
        for (int i = 0; i < cloud.numPoints; i++) {
            touched.add(addPoint(context, pose, cloud.points.get(i * 3),
                    cloud.points.get(i * 3 + 1), cloud.points.get(i * 3 + 2)));
        }
        return writeIndices(touched, indexList);
    }

    @Implementation
    protected static synchronized int getActiveIndices(long handle, ByteBuffer indexList) {
        Context context = sContexts.get(handle);
        if (context == null) {
            return UNKNOWN_HANDLE;
        }
        return writeIndices(context.cubes.keySet(), indexList);
    }

    @Implementation
    protected static synchronized int extractMeshSegment(long handle, int[] gridIndex,
            TangoMesh mesh) {
        return extract(handle, Arrays.asList(Arrays.asList(gridIndex[0], gridIndex[1],
                gridIndex[2])), mesh);
    }

    @Implementation
    protected static synchronized int extractMesh(long handle, Object[] gridIndices,
            TangoMesh mesh) {
        List<List<Integer>> cubes = new ArrayList<>();
        for (Object gridIndex : gridIndices) {
            int[] index = (int[]) gridIndex;
            cubes.add(Arrays.asList(index[0], index[1], index[2]));
        }
        return extract(handle, cubes, mesh);
    }

    @Implementation
    protected static synchronized int extractFullMesh(long handle, TangoMesh mesh) {
        Context context = sContexts.get(handle);
        return extract(handle, context == null ? null : context.cubes.keySet(), mesh);
    }

    /**
     * Reads the dataset's poses into a new trajectory handle, set on the trajectory.
     */
    @Implementation
    protected static synchronized int extractTrajectory(String path,
            Tango3dReconstructionTrajectory trajectory,
            Tango3dReconstruction.ProgressCallback cb) {
        List<double[]> poses = new ArrayList<>();
        try {
            List<String[]> lines = readLines(path, "poses");
            for (String[] line : lines) {
                double[] pose = new double[7];
                for (int i = 0; i < 7; i++) {
                    pose[i] = Double.parseDouble(line[i]);
                }
                poses.add(pose);
                report(cb, poses.size(), lines.size());
            }
            if (lines.isEmpty()) {
                report(cb, 0, 0);
            }
            Field handle = Tango3dReconstructionTrajectory.class.getDeclaredField("mNativeHandle");
            handle.setAccessible(true);
            handle.setLong(trajectory, sNextHandle);
        } catch (IOException | RuntimeException | ReflectiveOperationException e) {
            return ERROR;
        }
        sTrajectories.put(sNextHandle, poses);
        sNextHandle++;
        return SUCCESS;
    }

    /**
     * Adds the dataset's points, each moved by the trajectory's pose that it names, to the
     * volume.
     */
    @Implementation
    protected static synchronized int updateFromTrajectoryAndDataset(long handle, String path,
            long trajectory, Tango3dReconstruction.ProgressCallback cb) {
        Context context = sContexts.get(handle);
        List<double[]> poses = sTrajectories.get(trajectory);
        if (context == null || poses == null) {
            return UNKNOWN_HANDLE;
        }
        try {
            List<String[]> lines = readLines(path, "points");
            for (int i = 0; i < lines.size(); i++) {
                String[] line = lines.get(i);
                addPoint(context, poses.get(Integer.parseInt(line[0])),
                        Double.parseDouble(line[1]), Double.parseDouble(line[2]),
                        Double.parseDouble(line[3]));
                report(cb, i + 1, lines.size());
            }
            if (lines.isEmpty()) {
                report(cb, 0, 0);
            }
        } catch (IOException | RuntimeException e) {
            return ERROR;
        }
        return SUCCESS;
    }

    /**
     * Gives meshOut meshIn's vertices and faces, texture coordinates from each vertex's x and y
     * over the mesh's bounds, and a texture of meshIn's average vertex color, white without
     * colors.
     */
    @Implementation
    protected static synchronized int textureMeshFromDataset(long config, long trajectory,
            String path, TangoMesh meshIn, TangoMesh meshOut,
            Tango3dReconstruction.ProgressCallback cb) {
        if (!sTrajectories.containsKey(trajectory)) {
            return UNKNOWN_HANDLE;
        }
        int numVertices = meshIn.numVertices;
        ByteBuffer vertices = allocate(numVertices * 3 * 4);
        ByteBuffer texCoords = allocate(numVertices * 2 * 4);
        ByteBuffer faces = allocate(meshIn.numFaces * 3 * 4);
        float[] bounds = ShadowTangoMeshUtils.getNativeMeshBbx(meshIn);
        for (int i = 0; i < numVertices; i++) {
            for (int c = 0; c < 3; c++) {
                vertices.putFloat(meshIn.vertices.get(i * 3 + c));
            }
            for (int c = 0; c < 2; c++) {
                float span = bounds[c + 3] - bounds[c];
                texCoords.putFloat(span > 0 ? (meshIn.vertices.get(i * 3 + c) - bounds[c]) / span
                        : 0);
            }
        }
        for (int i = 0; i < meshIn.numFaces * 3; i++) {
            faces.putInt(meshIn.faces.get(i));
        }

        Object size = ShadowTango3dReconstructionConfig.get(config,
                Tango3dReconstructionConfig.TEXTURE_SIZE);
        TangoTexture texture = new TangoTexture();
        texture.width = size instanceof Integer ? (Integer) size : DEFAULT_TEXTURE_SIZE;
        texture.height = texture.width;
        texture.data = ByteBuffer.allocateDirect(texture.width * texture.height * 3);
        float[] color = meshIn.hasColors
                ? ShadowTangoMeshUtils.getNativeAvgColor(meshIn) : new float[] {1, 1, 1};
        for (int i = 0; i < texture.width * texture.height * 3; i++) {
            texture.data.put(i, (byte) Math.round(color[i % 3] * 255));
        }

        meshOut.verticesByteBuffer = (ByteBuffer) vertices.rewind();
        meshOut.texCoordsByteBuffer = (ByteBuffer) texCoords.rewind();
        meshOut.facesByteBuffer = (ByteBuffer) faces.rewind();
        meshOut.numVertices = numVertices;
        meshOut.numFaces = meshIn.numFaces;
        meshOut.hasTexCoords = true;
        meshOut.texture = texture;
        meshOut.mNativeHandle = ShadowTangoMeshUtils.keepNativeMesh(
                new ByteBuffer[] {vertices, texCoords, faces});
        report(cb, 1, 1);
        return SUCCESS;
    }
}
