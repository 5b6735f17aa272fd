/*
 * Tests the round trip through TangoMeshObjWriter and TangoMeshObjReader on a square of four
 * vertices and two triangles, with 3 or 4 color channels, normals and texture coordinates. It also
 * covers a plain mesh with its attributes turned off, and malformed files. Writer progress, the
 * size estimate, reader progress and every loaded buffer are checked against the source mesh.
 * Files without the header or with a non-triangle face must make loadMesh throw IOException.
 */
package com.google.atap.tango.mesh.io.obj;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.atap.tango.mesh.TangoMesh;
import com.google.atap.tango.mesh.io.TangoMeshFileWriter;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TangoMeshObjTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** A square of two triangles, with colors of the given channel count, normals and uvs. */
    static TangoMesh square(int channels) {
        TangoMesh mesh = new TangoMesh();
        mesh.numVertices = 4;
        mesh.numFaces = 2;
        // The last vertex has z = 0.5, so a fractional coordinate goes through the text format
        // too.
        mesh.vertices = FloatBuffer.wrap(new float[] {0, 0, 0, 1, 0, 0, 1, 1, 0, 0, 1, 0.5f});
        mesh.faces = IntBuffer.wrap(new int[] {0, 1, 2, 0, 2, 3});
        mesh.normals = FloatBuffer.wrap(new float[] {0, 0, 1, 0, 1, 0, 1, 0, 0, 0, 0, -1});
        mesh.texCoords = FloatBuffer.wrap(new float[] {0, 0, 1, 0, 1, 1, 0, 1});
        mesh.colors = ByteBuffer.allocate(4 * channels);
        for (int i = 0; i < 4 * channels; i++) {
            // Color byte i is i * 20 + 15, so each channel of each vertex differs and an error in
            // channel order shows. With 4 channels, values past 255 wrap when cast, for example
            // 315 becomes 59.
            mesh.colors.put(i, (byte) (i * 20 + 15));
        }
        mesh.numColorChannels = channels;
        mesh.hasColors = true;
        mesh.hasNormals = true;
        mesh.hasTexCoords = true;
        return mesh;
    }

    private static float[] floats(FloatBuffer buffer, int count) {
        float[] values = new float[count];
        // Reads through a duplicate so the loaded buffer's own position stays where it was.
        buffer.duplicate().get(values);
        return values;
    }

    private File write(String text) throws IOException {
        // newFile makes a new, uniquely named empty file on each call.
        File file = folder.newFile();
        Files.write(file.toPath(), text.getBytes());
        return file;
    }

    private void assertLoadFails(String text) throws Exception {
        try {
            // A null listener is passed, so the reader must accept having no listener.
            new TangoMeshObjReader().loadMesh(write(text).getPath(), null);
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void savedMeshLoadsBackWithItsValues() throws Exception {
        for (int channels = 3; channels <= 4; channels++) {
            TangoMesh mesh = square(channels);
            String path = new File(folder.getRoot(), "mesh" + channels + ".obj").getPath();
            List<Integer> written = new ArrayList<>();
            TangoMeshFileWriter writer = new TangoMeshObjWriter();
            // The writer must always report a total of 100, with current values that strictly
            // increase.
            writer.writeMesh(mesh, path, (current, total) -> {
                assertEquals(100, total);
                written.add(current);
            });
            for (int i = 1; i < written.size(); i++) {
                assertTrue(written.get(i) > written.get(i - 1));
            }
            // The estimate leaves out the header's counts and the mtllib and usemtl lines.
            assertEquals(new File(path).length() - ("v 4 f 2" + "mtllib mesh" + channels
                    + ".mtl\n" + "usemtl material0\n").length(),
                    writer.calculateMeshFileSizeInBytes(mesh));

            List<Integer> read = new ArrayList<>();
            TangoMesh loaded = new TangoMeshObjReader().loadMesh(path,
                    (current, total) -> read.add(current * 100 / total));
            assertEquals(100, (int) read.get(read.size() - 1));
            assertEquals(4, loaded.numVertices);
            assertEquals(2, loaded.numFaces);
            assertEquals(channels, loaded.numColorChannels);
            assertTrue(loaded.hasColors && loaded.hasNormals && loaded.hasTexCoords);
            // A tolerance of 0 requires the written text to keep every coordinate exactly.
            assertArrayEquals(mesh.vertices.array(), floats(loaded.vertices, 12), 0);
            assertArrayEquals(mesh.normals.array(), floats(loaded.normals, 12), 0);
            assertArrayEquals(mesh.texCoords.array(), floats(loaded.texCoords, 8), 0);
            int[] faces = new int[6];
            loaded.faces.get(faces);
            assertArrayEquals(mesh.faces.array(), faces);
            byte[] colors = new byte[4 * channels];
            loaded.colors.get(colors);
            assertArrayEquals(mesh.colors.array(), colors);
        }
    }

    @Test
    public void plainMeshLoadsWithoutOptionalAttributes() throws Exception {
        TangoMesh mesh = square(3);
        // The buffers are still filled, so the writer must go by these flags and not by whether a
        // buffer exists.
        mesh.hasColors = false;
        mesh.hasNormals = false;
        mesh.hasTexCoords = false;
        String path = new File(folder.getRoot(), "plain.obj").getPath();
        new TangoMeshObjWriter().writeMesh(mesh, path, null);
        // No .mtl file is written for this mesh.
        assertFalse(new File(folder.getRoot(), "plain.mtl").exists());

        TangoMesh loaded = new TangoMeshObjReader().loadMesh(path, null);
        assertFalse(loaded.hasColors || loaded.hasNormals || loaded.hasTexCoords);
        assertArrayEquals(mesh.vertices.array(), floats(loaded.vertices, 12), 0);
        // The second triangle is 0, 2, 3, so faces 4 and 5 sum to 5 only if the loaded indices are
        // zero-based.
        assertEquals(5, loaded.faces.get(5) + loaded.faces.get(4));
    }

    @Test
    public void loadRejectsFileWithoutHeaderOrWithNonTriangle() throws Exception {
        // An empty file, a vertex with no header line, and a header with a four-corner face must
        // each throw IOException.
        assertLoadFails("");
        assertLoadFails("v 0 0 0\n");
        assertLoadFails("#tango v 4 f 1\nv 0 0 0\nv 1 0 0\nv 1 1 0\nv 0 1 0\nf 1// 2// 3// 4//\n");
    }
}
