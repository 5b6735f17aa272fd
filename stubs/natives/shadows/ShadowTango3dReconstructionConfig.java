/*
 * Plain stand-in for the device's native library tango_java_3d_reconstruction_api, configuration
 * part: a Robolectric shadow of the native methods of Tango3dReconstructionConfig. Each handle
 * keeps the values put under their keys; an unset key reads as 0 or false.
 */
package shadows;

import com.google.atap.tango.reconstruction.Tango3dReconstructionConfig;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = Tango3dReconstructionConfig.class, isInAndroidSdk = false)
public class ShadowTango3dReconstructionConfig {

    private static final Map<Long, Map<String, Object>> sConfigs = new HashMap<>();
    private static long sNextHandle = 1;

    /**
     * @return The value put under the key on the config, or null.
     */
    static synchronized Object get(long handle, String key) {
        Map<String, Object> values = sConfigs.get(handle);
        return values == null ? null : values.get(key);
    }

    private static synchronized int put(long handle, String key, Object value) {
        Map<String, Object> values = sConfigs.get(handle);
        if (values == null) {
            return -1;
        }
        values.put(key, value);
        return 0;
    }

    @Implementation
    protected static synchronized long createHandle(int type) {
        sConfigs.put(sNextHandle, new HashMap<>());
        return sNextHandle++;
    }

    @Implementation
    protected static synchronized int destroyHandle(long handle) {
        // Freeing a handle that is not live frees native memory twice, which crashes the library.
        if (sConfigs.remove(handle) == null) {
            throw new IllegalStateException("Config handle " + handle + " is not live");
        }
        return 0;
    }

    @Implementation
    protected static int getInt(long handle, String key) {
        Object value = get(handle, key);
        return value instanceof Integer ? (Integer) value : 0;
    }

    @Implementation
    protected static int putInt(long handle, String key, int value) {
        return put(handle, key, value);
    }

    @Implementation
    protected static boolean getBoolean(long handle, String key) {
        return Boolean.TRUE.equals(get(handle, key));
    }

    @Implementation
    protected static int putBoolean(long handle, String key, boolean value) {
        return put(handle, key, value);
    }

    @Implementation
    protected static double getDouble(long handle, String key) {
        Object value = get(handle, key);
        return value instanceof Double ? (Double) value : 0;
    }

    @Implementation
    protected static int putDouble(long handle, String key, double value) {
        return put(handle, key, value);
    }

    @Implementation
    protected static long getLong(long handle, String key) {
        Object value = get(handle, key);
        return value instanceof Long ? (Long) value : 0;
    }

    @Implementation
    protected static int putLong(long handle, String key, long value) {
        return put(handle, key, value);
    }
}
