package com.google.atap.tango.reconstruction;

import android.text.TextUtils;

import com.google.atap.tango.dataset.TangoDataset;
import com.google.atap.tango.mesh.TangoMesh;
import com.google.atap.tango.reconstruction.exceptions.TangoMeshProcessingException;
import com.google.atap.tango.reconstruction.exceptions.TangoMeshProcessingInvalidException;
import com.google.atap.tangoservice.TangoCameraIntrinsics;
import com.google.atap.tangoservice.TangoPointCloudData;
import com.google.atap.tangoservice.TangoPoseData;
import com.google.atap.tangoservice.experimental.TangoImageBuffer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import junit.framework.Assert;

/**
 * Class for a 3D reconstruction context. The context holds a volumetric
 * representation of a scene. This volumetric representation is updated
 * by calling {@link #update} with point clouds and depth and color images.
 * The volumetric representation can be extracted to create triangular
 * meshes.
 *
 * Important note: This class is a wrapper for an associated native library,
 * meaning it instantiates objects in memory that it does not directly monitor.
 * When you are done with an instance of Tango3dReconstruction and wish
 * to leave no memory leaks, please call release() or finalize().  A note
 * on the latter: finalize() is scheduled by the garbage collector to be
 * run on a separate thread which may or may not be immediate.  Keep this in
 * mind if you are doing memory testing.
 */
public class Tango3dReconstruction {
    static {
        // Every native method in this class depends on this library, so a failed load surfaces as
        // an UnsatisfiedLinkError when the class is first initialized.
        System.loadLibrary("tango_java_3d_reconstruction_api");
    }

    // This Handle points to the memory in native space for the object.
    private long mContextHandle = Long.MIN_VALUE;

    // Internal byte buffer to store mesh indices.
    private ByteBuffer mIndexBuffer = null;

    /**
     * Integer.SIZE / Byte.SIZE is 32 / 8 = 4 bytes per int.
     */
    private static final int SIZE_OF_INT = Integer.SIZE / Byte.SIZE;
    /**
     * One grid index is an i,j,k triple: 3 * 4 = 12 bytes.
     */
    private static final int SIZE_OF_INDEX = 3 * SIZE_OF_INT;
    private static final int INDEX_BUFFER_SIZE = 200;

    /**
     * Interface for a 3d reconstruction callback.
     */
    public interface ProgressCallback {
        public void onProgress(int progress);
    }

    /**
     * Constructor of a 3d reconstruction context.
     * release() or finalize() must be called when you are done with your
     * context to ensure no memory leaks will occur.
     * @param config A Tango3dReconstructionConfig object specifying a 3dReconstruction context.
     */
    public Tango3dReconstruction(Tango3dReconstructionConfig config) {
        // 200 * 12 = 2400 bytes, which is 600 int slots. Slot 0 holds the value count and the rest
        // hold triples, so 599 slots fit 199 whole triples.
        int maxIndices = INDEX_BUFFER_SIZE * SIZE_OF_INDEX;
        // The buffer is direct so the native call can fill it in place. The little-endian order
        // set here carries over to every asIntBuffer() view taken later.
        mIndexBuffer = ByteBuffer.allocateDirect(maxIndices)
                .order(ByteOrder.LITTLE_ENDIAN);
        mContextHandle = Tango3dReconstruction.createContext(config.getNativeHandle());
        // Long.MIN_VALUE means "no native context". release() and clear() test against it, and a
        // failed creation raises junit's AssertionFailedError.
        Assert.assertTrue(mContextHandle > Long.MIN_VALUE);
    }

    /**
     * Release the native handle to the 3D reconstruction.
     */
    public void release() {
        // This guard lets release() run more than once, for example explicitly and again from
        // finalize(). If destroyContext reports an error, the exception is thrown before the
        // handle is reset, so a later call tries again.
        if (mContextHandle > Long.MIN_VALUE) {
            TangoMeshProcessingException.throwTangoExceptionIfNeeded(
                    Tango3dReconstruction.destroyContext(mContextHandle));
            mContextHandle = Long.MIN_VALUE;
        }
    }

    /**
     * Reset state of the volume in memory, removing all blocks in the
     * volume.
     */
    public void clear() {
        // After release() this does nothing instead of passing the sentinel handle to native code.
        if (mContextHandle > Long.MIN_VALUE) {
            TangoMeshProcessingException.throwTangoExceptionIfNeeded(
                    Tango3dReconstruction.clear(mContextHandle));
        }
    }

