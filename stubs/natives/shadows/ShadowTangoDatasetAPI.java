/*
 * Stand-in for the device's native library tango_java_dataset_api: a Robolectric shadow of the
 * native methods of TangoDatasetAPI, on the folder layout that ShadowTangoDataset states.
 */
package shadows;

import com.google.atap.tango.dataset.TangoDatasetAPI;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Comparator;
import java.util.stream.Stream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(value = TangoDatasetAPI.class, isInAndroidSdk = false)
public class ShadowTangoDatasetAPI {

    /**
     * Gives the names of the dataset folders of the base directory, ';'-separated.
     */
    @Implementation
    protected static int nativeGetDatasetsList(String baseDirectory, String[] datasetsChain) {
        File[] folders = new File(baseDirectory).listFiles(File::isDirectory);
        if (folders == null) {
            return ShadowTangoDataset.NOT_FOUND;
        }
        Arrays.sort(folders);
        StringBuilder chain = new StringBuilder();
        for (File folder : folders) {
            chain.append(folder.getName()).append(';');
        }
        datasetsChain[0] = chain.toString();
        return ShadowTangoDataset.SUCCESS;
    }

    @Implementation
    protected static int nativeDeleteDataset(String tangoBaseDirectory, String uuid) {
        File folder = ShadowTangoDataset.datasetFolder(tangoBaseDirectory, uuid);
        if (folder == null) {
            return ShadowTangoDataset.NOT_FOUND;
        }
        try (Stream<Path> walk = Files.walk(folder.toPath())) {
            for (Path path : (Iterable<Path>) walk.sorted(Comparator.reverseOrder())::iterator) {
                Files.delete(path);
            }
            return ShadowTangoDataset.SUCCESS;
        } catch (IOException e) {
            return ShadowTangoDataset.ERROR;
        }
    }
}
