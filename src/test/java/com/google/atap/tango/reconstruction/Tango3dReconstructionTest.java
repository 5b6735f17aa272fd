/*
 * Tests the values of Tango3dReconstructionConfig, Tango3dReconstruction updates from point clouds
 * and poses, and mesh extraction as a full mesh, by index list and by segment. It also runs the
 * dataset path of trajectory creation, then update, then texturing, in that order, since the later
 * calls take the trajectory. Finally it checks that invalid datasets throw
 * TangoMeshProcessingInvalidException. Point coordinates are traced to the grid indices that
 * update and getActiveIndices report, then to the sizes and bounds of the extracted meshes.
 */
package com.google.atap.tango.reconstruction;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.atap.tango.dataset.TangoDataset;
import com.google.atap.tango.mesh.TangoMesh;
import com.google.atap.tango.mesh.TangoMeshUtils;
import com.google.atap.tango.mesh.io.obj.TangoMeshObjWriter;
import com.google.atap.tango.reconstruction.exceptions.TangoMeshProcessingException;
import com.google.atap.tango.reconstruction.exceptions.TangoMeshProcessingInvalidException;
import com.google.atap.tangoservice.TangoCameraIntrinsics;
import com.google.atap.tangoservice.TangoPointCloudData;
import com.google.atap.tangoservice.TangoPoseData;