    /**
     * Set the calibration of the color camera for coloring the reconstructed mesh.
     * @param intrinsics The calibration of the color camera.
     */
    public void setColorCameraCalibration(TangoCameraIntrinsics intrinsics) {
        TangoMeshProcessingException.throwTangoExceptionIfNeeded(
                Tango3dReconstruction.setColorCalibration(mContextHandle, intrinsics));
    }

    /**
     * Set the calibration of the depth camera used when updating the reconstructed mesh.
     * @param intrinsics The calibration of the depth camera.
     */
    public void setDepthCameraCalibration(TangoCameraIntrinsics intrinsics) {
        TangoMeshProcessingException.throwTangoExceptionIfNeeded(
                Tango3dReconstruction.setDepthCalibration(mContextHandle, intrinsics));
    }

    /**
     * Update the mesh stored in the volume, based on the inputs.
     * @param cloud Point cloud to update the volume before extracting the mesh.
     * @param depthPose Pose of the depth camera at the timestamp of the input point cloud.
     * @param rgbImage The RGB frame of the color camera.
     * @param colorPose Pose of the color camera at the timestamp of the input image.
     * @return List of indices to grid locations to extract.
     */
    public List<int[]> update(TangoPointCloudData cloud, TangoPoseData depthPose,
            TangoImageBuffer rgbImage, TangoPoseData colorPose) {
        // mIndexBuffer is shared by update() and getActiveIndices(), and each call overwrites it
        // from the start.
        mIndexBuffer.position(0);
        TangoMeshProcessingException.throwTangoExceptionIfNeeded(
                Tango3dReconstruction.update(mContextHandle, cloud, depthPose, rgbImage,
                        colorPose, mIndexBuffer));

        // asIntBuffer() views run from the current position, and the native call may have moved
        // it. Resetting to 0 makes slot 0 the count.
        mIndexBuffer.position(0);

        IntBuffer intBuffer = mIndexBuffer.asIntBuffer();
        // Slot 0 counts ints, not triples. For example, 6 means two triples in slots 1-3 and 4-6.
        int numberOfWrittenValues = intBuffer.get(0);

        List<int[]> updatedIndices = new ArrayList<int[]>(numberOfWrittenValues / 3);
        // The loop starts at 1 to skip the count. For a count of 6, i takes the values 1 and 4. A
        // count of 0 gives an empty list.
        for (int i = 1; i < numberOfWrittenValues + 1; i += 3) {
            // Each triple is copied into a fresh array, so the returned list does not change when
            // the shared buffer is reused.
            int[] index = new int[3];
            index[0] = intBuffer.get(i);
            index[1] = intBuffer.get(i + 1);
            index[2] = intBuffer.get(i + 2);
            updatedIndices.add(index);
        }
        return updatedIndices;
    }

    /**
     * Get list of all cube indices in the volume.
     * @return List of indices for extracted mesh segments.
     */
    public List<int[]> getActiveIndices() {
        // This uses the same buffer layout as update(): a count in slot 0, then i,j,k triples.
        mIndexBuffer.position(0);
        TangoMeshProcessingException.throwTangoExceptionIfNeeded(
                Tango3dReconstruction.getActiveIndices(mContextHandle, mIndexBuffer));

        mIndexBuffer.position(0);

        IntBuffer intBuffer = mIndexBuffer.asIntBuffer();
        int numberOfWrittenValues = intBuffer.get(0);

        List<int[]> updatedIndices = new ArrayList<int[]>(numberOfWrittenValues / 3);
        for (int i = 1; i < numberOfWrittenValues + 1; i += 3) {
            int[] index = new int[3];
            index[0] = intBuffer.get(i);
            index[1] = intBuffer.get(i + 1);
            index[2] = intBuffer.get(i + 2);
            updatedIndices.add(index);
        }
        return updatedIndices;
    }

    /**
     * Extract a single grid cube from the volumetric
     * representation.
     *
     * @param gridIndex The i,j,k coordinates to the grid
     * cube to extract.
     * @return The TangoMesh resulting from marching cubes on the cube at gridIndex.
     */
    public TangoMesh extractMeshSegment(int[] gridIndex) {
        TangoMesh mesh = new TangoMesh();
        TangoMeshProcessingException.throwTangoExceptionIfNeeded(
                Tango3dReconstruction.extractMeshSegment(mContextHandle, gridIndex, mesh));
        // buildMesh must run before the mesh is used, because the native call only fills the byte
        // buffers.
        buildMesh(mesh);

        // The result is tagged with the requested coordinates. gridIndex must hold at least three
        // values, or this throws ArrayIndexOutOfBoundsException.
        mesh.index[0] = gridIndex[0];
        mesh.index[1] = gridIndex[1];
        mesh.index[2] = gridIndex[2];

        return mesh;
    }

