package com.google.atap.tango.reconstruction;

/**
 * A trajectory of poses computed from a dataset. Its native handle is set by the native
 * extractTrajectory call.
 */
public class Tango3dReconstructionTrajectory {
    // This handle points to the memory in native space for the object.
    private long mNativeHandle;

    /**
     * Get the native handle to the trajectory.
     * @return The handle to this trajectory.
     */
    public long getNativeHandle() {
        return mNativeHandle;
    }
}
