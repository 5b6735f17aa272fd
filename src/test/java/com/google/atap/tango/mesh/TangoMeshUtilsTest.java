/*
 * Tests how TangoMeshUtils averages colors, finds bounding boxes and converts RGB textures to
 * RGBA; how TangoMesh reports sizes and resets; and that saving a textured mesh as .obj also
 * writes a PNG and a material file. The mesh helper builds a two-vertex mesh from raw color bytes.
 * The texture helper fills an RGB buffer with a known byte pattern, so converted bytes can be
 * checked exactly.
 */
package com.google.atap.tango.mesh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.atap.tango.mesh.io.obj.TangoMeshObjWriter;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.file.Files;

import javax.imageio.ImageIO;
import javax.vecmath.Color4f;
import javax.vecmath.Vector3f;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TangoMeshUtilsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * The vertices are always (1, -2, 3) and (-1, 5, 0.5). colors holds channels bytes per vertex,
     * in the order given.
     */
    private static TangoMesh mesh(int channels, int... colors) {
        TangoMesh mesh = new TangoMesh();
        mesh.numVertices = 2;
        mesh.vertices = FloatBuffer.wrap(new float[] {1, -2, 3, -1, 5, 0.5f});
        mesh.numColorChannels = channels;
        mesh.colors = ByteBuffer.allocate(colors.length);
        for (int color : colors) {
            mesh.colors.put((byte) color);
        }
        mesh.hasColors = true;
        return mesh;
    }

    private static TangoTexture texture(int width, int height) {
        TangoTexture texture = new TangoTexture();
        texture.width = width;
        texture.height = height;
        texture.data = ByteBuffer.allocateDirect(width * height * 3);
        for (int i = 0; i < width * height * 3; i++) {
            // Byte i is i * 40 cut to a byte, so bytes 0 to 5 read back signed as 0, 40, 80, 120,
            // -96, -56.
            texture.data.put(i, (byte) (i * 40));
        }
        return texture;
    }

    @Test
    public void averageColorAndBoundingBox() {
        // Worked example with 4 channels: red is (0 + 255) / 2 / 255 = 0.5, green 51 / 255 = 0.2,
        // blue 1, and alpha 153 / 255 = 0.6.
        assertEquals(new Color4f(0.5f, 0.2f, 1, 0.6f),
                TangoMeshUtils.getAverageColor(mesh(4, 0, 51, 255, 153, 255, 51, 255, 153)));
        // With 3 channels, alpha is reported as 1. Blue is (102 + 153) / 2 / 255 = 0.5.
        assertEquals(new Color4f(1, 0, 0.5f, 1),
                TangoMeshUtils.getAverageColor(mesh(3, 255, 0, 102, 255, 0, 153)));
        TangoMesh colorless = mesh(3);
        colorless.hasColors = false;
        // With hasColors false, the result is opaque black whatever the color bytes hold.
        assertEquals(new Color4f(0, 0, 0, 1), TangoMeshUtils.getAverageColor(colorless));

        // Each axis takes the min and max over both vertices: min (-1, -2, 0.5) and max (1, 5, 3).
        Vector3f[] box = TangoMeshUtils.getMeshBoundingBox(colorless);
        assertEquals(new Vector3f(-1, -2, 0.5f), box[0]);
        assertEquals(new Vector3f(1, 5, 3), box[1]);
        // A mesh with no vertices gives a zero vector as its max corner.
        assertEquals(new Vector3f(), TangoMeshUtils.getMeshBoundingBox(new TangoMesh())[1]);
    }

    @Test
    public void textureConvertsToRgba() {
        TangoMesh mesh = new TangoMesh();
        // With no texture, the result is null.
        assertNull(TangoMeshUtils.convertRGBtoRGBA(mesh));
        mesh.texture = texture(2, 1);
        ByteBuffer rgba = TangoMeshUtils.convertRGBtoRGBA(mesh);
        byte[] bytes = new byte[8];
        rgba.get(bytes);
        // Each pixel is its three RGB bytes followed by an alpha of 255, which reads as -1 when
        // signed.
        assertArrayEquals(new byte[] {0, 40, 80, -1, 120, -96, -56, -1}, bytes);
        mesh.texture = texture(0, 3);
        // A texture of zero width also gives null.
        assertNull(TangoMeshUtils.convertRGBtoRGBA(mesh));
    }

    @Test
    public void resetMeshClearsItAndSizesFollowCounts() {
        TangoMesh mesh = mesh(4, 1, 2, 3, 4, 5, 6, 7, 8);
        mesh.numFaces = 5;
        // The sizes come from the counts alone, even with no normal or texture coordinate buffers:
        // 2 vertices * 3 floats * 4 bytes = 24 for vertices and for normals, 2 * 2 * 4 = 16 for
        // texture coordinates, 2 * 4 channels = 8 for colors, and 5 faces * 3 * 4 = 60 for faces.
        assertEquals(24, mesh.sizeOfVertices());
        assertEquals(24, mesh.sizeOfNormals());
        assertEquals(16, mesh.sizeOfTexCoords());
        assertEquals(8, mesh.sizeOfColors());
        assertEquals(60, mesh.sizeOfFaces());
        // After a reset, the counts are zero, so every size is zero and the buffers are null.
        mesh.resetMesh();
        assertEquals(0, mesh.sizeOfVertices() + mesh.sizeOfFaces());
        assertNull(mesh.vertices);
        assertNull(mesh.colors);
    }

    @Test
    public void texturedMeshSavesPngAndMaterial() throws Exception {
        TangoMesh mesh = mesh(3, 0, 0, 0, 0, 0, 0);
        mesh.numFaces = 0;
        mesh.texCoords = FloatBuffer.wrap(new float[] {0, 0, 1, 1});
        mesh.hasTexCoords = true;
        mesh.texture = texture(3, 2);
        File obj = new File(folder.getRoot(), "room.obj");
        // The writer names the PNG and the material file after the .obj path, as room.png and
        // room.mtl in the same folder. The mesh has no faces here.
        new TangoMeshObjWriter().writeMesh(mesh, obj.getPath(), null);

        BufferedImage png = ImageIO.read(new File(folder.getRoot(), "room.png"));
        assertEquals(3, png.getWidth());
        assertEquals(2, png.getHeight());
        String mtl = new String(Files.readAllBytes(new File(folder.getRoot(), "room.mtl").toPath()));
        // The material file names the PNG without its folder, and the .obj names the material file
        // the same way.
        assertEquals(true, mtl.contains("map_Kd room.png\n"));
        assertEquals(true, new String(Files.readAllBytes(obj.toPath())).contains("mtllib room.mtl"));
    }
}
