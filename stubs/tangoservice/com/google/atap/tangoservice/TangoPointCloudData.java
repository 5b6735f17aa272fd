/*
 * Stand-in for the Tango device service's point cloud class, which ships with the device and
 * can't be had here. Only the members that the 3D reconstruction stand-in reads.
 */
package com.google.atap.tangoservice;

import java.nio.FloatBuffer;

public class TangoPointCloudData {
    // Points as x, y, z triples, in the depth camera's frame.
    public FloatBuffer points;
    // Number of points.
    public int numPoints;
}
