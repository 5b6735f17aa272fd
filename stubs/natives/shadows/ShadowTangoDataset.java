/*
 * Stand-in for the device's native library tango_java_dataset_api: a Robolectric shadow of the
 * native methods of TangoDataset, on a plain folder layout. A dataset is the folder
 * <baseDirectory>/<uuid>/ holding plain text files: recording_mode (the native mode code),
 * timestamp (the native value) and notes (absent: no notes). Status codes: 0 success, -1 not
 * found, -2 any other error.
 */
package shadows;

import com.google.atap.tango.dataset.TangoDataset;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = TangoDataset.class, isInAndroidSdk = false)
public class ShadowTangoDataset {

    static final int SUCCESS = 0;
    static final int NOT_FOUND = -1;
    static final int ERROR = -2;

    /**
     * @return The dataset's folder, or null when it does not exist.
     */
    static File datasetFolder(String baseDirectory, String uuid) {
        if (baseDirectory == null || uuid == null || uuid.isEmpty()) {
            return null;
        }
        File folder = new File(baseDirectory, uuid);
        return folder.isDirectory() ? folder : null;
    }

    private static String read(File folder, String name) throws IOException {
        return new String(Files.readAllBytes(new File(folder, name).toPath()),
                StandardCharsets.UTF_8).trim();
    }

    @Implementation
    protected static int nativeGetDatasetPath(String baseDirectory, String uuid, String[] result) {
        File folder = datasetFolder(baseDirectory, uuid);
        if (folder == null) {
            return NOT_FOUND;
        }
        result[0] = folder.getAbsolutePath();
        return SUCCESS;
    }

    private static int readNumber(String baseDirectory, String uuid, String name, long[] result) {
        File folder = datasetFolder(baseDirectory, uuid);
        if (folder == null) {
            return NOT_FOUND;
        }
        try {
            result[0] = Long.parseLong(read(folder, name));
            return SUCCESS;
        } catch (IOException | NumberFormatException e) {
            return ERROR;
        }
    }

    @Implementation
    protected static int nativeGetRecordingMode(String baseDirectory, String uuid, int[] result) {
        long[] mode = new long[1];
        int status = readNumber(baseDirectory, uuid, "recording_mode", mode);
        result[0] = (int) mode[0];
        return status;
    }

    @Implementation
    protected static int nativeGetTimestamp(String baseDirectory, String uuid, long[] result) {
        return readNumber(baseDirectory, uuid, "timestamp", result);
    }

    @Implementation
    protected static int nativeGetNotes(String baseDirectory, String uuid, String[] result) {
        File folder = datasetFolder(baseDirectory, uuid);
        if (folder == null) {
            return NOT_FOUND;
        }
        try {
            result[0] = new File(folder, "notes").exists()
                    ? read(folder, "notes") : null;
            return SUCCESS;
        } catch (IOException e) {
            return ERROR;
        }
    }

    @Implementation
    protected static int nativeSetNotes(String baseDirectory, String uuid, String notes) {
        File folder = datasetFolder(baseDirectory, uuid);
        if (folder == null) {
            return NOT_FOUND;
        }
        try {
            Path path = new File(folder, "notes").toPath();
            if (notes == null) {
                Files.deleteIfExists(path);
            } else {
                Files.write(path, notes.getBytes(StandardCharsets.UTF_8));
            }
            return SUCCESS;
        } catch (IOException e) {
            return ERROR;
        }
    }

    /**
     * Copies the dataset's files into targetPath, or into one zip archive <uuid>.zip there when
     * compressed, reporting progress in percent after each file.
     */
    @Implementation
    protected static int nativeExportDataset(String baseDirectory, String uuid, boolean compressed,
            String targetPath, TangoDataset.Callback callback) {
        File folder = datasetFolder(baseDirectory, uuid);
        if (folder == null) {
            return NOT_FOUND;
        }
        Path origin = folder.toPath();
        Path target = new File(targetPath).toPath();
        try (Stream<Path> walk = Files.walk(origin)) {
            List<Path> files = walk.filter(Files::isRegularFile).sorted()
                    .collect(Collectors.toList());
            ZipOutputStream zip = compressed ? new ZipOutputStream(
                    Files.newOutputStream(target.resolve(uuid + ".zip"))) : null;
            try {
                for (int i = 0; i < files.size(); i++) {
                    Path file = files.get(i);
                    String name = origin.relativize(file).toString();
                    if (zip != null) {
                        zip.putNextEntry(new ZipEntry(name));
                        Files.copy(file, zip);
                        zip.closeEntry();
                    } else {
                        Path copy = target.resolve(name);
                        Files.createDirectories(copy.getParent());
                        Files.copy(file, copy, StandardCopyOption.REPLACE_EXISTING);
                    }
                    if (callback != null) {
                        callback.onExportProgress((i + 1) * 100 / files.size());
                    }
                }
            } finally {
                if (zip != null) {
                    zip.close();
                }
            }
            if (files.isEmpty() && callback != null) {
                callback.onExportProgress(100);
            }
            return SUCCESS;
        } catch (IOException e) {
            return ERROR;
        }
    }
}