    /**
     * Extract mesh segments from volumetric representation
     * for all cubes in the list.
     *
     * @param gridIndices List of i,j,k grid coordinates of the cubes to extract.
     * @return The TangoMesh from marching cubes on the cubes at gridIndices.
     */
    public TangoMesh extractMesh(List<int[]> gridIndices) {
        TangoMesh mesh = new TangoMesh();
        TangoMeshProcessingException.throwTangoExceptionIfNeeded(
                Tango3dReconstruction.extractMesh(mContextHandle, gridIndices.toArray(), mesh));
        buildMesh(mesh);
        return mesh;
    }

    /**
     * Extract a TangoMesh from the volume.
     *
     * @return The TangoMesh from marching cubes on the cubes
     * representing reconstruction.
     */
    public TangoMesh extractFullMesh() {
        TangoMesh mesh = new TangoMesh();
        TangoMeshProcessingException.throwTangoExceptionIfNeeded(
                Tango3dReconstruction.extractFullMesh(mContextHandle, mesh));
        buildMesh(mesh);
        return mesh;
    }

    /**
     * Byte order must be set before asFloatBuffer()/asIntBuffer(), because a view keeps the order
     * in effect when it is created. A null buffer leaves its matching field unchanged.
     */
    private void buildMesh(TangoMesh mesh) {
        if (mesh.verticesByteBuffer != null) {
            mesh.verticesByteBuffer.order(ByteOrder.nativeOrder());
            mesh.vertices = mesh.verticesByteBuffer.asFloatBuffer();
        }
        if (mesh.normalsByteBuffer != null) {
            mesh.normalsByteBuffer.order(ByteOrder.nativeOrder());
            mesh.normals = mesh.normalsByteBuffer.asFloatBuffer();
        }
        if (mesh.texCoordsByteBuffer != null) {
            mesh.texCoordsByteBuffer.order(ByteOrder.nativeOrder());
            mesh.texCoords = mesh.texCoordsByteBuffer.asFloatBuffer();
        }
        if (mesh.facesByteBuffer != null) {
            mesh.facesByteBuffer.order(ByteOrder.nativeOrder());
            mesh.faces = mesh.facesByteBuffer.asIntBuffer();
        }
    }

    /**
     * Create a trajectory of poses based on a Tango dataset.
     *
     * @param dataset Tango dataset object.
     * @param cb Callback for progress information.
     * @return The trajectory computed from the dataset.
     */
    public Tango3dReconstructionTrajectory createTrajectoryFromDataset(TangoDataset dataset,
                                                                       ProgressCallback cb) {
        // These checks run before any native call. A null dataset, or an empty UUID or base
        // directory, all give the same invalid-input exception.
        if (dataset == null
                || TextUtils.isEmpty(dataset.getUUID())
                || TextUtils.isEmpty(dataset.getBaseDirectory())) {
            throw new TangoMeshProcessingInvalidException();
        }

        // Make sure this is a proper UUID.
        String reUUID = "[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-"
                + "[a-fA-F0-9]{12}";
        // Pattern.matches needs the whole string to match: hex groups of 8-4-4-4-12 characters, in
        // either case, with no braces or spaces.
        if (!Pattern.matches(reUUID, dataset.getUUID())) {
            throw new TangoMeshProcessingInvalidException();
        }

        Tango3dReconstructionTrajectory trajectory = new Tango3dReconstructionTrajectory();
        // This does not use mContextHandle, so it still works after release().
        TangoMeshProcessingException.throwTangoExceptionIfNeeded(
                Tango3dReconstruction.extractTrajectory(dataset.getDatasetPath(),
                                                        trajectory, cb));
        return trajectory;
    }