import java.io.File;
import java.nio.FloatBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.vecmath.Vector3f;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Tango3dReconstructionTest {

    private static final String UUID = "0a1b2c3d-4e5f-6a7b-8c9d-0e1f2a3b4c5d";
    /**
     * S is the square root of one half, so the quaternion (0, 0, S, S) in turned() is the quarter
     * turn about z.
     */
    private static final float S = 0.70710678f;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    static TangoPointCloudData cloud(float... points) {
        TangoPointCloudData cloud = new TangoPointCloudData();
        cloud.points = FloatBuffer.wrap(points);
        // The number of points is the number of floats divided by 3.
        cloud.numPoints = points.length / 3;
        return cloud;
    }

    /** A quarter turn about z, then 2.1 along x. */
    static TangoPoseData turned() {
        TangoPoseData pose = new TangoPoseData();
        pose.translation = new double[] {2.1, 0, 0};
        pose.rotation = new double[] {0, 0, S, S};
        return pose;
    }

    /**
     * Converts the index list to text, so lists of int arrays compare by content and not by
     * identity.
     */
    private static String indices(List<int[]> indices) {
        List<String> text = new ArrayList<>();
        for (int[] index : indices) {
            text.add(Arrays.toString(index));
        }
        return text.toString();
    }

    @Test
    public void configKeepsValues() throws Throwable {
        // Values of each type read back unchanged, including a key with no named constant, such as
        // "resolution".
        Tango3dReconstructionConfig config = new Tango3dReconstructionConfig(
                Tango3dReconstructionConfig.TANGO_3DR_CONFIG_TEXTURING);
        config.putInt(Tango3dReconstructionConfig.TEXTURE_SIZE, 512);
        config.putBoolean(Tango3dReconstructionConfig.USE_SPACE_CLEARING, true);
        config.putDouble("resolution", 0.03);
        config.putLong(Tango3dReconstructionConfig.DATASET_START_TIME, 1L << 40);
        assertEquals(512, config.getInt(Tango3dReconstructionConfig.TEXTURE_SIZE));
        assertTrue(config.getBoolean(Tango3dReconstructionConfig.USE_SPACE_CLEARING));
        assertEquals(0.03, config.getDouble("resolution"), 0);
        assertEquals(1L << 40, config.getLong(Tango3dReconstructionConfig.DATASET_START_TIME));

        Tango3dReconstructionConfig other = new Tango3dReconstructionConfig();
        // In a fresh config, keys that were never set read as 0 and false.
        assertEquals(0, other.getInt(Tango3dReconstructionConfig.TEXTURE_SIZE));
        assertFalse(other.getBoolean(Tango3dReconstructionConfig.USE_SPACE_CLEARING));
        // An explicit finalize() and the collector's later one destroy the handle once.
        other.finalize();
        // A second finalize must not fail.
        other.finalize();
    }

    @Test
    public void updatesAndExtractsMeshes() {
        Tango3dReconstruction reconstruction = new Tango3dReconstruction(
                new Tango3dReconstructionConfig());
        reconstruction.setDepthCameraCalibration(new TangoCameraIntrinsics());
        reconstruction.setColorCameraCalibration(new TangoCameraIntrinsics());
        // The expected indices match each coordinate divided by 0.5 and floored: 0.6 gives 1, and
        // (0.2, 0.3, 0.4) falls in [0, 0, 0] with the first point, so only two indices come back.
        assertEquals("[[0, 0, 0], [1, 0, 0]]", indices(reconstruction.update(
                cloud(0.1f, 0.1f, 0.1f, 0.6f, 0.1f, 0.1f, 0.2f, 0.3f, 0.4f),
                new TangoPoseData(), null, null)));
        // (0.8, 0, 0.2) turns to (0, 0.8, 0.2) and moves to (2.1, 0.8, 0.2).
        assertEquals("[[4, 1, 0]]", indices(reconstruction.update(
                cloud(0.8f, 0, 0.2f), turned(), null, null)));
        List<int[]> active = reconstruction.getActiveIndices();
        // getActiveIndices gathers the indices of every update so far, in the order they first
        // appeared.
        assertEquals("[[0, 0, 0], [1, 0, 0], [4, 1, 0]]", indices(active));

        TangoMesh full = reconstruction.extractFullMesh();
        // Three cells give 24 vertices and 36 faces, that is 8 vertices and 12 triangles per cell.
        assertEquals(24, full.numVertices);
        assertEquals(36, full.numFaces);
        Vector3f[] box = TangoMeshUtils.getMeshBoundingBox(full);
        // The box spans the input points themselves, from (0.1, 0.1, 0.1) to (2.1, 0.8, 0.4), and
        // not whole cells.
        assertArrayEquals(new float[] {0.1f, 0.1f, 0.1f, 2.1f, 0.8f, 0.4f}, new float[] {box[0].x,
            box[0].y, box[0].z, box[1].x, box[1].y, box[1].z}, 1e-6f);
        // The first two cells give 2 * 8 = 16 vertices.
        assertEquals(16, reconstruction.extractMesh(active.subList(0, 2)).numVertices);
        TangoMesh segment = reconstruction.extractMeshSegment(new int[] {4, 1, 0});
        assertEquals(12, segment.numFaces);
        // The segment records the index it was asked for in its index field.
        assertEquals(4, segment.index[0]);
        // An index with no data gives an empty mesh, not an exception.
        assertEquals(0, reconstruction.extractMeshSegment(new int[] {9, 9, 9}).numVertices);
        full.resetMesh();
        // resetMesh also zeroes the native handle.
        assertEquals(0, full.getNativeHandle());

        reconstruction.clear();
        // clear empties the active indices. Calling release twice, and clear after release, must
        // not throw.
        assertTrue(reconstruction.getActiveIndices().isEmpty());
        reconstruction.release();
        reconstruction.release();
        reconstruction.clear();
    }

    @Test
    public void reconstructsAndTexturesFromDataset() throws Exception {
        File path = folder.newFolder(UUID);
        // Each pose line holds a translation and then a quaternion. The second line is the pose of
        // turned(), so the second point lands in [4, 1, 0] as in the update test.
        Files.write(new File(path, "poses").toPath(),
                ("0 0 0 0 0 0 1\n2.1 0 0 0 0 " + S + " " + S + "\n").getBytes());
        // The leading number of each point line chooses the pose, 0 or 1, that the point is read
        // under.
        Files.write(new File(path, "points").toPath(), "0 0.1 0.1 0.1\n1 0.8 0 0.2\n".getBytes());
        TangoDataset dataset = new TangoDataset(folder.getRoot().getPath(), UUID);
        Tango3dReconstruction reconstruction = new Tango3dReconstruction(
                new Tango3dReconstructionConfig());
        List<Integer> progress = new ArrayList<>();

        Tango3dReconstructionTrajectory trajectory =
                reconstruction.createTrajectoryFromDataset(dataset, progress::add);
        reconstruction.updateFromTrajectoryAndDataset(dataset, trajectory, progress::add);
        // Each of the two calls reports 50 and then 100.
        assertEquals(Arrays.asList(50, 100, 50, 100), progress);
        assertEquals("[[0, 0, 0], [4, 1, 0]]", indices(reconstruction.getActiveIndices()));

        Tango3dReconstructionConfig config = new Tango3dReconstructionConfig(
                Tango3dReconstructionConfig.TANGO_3DR_CONFIG_TEXTURING);
        // TEXTURE_SIZE sets the texture width, which is checked as 8 below.
        config.putInt(Tango3dReconstructionConfig.TEXTURE_SIZE, 8);
        TangoMesh mesh = reconstruction.extractFullMesh();
        TangoMesh textured = reconstruction.textureMeshFromDataset(config, trajectory, dataset,
                mesh, null);
        // Two cells give 16 vertices and 24 faces, the same 8 and 12 per cell as the full mesh.
        assertEquals(16, textured.numVertices);
        assertEquals(24, textured.numFaces);
        assertEquals(8, textured.texture.width);
        // Byte 100 of the texture is 255, which reads as -1 when signed.
        assertEquals(-1, textured.texture.data.get(100));
        // Reads the v coordinate of vertex 15, the last one.
        assertEquals(1, textured.texCoords.get(2 * 15 + 1), 0);
        new TangoMeshObjWriter().writeMesh(textured, new File(path, "m.obj").getPath(), null);
        assertTrue(new File(path, "m.png").exists() && new File(path, "m.mtl").exists());

        // Without the poses file, trajectory creation throws the base TangoMeshProcessingException
        // and not the Invalid subclass.
        new File(path, "poses").delete();
        try {
            reconstruction.createTrajectoryFromDataset(dataset, null);
            fail();
        } catch (TangoMeshProcessingException expected) {
        }
    }

    @Test
    public void invalidDatasetsAreRejected() {
        Tango3dReconstruction reconstruction = new Tango3dReconstruction(
                new Tango3dReconstructionConfig());
        Tango3dReconstructionTrajectory trajectory = new Tango3dReconstructionTrajectory();
        String base = folder.getRoot().getPath();
        // The cases are a null dataset, an empty UUID, an empty base, and a UUID in braces. Each
        // of the three dataset calls must reject every one of them.
        for (TangoDataset dataset : new TangoDataset[] {null, new TangoDataset(base, ""),
                new TangoDataset("", UUID), new TangoDataset(base, "{" + UUID + "}")}) {
            List<Runnable> calls = Arrays.asList(
                    () -> reconstruction.createTrajectoryFromDataset(dataset, null),
                    () -> reconstruction.updateFromTrajectoryAndDataset(dataset, trajectory, null),
                    () -> reconstruction.textureMeshFromDataset(new Tango3dReconstructionConfig(),
                            trajectory, dataset, new TangoMesh(), null));
            // Each call is tried on its own, so a single call that returns normally fails the
            // test.
            for (Runnable call : calls) {
                try {
                    call.run();
                    fail();
                } catch (TangoMeshProcessingInvalidException expected) {
                }
            }
        }
    }
}
