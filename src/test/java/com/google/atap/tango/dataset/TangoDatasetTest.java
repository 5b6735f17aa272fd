/*
 * Tests dataset listing, deletion, detail reading, notes, export and parcelling on a temporary
 * base directory under Robolectric. Before each test, setUp creates one dataset folder holding
 * recording_mode and timestamp files, and a TangoDataset for it. The tests then call
 * TangoDatasetAPI and TangoDataset and check both what they return and the files on disk. Missing
 * datasets, missing bases and null arguments are all expected to surface as
 * TangoDatasetNotFoundException.
 */
package com.google.atap.tango.dataset;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.os.Parcel;

import com.google.atap.tango.dataset.exceptions.TangoDatasetNotFoundException;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TangoDatasetTest {

    /**
     * Name of the dataset folder that setUp creates, and the UUID passed to TangoDataset for it.
     */
    static final String UUID = "0a1b2c3d-4e5f-6a7b-8c9d-0e1f2a3b4c5d";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private String mBase;
    private TangoDataset mDataset;

    /** Makes a dataset in the stand-in's folder layout. */
    static File makeDataset(File base, String uuid) throws Exception {
        File dataset = new File(base, uuid);
        dataset.mkdirs();
        // The value 1 here is what readsDetailsAndSetsNotes expects to read back as
        // SCENE_RECONSTRUCTION.
        Files.write(new File(dataset, "recording_mode").toPath(), "1\n".getBytes());
        // The test expects getTimestamp to turn this stored value into 1480000000, so the six
        // trailing digits are dropped.
        Files.write(new File(dataset, "timestamp").toPath(), "1480000000123456".getBytes());
        return dataset;
    }

    @Before
    public void setUp() throws Exception {
        // TemporaryFolder gives each test a fresh root, so deletions and notes from one test never
        // reach another.
        mBase = folder.getRoot().getPath();
        makeDataset(folder.getRoot(), UUID);
        mDataset = new TangoDataset(mBase, UUID);
    }

    /**
     * Passes only if the call throws TangoDatasetNotFoundException; a normal return reaches
     * fail(), and any other exception propagates.
     */
    private static void assertNotFound(Runnable call) {
        try {
            call.run();
            fail();
        } catch (TangoDatasetNotFoundException expected) {
        }
    }

    @Test
    public void listsDatasetsOfBaseDirectory() {
        // An empty folder counts as a dataset, and the list is expected in this order: the setUp
        // dataset first, then "second".
        new File(mBase, "second").mkdir();
        List<TangoDataset> datasets = TangoDatasetAPI.getDatasetsList(mBase);
        assertEquals(2, datasets.size());
        assertEquals(mDataset, datasets.get(0));
        assertEquals("second", datasets.get(1).getUUID());
        assertNotFound(() -> TangoDatasetAPI.getDatasetsList(null));
        assertNotFound(() -> TangoDatasetAPI.getDatasetsList(mBase + "/missing"));
        // The no-argument overload is also expected to throw not-found when run in this test
        // environment.
        assertNotFound(() -> TangoDatasetAPI.getDatasetsList());
    }

    @Test
    public void deletesDataset() {
        TangoDatasetAPI.deleteDataset(mDataset);
        assertFalse(new File(mBase, UUID).exists());
        // Deleting a dataset whose folder is already gone throws rather than doing nothing.
        assertNotFound(() -> TangoDatasetAPI.deleteDataset(mDataset));
        assertNotFound(() -> TangoDatasetAPI.deleteDataset(null));
    }

    @Test
    public void readsDetailsAndSetsNotes() {
        assertEquals(new File(mBase, UUID).getAbsolutePath(), mDataset.getDatasetPath());
        assertEquals(TangoDataset.RecordingMode.SCENE_RECONSTRUCTION, mDataset.getRecordingMode());
        assertEquals(1480000000L, mDataset.getTimestamp());
        assertNull(mDataset.getNotes());
        mDataset.setNotes("kitchen");
        assertEquals("kitchen", mDataset.getNotes());
        // A new TangoDataset for the same folder sees the notes, so setNotes must store them on
        // disk and not only in the object.
        assertEquals("kitchen", new TangoDataset(mBase, UUID).getNotes());
    }

    @Test
    public void unknownDatasetIsNotFound() {
        // Every accessor, setNotes and export must throw not-found for a folder that does not
        // exist.
        TangoDataset unknown = new TangoDataset(mBase, "unknown");
        assertNotFound(unknown::getDatasetPath);
        assertNotFound(unknown::getRecordingMode);
        assertNotFound(unknown::getTimestamp);
        assertNotFound(unknown::getNotes);
        assertNotFound(() -> unknown.setNotes("notes"));
        assertNotFound(() -> unknown.export(TangoDataset.ExportFormat.COMPRESSED, null));
    }

    @Test
    public void exportsUncompressedAndCompressed() throws Exception {
        // Exports go to TANGO_DEFAULT_EXPORT_DIRECTORY/UUID for both formats. The uncompressed
        // export copies files byte for byte, and its last progress value is 100.
        File target = new File(TangoDataset.TANGO_DEFAULT_EXPORT_DIRECTORY, UUID);
        List<Integer> progress = new ArrayList<>();
        mDataset.export(TangoDataset.ExportFormat.UNCOMPRESSED, progress::add);
        assertEquals("1480000000123456",
                new String(Files.readAllBytes(new File(target, "timestamp").toPath())));
        assertTrue(new File(target, "recording_mode").exists());
        assertEquals(100, (int) progress.get(progress.size() - 1));

        progress.clear();
        mDataset.export(TangoDataset.ExportFormat.COMPRESSED, progress::add);
        // The compressed export writes UUID.zip into that same directory, with one entry per
        // dataset file, which is 2 here.
        try (ZipFile zip = new ZipFile(new File(target, UUID + ".zip"))) {
            assertEquals(2, zip.size());
            assertTrue(zip.getEntry("recording_mode") != null);
        }
        assertEquals(100, (int) progress.get(progress.size() - 1));
    }

    @Test
    public void parcelledDatasetKeepsCachedDetails() {
        // Reading each detail once before parcelling puts it in the object, so the parcel carries
        // values that can still be read after the folder is deleted.
        mDataset.setNotes("hall");
        String path = mDataset.getDatasetPath();
        mDataset.getNotes();
        mDataset.getTimestamp();
        mDataset.getRecordingMode();

        Parcel parcel = Parcel.obtain();
        mDataset.writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        TangoDataset copy = TangoDataset.CREATOR.createFromParcel(parcel);
        parcel.recycle();

        // With the folder gone, only cached details can be read.
        TangoDatasetAPI.deleteDataset(mDataset);
        // Equality and every getter of the copy must work without the folder, so they rest only on
        // the parcelled state.
        assertEquals(mDataset, copy);
        assertEquals(path, copy.getDatasetPath());
        assertEquals("hall", copy.getNotes());
        assertEquals(1480000000L, copy.getTimestamp());
        assertEquals(TangoDataset.RecordingMode.SCENE_RECONSTRUCTION, copy.getRecordingMode());
    }
}
