/*
 * Runs the whole flow once. A Tango3dReconstruction is updated with two small clouds, the second
 * under a pose moved by (1, 0, 0.5). The full mesh is extracted, the reconstruction is released,
 * and the mesh is written to a temporary .obj and read back. Nothing is asserted: the run prints
 * the file, the loaded counts and the bounding box.
 */
package example;

import com.google.atap.tango.mesh.TangoMesh;
import com.google.atap.tango.mesh.TangoMeshUtils;
import com.google.atap.tango.mesh.io.obj.TangoMeshObjReader;
import com.google.atap.tango.mesh.io.obj.TangoMeshObjWriter;
import com.google.atap.tango.reconstruction.Tango3dReconstruction;
import com.google.atap.tango.reconstruction.Tango3dReconstructionConfig;
import com.google.atap.tangoservice.TangoPointCloudData;
import com.google.atap.tangoservice.TangoPoseData;

import java.io.File;
import java.nio.FloatBuffer;

import javax.vecmath.Vector3f;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * An app's part: two point clouds under two poses make a mesh, saved as .obj and loaded back.
 * Run with the README's example command.
 */
@RunWith(RobolectricTestRunner.class)
public class ReconstructionExample {

    /**
     * The number of points is the number of floats divided by 3.
     */
    private static TangoPointCloudData cloud(float... points) {
        TangoPointCloudData cloud = new TangoPointCloudData();
        cloud.points = FloatBuffer.wrap(points);
        cloud.numPoints = points.length / 3;
        return cloud;
    }

    @Test
    public void run() throws Exception {
        Tango3dReconstruction reconstruction = new Tango3dReconstruction(
                new Tango3dReconstructionConfig());
        // Uses a default pose, and null for the two remaining arguments, as the tests do.
        reconstruction.update(cloud(0.1f, 0.2f, 1.0f, 0.3f, 0.1f, 1.2f), new TangoPoseData(),
                null, null);
        TangoPoseData moved = new TangoPoseData();
        // Only the translation is set, so this pose has no rotation.
        moved.translation = new double[] {1.0, 0, 0.5};
        reconstruction.update(cloud(0.2f, 0.2f, 1.1f, 0.4f, 0.3f, 1.3f), moved, null, null);
        TangoMesh mesh = reconstruction.extractFullMesh();
        // The extracted mesh is still written after release, so it must not depend on the
        // reconstruction staying alive.
        reconstruction.release();

        // createTempFile puts the file in the system temporary folder, and nothing here deletes
        // it.
        File file = File.createTempFile("reconstruction", ".obj");
        new TangoMeshObjWriter().writeMesh(mesh, file.getPath(), null);
        TangoMesh loaded = new TangoMeshObjReader().loadMesh(file.getPath(), null);
        // The box is taken from the loaded mesh, so the printed values show what survived the file
        // round trip.
        Vector3f[] box = TangoMeshUtils.getMeshBoundingBox(loaded);
        System.out.println("Saved " + file + ", loaded " + loaded.numVertices + " vertices and "
                + loaded.numFaces + " faces, bounding box " + box[0] + " to " + box[1]);
    }
}
