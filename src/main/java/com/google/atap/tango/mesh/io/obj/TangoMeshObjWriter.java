package com.google.atap.tango.mesh.io.obj;

import android.graphics.Bitmap;
import android.util.Log;

import com.google.atap.tango.mesh.TangoMesh;
import com.google.atap.tango.mesh.TangoMeshUtils;
import com.google.atap.tango.mesh.io.TangoMeshFileByteUtils;
import com.google.atap.tango.mesh.io.TangoMeshFileType;
import com.google.atap.tango.mesh.io.TangoMeshFileWriter;
import com.google.atap.tango.mesh.io.TangoMeshIOProgressListener;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Writer for saving to .obj files and the matching .png textures.
 */
public class TangoMeshObjWriter implements TangoMeshFileWriter {

    private static final String TAG = TangoMeshObjWriter.class.getSimpleName();

    /**
     * Progress is reported as mCurrentStep out of MAX_STEPS.
     */
    private static final int MAX_STEPS = 100;

    private int mCurrentStep = 0;
    private int mElementsPerUpdate;
    private int mElementsWritten;

    private TangoMeshIOProgressListener mListener;

    /**
     * Write a TangoMesh to a .obj. If the mesh contains a non-empty texture, it will be
     * written to a .png.
     * NOTE: Calling this method does intensive file I/O work; run this in an Async Task.
     *
     * @param mesh The TangoMesh to be saved.
     * @param filepath The path to save the .obj (and .png if there is texture data).
     * @param listener The listener to be passed if you want to receive callbacks on the progress.
     * @throws IOException throws IOException exception when error related to the file I/O occur.
     */
    @Override
    public void writeMesh(TangoMesh mesh, String filepath, TangoMeshIOProgressListener listener)
            throws IOException {
        mListener = listener;
        saveMeshToFile(filepath, mesh);
    }

    /**
     * Fires on element 0 and then every mElementsPerUpdate elements. With 20 per update and 2000
     * elements written, it reports steps 1 to 100.
     */
    private void reportProgress() {
        if (mListener == null) {
            return;
        } else if (mElementsWritten % mElementsPerUpdate == 0) {
            mCurrentStep++;
            mListener.onProgress(mCurrentStep, MAX_STEPS);
        }
        mElementsWritten++;
    }

    private void saveMeshToFile(String filepath, TangoMesh mesh) throws IOException {
        // Get the Buffered output stream object.
        File file = new File(filepath);
        BufferedOutputStream stream = new BufferedOutputStream(new FileOutputStream(file));

        mElementsPerUpdate = calculateElementsPerUpdate(mesh);
        mElementsWritten = 0;
        mCurrentStep = 0;

        // Create the material filepath string.
        String[] split = filepath.split(File.separator);
        // The material name is the last path segment minus four characters for ".obj".
        // "/data/scan.obj" gives "scan", so the obj references "scan.mtl".
        String mtlFile = split[split.length - 1];
        mtlFile = mtlFile.substring(0, mtlFile.length() - ".obj".length());

        // Save the mesh.
        try {
            // This is the header TangoMeshObjReader requires on the first line, e.g. "#tango v 12
            // f 20".
            stream.write((TangoMeshObjConstants.HEADER_START + "v "
                    + mesh.numVertices + " f " + mesh.numFaces + "\n").getBytes());

            if (mesh.hasTexCoords) {
                stream.write(("mtllib " + mtlFile + ".mtl" + "\n").getBytes());
            }

            // Store each string and append to save time
            StringBuffer fileContent = new StringBuffer();

            // Save vertices
            Log.d(TAG, "Saving vertices to file.");
            // Keep the section order of vertices, normals, texture coordinates, then faces. The
            // reader picks the face format from whether "vn" or "vt" lines appeared before the
            // first face.
            for (int i = 0; i < mesh.numVertices; i++) {
                // One buffer is cleared and reused for every line.
                fileContent.setLength(0);
                vertexToString(mesh, fileContent, i);
                stream.write(fileContent.toString().getBytes());
                reportProgress();
            }

            // Save vertex normals.
            Log.d(TAG, "Saving normals to file.");
            if (mesh.hasNormals) {
                for (int i = 0; i < mesh.numVertices; i++) {
                    fileContent.setLength(0);
                    vertexNormalToString(mesh, fileContent, i);
                    stream.write(fileContent.toString().getBytes());
                    reportProgress();
                }
            }

            // Save the texture coordinates.
            Log.d(TAG, "Saving texture coordinates to file.");
            if (mesh.hasTexCoords) {
                for (int i = 0; i < mesh.numVertices; i++) {
                    fileContent.setLength(0);
                    texCoordsToString(mesh, fileContent, i);
                    stream.write(fileContent.toString().getBytes());
                    reportProgress();
                }
            }

            // Save faces.
            Log.d(TAG, "Saving faces to file.");
            if (mesh.hasTexCoords) {
                // This name must match "newmtl material0" in the .mtl file.
                stream.write("usemtl material0\n".getBytes());
            }
            for (int i = 0; i < mesh.numFaces; i++) {
                fileContent.setLength(0);
                faceToString(mesh, fileContent, i);
                stream.write(fileContent.toString().getBytes());
                reportProgress();
            }
            Log.d(TAG, "Obj save completed.");
        } finally {
            // Flushed and closed in finally so the .obj stream is released even if a write or the
            // flush throws.
            try {
                stream.flush();
            } finally {
                stream.close();
            }
        }

        // Save the Texture to a given png file.
        if (mesh.texture == null || mesh.texture.data.capacity() <= 0) {
            // Without texture data no .png or .mtl is written, and the final MAX_STEPS callback is
            // not sent.
            return;
        }

        Log.d(TAG, "Starting to save texture.");

        // The bitmap uses four bytes per pixel, so the RGB texture is padded to RGBA before
        // copying.
        Bitmap bitmap = Bitmap.createBitmap(mesh.texture.width, mesh.texture.height, Bitmap.Config.ARGB_8888);
        ByteBuffer paddedTexture = TangoMeshUtils.convertRGBtoRGBA(mesh);
        bitmap.copyPixelsFromBuffer(paddedTexture);

        // Generate the filepath, replace obj with png
        FileOutputStream out = null;
        String textureFilepath = filepath.substring(0, filepath.length() - ".obj".length());
        textureFilepath = textureFilepath + ".png";

        // Save png to the file.
        try {
            out = new FileOutputStream(textureFilepath);
            // PNG is lossless, so Bitmap.compress ignores the quality argument.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            if (out != null) {
                out.close();
            }
        }