    /**
     * Update the volume from a trajectory of poses and a Tango dataset.
     *
     * @param dataset Tango dataset object.
     * @param trajectory Trajectory computed from the dataset.
     * @param cb Callback for progress information.
     */
    public void updateFromTrajectoryAndDataset(TangoDataset dataset,
                                               Tango3dReconstructionTrajectory trajectory,
                                               ProgressCallback cb) {
        if (dataset == null
                || TextUtils.isEmpty(dataset.getUUID())
                || TextUtils.isEmpty(dataset.getBaseDirectory())) {
            throw new TangoMeshProcessingInvalidException();
        }

        // Make sure this is a proper UUID.
        String reUUID = "[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-"
                + "[a-fA-F0-9]{12}";
        if (!Pattern.matches(reUUID, dataset.getUUID())) {
            throw new TangoMeshProcessingInvalidException();
        }

        // A null trajectory throws NullPointerException here, after the dataset checks have
        // passed.
        TangoMeshProcessingException.throwTangoExceptionIfNeeded(
                Tango3dReconstruction.updateFromTrajectoryAndDataset(
                        mContextHandle, dataset.getDatasetPath(),
                        trajectory.getNativeHandle(), cb));
    }

    /**
     * Compute texture of a reconstructed mesh from a TangoDataset.
     *
     * @param config The Tango3dReconstructionConfig specifying texturing results.
     * @param poses Trajectory computed from dataset.
     * @param dataset Tango dataset object.
     * @param meshIn The TangoMesh to texture.
     * @param cb Callback for progress information.
     * @return TangoMesh object with texture information.
     */
    public TangoMesh textureMeshFromDataset(Tango3dReconstructionConfig config,
                                            Tango3dReconstructionTrajectory poses,
                                            TangoDataset dataset,
                                            TangoMesh meshIn,
                                            ProgressCallback cb) {
        if (dataset == null
                || TextUtils.isEmpty(dataset.getUUID())
                || TextUtils.isEmpty(dataset.getBaseDirectory())) {
            throw new TangoMeshProcessingInvalidException();
        }

        // Make sure this is a proper UUID.
        String reUUID = "[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-"
                + "[a-fA-F0-9]{12}";
        if (!Pattern.matches(reUUID, dataset.getUUID())) {
            throw new TangoMeshProcessingInvalidException();
        }

        // These assertions run after the dataset checks, so a bad dataset is reported first. A
        // null argument raises AssertionFailedError.
        Assert.assertNotNull(config);
        Assert.assertNotNull(poses);
        Assert.assertNotNull(meshIn);

        long configHandle = config.getNativeHandle();
        long trajectoryHandle = poses.getNativeHandle();

        TangoMesh meshOut = new TangoMesh();
        // Only the config and trajectory handles are passed, not this context. The result goes
        // into a new mesh rather than meshIn.
        TangoMeshProcessingException.throwTangoExceptionIfNeeded(
                Tango3dReconstruction.textureMeshFromDataset(
                        configHandle, trajectoryHandle, dataset.getDatasetPath(),
                                                             meshIn, meshOut, cb));
        buildMesh(meshOut);
        return meshOut;
    }

    /**
     * Calling finalize will release the native handle to the 3DR.
     */
    @Override
    public void finalize() throws Throwable {
        // If release() throws, super.finalize() is not reached.
        release();
        super.finalize();
    }

    // Native functions.
    private static native long createContext(long handle);
    /**
     * The int results from these native calls are status codes, checked through
     * throwTangoExceptionIfNeeded where they are used.
     */
    private static native int destroyContext(long handle);
    private static native int clear(long handle);
    private static native int update(long handle, TangoPointCloudData cloud, TangoPoseData depthPose,
            TangoImageBuffer rgbImage, TangoPoseData colorPose, ByteBuffer indexList);
    private static native int getActiveIndices(long handle, ByteBuffer indexList);
    private static native int extractMeshSegment(long handle, int[] gridIndex, TangoMesh mesh);
    private static native int extractMesh(long handle, Object[] gridIndices, TangoMesh mesh);
    private static native int extractFullMesh(long handle, TangoMesh mesh);
    private static native int textureMeshFromDataset(long config, long trajectory, String path,
                                                     TangoMesh meshIn, TangoMesh meshOut,
                                                     ProgressCallback cb);
    private static native int setDepthCalibration(long handle, TangoCameraIntrinsics intrinsics);
    private static native int setColorCalibration(long handle, TangoCameraIntrinsics intrinsics);
    private static native int extractTrajectory(String path,
                                                Tango3dReconstructionTrajectory trajectory,
                                                ProgressCallback cb);
    private static native int updateFromTrajectoryAndDataset(long handle, String path,
                                                             long trajectory,
                                                             ProgressCallback cb);
}
