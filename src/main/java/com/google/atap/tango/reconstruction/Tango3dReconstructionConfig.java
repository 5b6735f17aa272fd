package com.google.atap.tango.reconstruction;

import com.google.atap.tango.reconstruction.exceptions.TangoMeshProcessingException;

import junit.framework.Assert;

/**
 * Class for a 3D reconstruction configuration.
 *
 * Important note: This class is a wrapper for an associated native library,
 * meaning it instantiates objects in memory that it does not directly monitor.
 * When you are done with an instance of Tango3dReconstructionConfig and wish
 * to leave no memory leaks, please call finalize().  A note on this, however:
 * finalize() is scheduled by the garbage collector to be run on a separate
 * thread which may or may not be immediate.  Keep this in mind if you are
 * doing memory testing.
 */
public class Tango3dReconstructionConfig {
    static {
        // Both classes load the same library. A second loadLibrary of an already loaded library in
        // the same class loader does nothing.
        System.loadLibrary("tango_java_3d_reconstruction_api");
    }

    /**
     * Use space clearing description.
     */
    public static final String USE_SPACE_CLEARING = "use_space_clearing";

    /**
     * Update method description.
     */
    public static final String UPDATE_METHOD = "update_method";

    /**
     * Texture size description.
     */
    public static final String TEXTURE_SIZE = "texture_size";

    /**
     * Bevel type description.
     */
    public static final String BEVEL = "bevel";

    /**
     * Downsample description.
     */
    public static final String DOWNSAMPLE = "downsample";

    /**
     * Dataset start time description.
     */
    public static final String DATASET_START_TIME = "dataset_start_time";

    /**
     * Update method for traversal.
     */
    public static final int TRAVERSAL_UPDATE_METHOD = 0;

    /**
     * Update method for projective.
     */
    public static final int PROJECTIVE_UPDATE_METHOD = 1;

    /**
     * Associated native class constructor type.
     */
    public static final int TANGO_3DR_CONFIG_CONTEXT = 0;
    /**
     * Pass this type to Tango3dReconstructionConfig(int); the no-argument constructor uses
     * TANGO_3DR_CONFIG_CONTEXT.
     */
    public static final int TANGO_3DR_CONFIG_TEXTURING = 1;

    // This handle points to the memory in native space for the object.
    private long mNativeHandle;

    /**
     * Constructor.
     * Creates a native context handle that must
     * be properly deleted when this object is to be disposed of!
     */
    public Tango3dReconstructionConfig() {
        // This is the same as calling the int constructor with TANGO_3DR_CONFIG_CONTEXT.
        mNativeHandle = createHandle(TANGO_3DR_CONFIG_CONTEXT);
        // Long.MIN_VALUE is treated as a failed creation. The AssertionFailedError leaves no
        // usable object.
        Assert.assertTrue("Native handle creation failed", mNativeHandle > Long.MIN_VALUE);
    }

    /**
     * Constructor.
     * Creates a native context handle that must
     * be properly deleted when this object is to be disposed of!
     * @param type Context type.
     */
    public Tango3dReconstructionConfig(int type) {
        mNativeHandle = createHandle(type);
        Assert.assertTrue("Native handle creation failed", mNativeHandle > Long.MIN_VALUE);
    }

    /**
     * Get a boolean value for a parameter from the configuration.
     * @param key Key from which to retrieve value.
     * @return boolean Value.
     */
    public boolean getBoolean(String key) {
        // Getters return the native value directly with no status check. What a missing key
        // returns is decided in native code.
        return getBoolean(mNativeHandle, key);
    }

    /**
     * Get a int value for a parameter from the configuration.
     * @param key Key from which to retrieve value.
     * @return int Value.
     */
    public int getInt(String key) {
        return getInt(mNativeHandle, key);
    }

    /**
     * Get a long value for a parameter from the configuration.
     * @param key Key from which to retrieve value.
     * @return long value.
     */
    public long getLong(String key) {
        return getLong(mNativeHandle, key);
    }

    /**
     * Get a double value for a parameter from the configuration.
     * @param key Key from which to retrieve value.
     * @return double value.
     */
    public double getDouble(String key) {
        return getDouble(mNativeHandle, key);
    }

    /**
     * Set a bool parameter in the configuration object.
     * @param key Key of the parameter to set.
     * @param value The value of the parameter to set.
     */
    public void putBoolean(String key, boolean value) {
        // Unlike the getters, setters turn a failing native status into an exception.
        TangoMeshProcessingException.throwTangoExceptionIfNeeded(putBoolean(mNativeHandle, key,
                                                                            value));
    }

    /**
     * Set an int parameter in the configuration object.
     * @param key Key of the parameter to set.
     * @param value The value of the parameter to set.
     */
    public void putInt(String key, int value) {
        TangoMeshProcessingException.throwTangoExceptionIfNeeded(putInt(mNativeHandle, key, value));
    }

    /**
     * Set a long parameter in the configuration object.
     * @param key Key of the parameter to set.
     * @param value The value of the parameter to set.
     */
    public void putLong(String key, long value) {
        TangoMeshProcessingException.throwTangoExceptionIfNeeded(putLong(mNativeHandle, key, value));
    }

    /**
     * Set a double parameter in the configuration object.
     * @param key Key of the parameter to set.
     * @param value The value of the parameter to set.
     */
    public void putDouble(String key, double value) {
        TangoMeshProcessingException.throwTangoExceptionIfNeeded(
                putDouble(mNativeHandle, key, value));
    }

    /**
     * Calling finalize will release the native handle to the configuration.
     */
    @Override
    public void finalize() throws Throwable {
        // This is the only place the native handle is destroyed. The handle is reset so a later
        // call, such as the collector's after an explicit one, does not destroy it again. The
        // status code is ignored.
        if (mNativeHandle > Long.MIN_VALUE) {
            destroyHandle(mNativeHandle);
            mNativeHandle = Long.MIN_VALUE;
        }
        super.finalize();
    }

    /**
     * The int results of the put methods below are status codes. The get methods return the value
     * itself.
     */
    private static native long createHandle(int type);
    private static native int destroyHandle(long handle);

    private static native int getInt(long handle, String key);
    private static native int putInt(long handle, String key, int value);

    private static native boolean getBoolean(long handle, String key);
    private static native int putBoolean(long handle, String key, boolean value);

    private static native double getDouble(long handle, String key);
    private static native int putDouble(long handle, String key, double value);

    private static native long getLong(long handle, String key);
    private static native int putLong(long handle, String key, long value);

    /**
     * Get the native handle to the config object.
     * @return The handle to this configuration.
     */
    public long getNativeHandle() {
        // The returned handle stays valid only until this object's finalize() destroys it. Callers
        // must keep the config reachable while they use the handle.
        return mNativeHandle;
    }
}
