package com.google.atap.tango.mesh.io.obj;

import android.util.Log;

import com.google.atap.tango.mesh.TangoMesh;
import com.google.atap.tango.mesh.io.TangoMeshIOProgressListener;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.StringTokenizer;

/**
 * A reader for loading mesh objects from .obj files.
 */
public class TangoMeshObjReader {

    private static final String TAG = "TangoMeshObjReader";

    /**
     * Listener to be passed if you want to receive callbacks of the progress that is being made.
     */
    private TangoMeshIOProgressListener mListener;

    /**
     * Load the file contents into a mesh.
     * @param filepath The file path to load the mesh object from.
     * @param listener The listener to be passed if you want to receive callbacks on the progress.
     * @return The mesh with all the contents extracted from the file.
     * @throws IOException throws IOException exception when error related to the file I/O occur.
     */
    public TangoMesh loadMesh(String filepath,
                                TangoMeshIOProgressListener listener) throws IOException {
        // Stores the listener in a field so the stream overload can report progress. It stays set
        // for later calls on this reader.
        InputStream input = new FileInputStream(filepath);
        mListener = listener;
        try {
            return loadMesh(input);
        } finally {
            input.close();
        }
    }

    /**
     * Load the file contents into a mesh.
     * @param in The input stream to load the .obj.
     * @return The mesh with all the contents extracted from the file.
     * @throws IOException throws IOException exception when error related to the file I/O occur.
     */
    private TangoMesh loadMesh(InputStream in) throws IOException {
        TangoMeshObj objMesh = new TangoMeshObj(new TangoMesh());

        LineNumberReader input = new LineNumberReader(new InputStreamReader(in));

        String line = null;
        boolean hasUvs = false;
        boolean hasNormals = false;

        // The first line must be the header the writer emits, e.g. "#tango v 12 f 20". Any other
        // first line, or an empty file, ends the load with IOException.
        line = input.readLine();

        // Check the magic string
        if (line != null && line.startsWith(TangoMeshObjConstants.HEADER_START)) {
            parseHeader(objMesh, line);
        } else {
            Log.e(TAG, "Obj now writen with the Tango Library, mesh will be invalid.");
            throw new IOException("Invalid file format. Not written by Tango Library.");
        }

        // Parse mesh
        line = input.readLine();
        // Blank lines are skipped and lines with other keys are ignored. Normals and texture
        // coordinates must come before the faces, because each face is parsed with the
        // hasUvs/hasNormals flags seen so far.
        while (line != null) {
            if (line.length() > 0) {
                if (line.startsWith(TangoMeshObjConstants.VERTEX_KEY)) {
                    parseVertex(objMesh, line);
                } else if (line.startsWith(TangoMeshObjConstants.VERTEX_NORMALS_KEY)) {
                    if (mListener != null) {
                        mListener.onProgress(
                                TangoMeshObjConstants.PROGRESS_VERTICES, TangoMeshObjConstants.PROGRESS_TOTAL);
                    }
                    hasNormals = true;
                    objMesh.addNormal(parseNormal(line));
                } else if (line.startsWith(TangoMeshObjConstants.VERTEX_TEXCOORD_KEY)) {
                    if (mListener != null) {
                        mListener.onProgress(
                                TangoMeshObjConstants.PROGRESS_VERTICES, TangoMeshObjConstants.PROGRESS_TOTAL);
                    }
                    hasUvs = true;
                    objMesh.addTexCoords(parseTexCoord(line));
                } else if (line.startsWith(TangoMeshObjConstants.FACE_KEY)) {
                    // FACE_KEY has no trailing space, so any line starting with "f" lands here.
                    // Each face line reports 60 of PROGRESS_TOTAL.
                    if (mListener != null) {
                        mListener.onProgress(60, TangoMeshObjConstants.PROGRESS_TOTAL);
                    }
                    TangoMeshObjFace face = parseFace(line, hasUvs, hasNormals);
                    // A null face means more than three corners, and the whole load fails.
                    if (face != null) {
                        objMesh.addFace(face);
                    } else {
                        throw new IOException("Invalid file format. No Faces found");
                    }
                }
            }

            line = input.readLine();
        }

        if (mListener != null) {
            mListener.onProgress(TangoMeshObjConstants.PROGRESS_TOTAL, TangoMeshObjConstants.PROGRESS_TOTAL);
        }

        // Reset buffers
        TangoMesh mesh = objMesh.getMesh();
        // Rewinds the buffers so consumers start at the first element rather than where filling
        // ended. colors and texCoords are rewound only when present.
        mesh.vertices.position(0);
        mesh.normals.position(0);
        if (mesh.colors != null) {
            mesh.colors.position(0);
        }
        if (mesh.texCoords != null) {
            mesh.texCoords.position(0);
        }
        mesh.faces.position(0);
        return mesh;
    }

    /**
     * Parse the header of the .obj file.
     * @param objMesh the objMesh to insert the the data found in the header
     * @param line the line that contains the header to be parsed
     */
    public void parseHeader(TangoMeshObj objMesh, String line) {
        // The tokens are "#tango", "v", the vertex count, "f" and the face count. The marker
        // tokens are skipped, not checked. "#tango v 12 f 20" sizes the mesh for 12 vertices and
        // 20 faces. A missing or non-numeric count throws.
        StringTokenizer tok = new StringTokenizer(line);
        tok.nextToken();
        tok.nextToken();
        int numVertices = Integer.parseInt(tok.nextToken());
        tok.nextToken();
        int numFaces = Integer.parseInt(tok.nextToken());
        objMesh.setDimensions(numVertices, numFaces);
    }

