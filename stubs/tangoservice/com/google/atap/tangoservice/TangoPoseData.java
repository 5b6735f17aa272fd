/*
 * Stand-in for the Tango device service's pose class, which ships with the device and can't be
 * had here. Only the members that the 3D reconstruction stand-in reads.
 */
package com.google.atap.tangoservice;

public class TangoPoseData {
    // Translation x, y, z.
    public double[] translation = {0, 0, 0};
    // Rotation as a quaternion x, y, z, w.
    public double[] rotation = {0, 0, 0, 1};
}