        // Create the new material file.
        try {
            // These names trim the length of the .obj extension. map_Kd names the .png without a
            // directory, so the .png and .mtl sit beside the .obj.
            String[] fileSplit = filepath.split(File.separator);
            String textureName = fileSplit[fileSplit.length - 1];
            textureName = textureName.substring(0, textureName.length() -
                    TangoMeshFileType.getFileExtension(TangoMeshFileType.OBJ).length());
            String mtlFilepath = filepath.substring(0, filepath.length()
                    - TangoMeshFileType.getFileExtension(TangoMeshFileType.OBJ).length());
            mtlFilepath = mtlFilepath + ".mtl";
            file = new File(mtlFilepath);
            stream = new BufferedOutputStream(new FileOutputStream(file));

            // Write the new material file.
            stream.write("newmtl material0\n".getBytes());
            stream.write("Ka 1.000000 1.000000 1.000000\n".getBytes());
            stream.write("Kd 1.000000 1.000000 1.000000\n".getBytes());
            stream.write("Ks 0.000000 0.000000 0.000000\n".getBytes());
            stream.write("Tr 1.000000\n".getBytes());
            stream.write("illum 1\n".getBytes());
            stream.write("Ns 0.000000\n".getBytes());

            stream.write(("map_Kd " + textureName + ".png\n").getBytes());
        } finally {
            try {
                stream.flush();
            } finally {
                stream.close();
            }
        }

        if (mListener != null) {
            mListener.onProgress(MAX_STEPS, MAX_STEPS);
        }