    /**
     * Parse a vertex in a string in the form "v x y z (r g b (a))" into the mesh.
     * @param mesh The mesh where this vertex is to be added.
     * @param line A string of the form "v x y z".
     */
    private void parseVertex(TangoMeshObj mesh, String line) {
        // Needs three coordinates after "v", and fewer throws. Three more tokens are read as RGB
        // and a seventh as alpha, so the color array has 3 or 4 entries.
        float[] vertex = new float[3];
        StringTokenizer tok = new StringTokenizer(line);

        // Discard the header
        tok.nextToken();

        // Read in the coordinates of this vertex.
        vertex[0] = Float.parseFloat(tok.nextToken());
        vertex[1] = Float.parseFloat(tok.nextToken());
        vertex[2] = Float.parseFloat(tok.nextToken());
        mesh.addVertex(vertex);

        // If we have color metadata for the vertex, read it.
        if (tok.hasMoreTokens()) {
            float[] vertexColor = new float[3];
            vertexColor[0] = Float.parseFloat(tok.nextToken());
            vertexColor[1] = Float.parseFloat(tok.nextToken());
            vertexColor[2] = Float.parseFloat(tok.nextToken());

            if (tok.hasMoreTokens()) {
                // Has alpha channel value also.
                float[] tempVertexColour = vertexColor;
                vertexColor = new float[4];
                vertexColor[0] = tempVertexColour[0];
                vertexColor[1] = tempVertexColour[1];
                vertexColor[2] = tempVertexColour[2];
                vertexColor[3] = Float.parseFloat(tok.nextToken());
            }
            mesh.addColor(vertexColor);
        }
    }

    /**
     * Parse a face string in the form "f p p' p'' " into the mesh.
     * @param line A string of the for "f p p' p''" where p, p' and p'' are of the form
     *             byteDivByte(/byte(/byte))
     * @return the parsed face. Returns null if parsing fails.
     */
    private static TangoMeshObjFace parseFace(String line, boolean hasUvs, boolean hasNormals) {
        // With both flags set, "f 1/1/1 2/2/2 3/3/3" gives vertex, uv and normal indexes {0,1,2}.
        // With normals only, the writer's "1//1" parses to {0,0,0} and val[1] supplies the normal.
        // Fewer than three corners leave the remaining slots at 0.
        StringTokenizer tok = new StringTokenizer(line);

        // Discard the header
        tok.nextToken();

        int[] vertexIndexes = new int[3];
        int[] uvIndexes = new int[3];
        int[] normalIndexes = new int[3];

        int counter = 0;
        while (tok.hasMoreTokens()) {
            // A fourth corner means the face is not a triangle.
            if (counter >= 3) {
                Log.w(TAG, "Warning, mesh is not made of triangles, all buffers will be empty.");
                return null;
            }

            int[] val = parseByteTriple(tok.nextToken());

            vertexIndexes[counter] = val[0];
            if (hasUvs) { uvIndexes[counter] = val[1]; }
            if (hasUvs && hasNormals) {
                normalIndexes[counter] = val[2];
            } else if (hasNormals) {
                normalIndexes[counter] = val[1];
            }
            counter++;
        }

        TangoMeshObjFace face = new TangoMeshObjFace();
        face.setVertices(vertexIndexes);
        face.setTexCoords(uvIndexes);
        face.setNormals(normalIndexes);
        return face;
    }

    /**
     * Parse a vertex normal in a string in the form "vn x y z".
     * @param line A string of the form "vn x y z".
     * @return The parsed normal.
     */
    private static float[] parseNormal(String line) {
        // Only the first three numbers after "vn" are used. Extra tokens are ignored, and fewer
        // throw.
        float[] norm = new float[3];
        StringTokenizer tok = new StringTokenizer(line);

        // Discard the header
        tok.nextToken();

        // Read in the normal information.
        norm[0] = Float.parseFloat(tok.nextToken());
        norm[1] = Float.parseFloat(tok.nextToken());
        norm[2] = Float.parseFloat(tok.nextToken());
        return norm;
    }

    /**
     * Parse a texture coordinate in a string in the form "vt u v".
     * @param line A string of the form "vt u v".
     * @return The parsed texture coordinate.
     */
    private static float[] parseTexCoord(String line) {
        // Only the first two numbers after "vt" are used. Extra tokens are ignored, and fewer
        // throw.
        float[] texCoord = new float[2];
        StringTokenizer tok = new StringTokenizer(line);

        // Discard the header
        tok.nextToken();

        // Read in the texture coordinate information.
        texCoord[0] = Float.parseFloat(tok.nextToken());
        texCoord[1] = Float.parseFloat(tok.nextToken());
        return texCoord;
    }

    /**
     * Parses a string in the form byteDivByte(/byte(/byte)) into an int array of zero-based
     * indices.
     * @param face A string of the form byteDivByte(/byte(/byte)) which represents a type of face.
     * @return An array of integers extracted from the parsing of the input string. Empty zones
     * after the first take the value of the first zone. In case of error, the array is returned
     * as filled so far.
     */
    private static int[] parseByteTriple(String face) {
        //Split string at slashes.
        String[] parts = face.split("/");

        //Convert each value between slashes into integers and put them into an array.
        int[] result = new int[parts.length];
        // Converts one-based OBJ indices to zero-based. An empty slot after a non-empty first slot
        // repeats the first value, so "7//7" becomes {6,6,6]. An empty first slot returns early
        // with the unfilled slots at 0. split drops trailing empty slots, so "7//" becomes {6}.
        for (int i = 0; i < parts.length; i++) {
            String part = parts[i];
            if (parts[i].isEmpty()) {
                if (i > 0 && !parts[0].isEmpty()) {
                    part = parts[0];
                } else {
                    Log.w(TAG, "Warning, invalid face");
                    return result;
                }
            }
            result[i] = Integer.parseInt(part) - 1;
        }
        return result;
    }
}