        Log.d(TAG, "Texture saved.");
    }

    /**
     * Splits the counted elements into at most MAX_STEPS updates, rounding up, and at least one
     * element per update so the modulo in reportProgress never divides by zero. For example, 500
     * vertices, 1000 faces and normals give 2000 / 100 = 20, 150 elements give 2, and fewer than
     * 100 elements give 1. Texture coordinates count twice per vertex here.
     */
    public int calculateElementsPerUpdate(TangoMesh mesh) {
        int totalElements = mesh.numVertices + mesh.numFaces;

        if (mesh.hasNormals) {
            totalElements += mesh.numVertices;
        }

        if (mesh.hasTexCoords) {
            totalElements += mesh.numVertices*2;
        }

        int elementsPerUpdate = (totalElements + MAX_STEPS - 1) / MAX_STEPS;
        return Math.max(elementsPerUpdate,1);
    }

    /**
     * Append a vertex line to the given buffer.
     */
    private void vertexToString(TangoMesh mesh, StringBuffer fileContent, int i) {
        // Three floats per vertex. Colors are stored as unsigned bytes, numColorChannels per
        // vertex, and written as floats, with alpha only when there are more than three channels.
        fileContent.append("v ").append(mesh.vertices.get(i * 3)).append(" ")
                .append(mesh.vertices.get(i * 3 + 1)).append(" ")
                .append(mesh.vertices.get(i * 3 + 2));
        if (mesh.hasColors) {
            // Append the vertex colours.
            fileContent.append(" ")
                    .append(TangoMeshFileByteUtils.convertUByteToFloat(mesh.colors.get(i *
                            mesh.numColorChannels)))
                    .append(" ")
                    .append(TangoMeshFileByteUtils.convertUByteToFloat(mesh.colors.get(i *
                            mesh.numColorChannels + 1)))
                    .append(" ")
                    .append(TangoMeshFileByteUtils.convertUByteToFloat(mesh.colors.get(i *
                            mesh.numColorChannels + 2)));
            if (mesh.numColorChannels > 3) {
                // Has alpha values
                fileContent.append(" ")
                        .append(TangoMeshFileByteUtils.convertUByteToFloat(mesh.colors.get(i *
                                mesh.numColorChannels + 3)));
            }
        }
        fileContent.append("\n");
    }

    private void texCoordsToString(TangoMesh mesh, StringBuffer fileContent, int i) {
        fileContent.append("vt ")
                .append(mesh.texCoords.get(i * 2)).append(" ")
                .append(mesh.texCoords.get(i * 2 + 1));
        fileContent.append("\n");
    }

    private void vertexNormalToString(TangoMesh mesh, StringBuffer fileContent, int i) {
        fileContent.append("vn ")
                .append(mesh.normals.get(i * 3)).append(" ")
                .append(mesh.normals.get(i * 3 + 1)).append(" ")
                .append(mesh.normals.get(i * 3 + 2))
                .append("\n");
    }

    private void faceToString(TangoMesh mesh, StringBuffer fileContent, int baseIndex) {
        // Compute index for the face and read them into a temporary array.
        int[] indices = new int[3];
        // Stored indices are zero-based and OBJ is one-based, so this adds 1 and the reader
        // subtracts 1.
        indices[0] = mesh.faces.get(baseIndex * 3) + 1;
        indices[1] = mesh.faces.get(baseIndex * 3 + 1) + 1;
        indices[2] = mesh.faces.get(baseIndex * 3 + 2) + 1;
        fileContent.append("f");

        // One index serves position, texture coordinate and normal, since attributes are per
        // vertex. Each corner is "1/1/1" with both, "1//1" with normals only, "1/1/" with texture
        // only, and "1//" with neither.
        for (int i = 0; i < 3; i++) {
            fileContent.append(" ").append(indices[i]).append("/");
            if (mesh.hasTexCoords) {
                fileContent.append(indices[i]);
            }
            fileContent.append("/");
            if (mesh.hasNormals) {
                fileContent.append(indices[i]);
            }
        }
        fileContent.append("\n");
    }

    /**
     * Compute the size of a .obj in bytes.
     * @param mesh The mesh for which we are to create an .obj.
     * @return Filesize in bytes.
     */
    @Override
    public long calculateMeshFileSizeInBytes(TangoMesh mesh) {
        // The estimate uses the writer's own formatters. Character counts equal bytes because all
        // the text is ASCII. The header counts only the prefix and its newline, and the mtllib and
        // usemtl lines are not counted. A null mesh gives 0.
        long fileSize = 0;
        if (mesh != null) {
            // Add the size of the header to the total size.
            fileSize = TangoMeshObjConstants.HEADER_START.getBytes().length + 1;

            // Save vertices
            StringBuffer fileContent = new StringBuffer();
            for (int i = 0; i < mesh.numVertices; i++) {
                fileContent.setLength(0);
                vertexToString(mesh, fileContent, i);
                fileSize += fileContent.length();
            }

            // Save vertex normals.
            if (mesh.hasNormals) {
                for (int i = 0; i < mesh.numVertices; i++) {
                    fileContent.setLength(0);
                    vertexNormalToString(mesh, fileContent, i);
                    fileSize += fileContent.length();
                }
            }

            // Save the texture coordinates.
            if (mesh.hasTexCoords) {
                for (int i = 0; i < mesh.numVertices; i++) {
                    fileContent.setLength(0);
                    texCoordsToString(mesh, fileContent, i);
                    fileSize += fileContent.length();
                }
            }

            // Save faces.
            for (int i = 0; i < mesh.numFaces; i++) {
                fileContent.setLength(0);
                faceToString(mesh, fileContent, i);
                fileSize += fileContent.length();
            }
        }

        return fileSize;
    }
}
