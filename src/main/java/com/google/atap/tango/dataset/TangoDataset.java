package com.google.atap.tango.dataset;

import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.atap.tango.dataset.exceptions.TangoDatasetException;

import java.io.File;

/**
 * A TangoDataset represents a dataset recorded with the Tango Datasets device.
 */
public class TangoDataset implements Parcelable {
	// Static library loading,
	static {
		// The library loads at class initialization. If it fails, the error surfaces on first use
		// of the class.
		System.loadLibrary("tango_java_dataset_api");
	}
	
		
	// Some convenient constants.
	private static final String TANGO_CORE_BASE_DIRECTORY = "/data/data/com.google.tango/files/datasets/";
	public static final String TANGO_DEFAULT_EXPORT_DIRECTORY = new File(Environment.getExternalStorageDirectory(), "Tango/datasets/").getAbsolutePath();
	
	
	// Dataset's base directory.
	private final String mBaseDirectory;
	// Dataset's UUID.
	private final String mUuid;
	// Dataset's timestamp. It is not available upon construction.
	private long mTimestamp = -1;
	// Notes.
	private String mNotes;
	// Recording mode.
	private RecordingMode mRecordingMode = RecordingMode.UNKNOWN;
	// Dataset's absolute path.
	private String mDatasetPath;
	
	/**
	 * Creates a representation of a TangoDataset in the default Tango base directory. This constructor
     * does not validate for a correct UUID. If an errored one is supplied via the "uuid" parameter it's
     * fields cannot be read.
	 * 
	 * @param uuid Dataset's UUID.
	 */
	public TangoDataset(String uuid)  {
		// Uses the fixed core datasets directory. The UUID is not checked, so a bad one only fails
		// later, when a getter calls into native code.
		this(TANGO_CORE_BASE_DIRECTORY, uuid);
	}
	
	/**
	 * Creates a representation of a TangoDataset in the given base directory. This constructor
     * does not validate for a valid base directory. If an errored one is supplied via the "baseDirectory"
     * parameter it's fields cannot be read.
	 * 
	 * @param baseDirectory Base directory path.
	 * @param uuid Dataset's UUID.
	 */
	public TangoDataset(String baseDirectory, String uuid) {
		this.mBaseDirectory = baseDirectory;
		this.mUuid = uuid;
		// -1 means "not fetched yet" for getTimestamp. It is also the value written to a parcel
		// before any fetch.
		this.mTimestamp = -1;
	}
	
	/**
	 * Enumerator for export format modes.
	 *
	 */
	public static enum ExportFormat {
		/**
		 * Compressed export mode.
		 */
		COMPRESSED,
		/**
		 * Uncompressed export mode.
		 */
		UNCOMPRESSED,
	}
	
	/**
	 * Dataset's recording modes enumerator.
	 *
	 */
	public static enum RecordingMode {
		UNKNOWN(-1, "Unknown"),
		/**
		 * Recording Mode using only the Motion Tracking Cameras.
		 */
		MOTION_TRACKING(0, "Motion Tracking"),
		/**
		 * Recording Mode using only Scene Reconstruction.
		 */
		SCENE_RECONSTRUCTION(1, "Scene Reconstruction"),
		/**
		 * Recording Mode using only the Motion Tracking and the Fisheye camera.
		 */
		MOTION_TRACKING_AND_FISHEYE(2, "Motion Tracking and Fisheye"),
		/**
		 * Recording Mode using Motion Tracking, Scene Reconstruction and Fisheye.
		 */
		ALL(3, "Motion Tracking, Scene Reconstruction and Fisheye");
		
		/**
		 * This is the native mode code, not Enum.ordinal(). For UNKNOWN it is -1, while ordinal()
		 * is 0.
		 */
		private final int mOrdinal;
		private final String mName;
		
		private RecordingMode(int ordinal, String name) {
			this.mOrdinal = ordinal;
			this.mName = name;
		}
		
		/**
		 * 
		 * @return The ordinal for the mode.
		 */
		public int getOrdinal() {
			return mOrdinal;
		}
		
		/**
		 * 
		 * @return Name for the recording mode.
		 */
		public String getName() {
			return mName;
		}
		
		/**
		 * 
		 * @param ordinal Ordinal.
		 * @return Recording mode corresponding to the ordinal, {@code UNKNOWN} otherwise.
		 */
		public static RecordingMode getByOrdinal(int ordinal) {
			// Linear scan over the modes. Any code that no mode declares, for example 7, falls
			// through to UNKNOWN.
			for (RecordingMode mode : values()) {
				if (mode.getOrdinal() == ordinal) {
					return mode;
				}
			}
			
			return UNKNOWN;
		}
	}
		
	/*
	 * Public methods.
	 */
	/**
	 * Interface used to report progress when exporting a dataset.
	 *
	 */
	public interface Callback {
		/**
		 * This callback will be called when the export progresses.
		 * 
		 * @param progress The progress of the export operation.
		 */
		public void onExportProgress(int progress);
	}
	
	/**
	 * @return The directory containing the dataset.
	 */
	public String getBaseDirectory() {
		return mBaseDirectory;
	}
	
	/**
	 * @return The UUID of the dataset.
	 */
	public String getUUID() {
		return mUuid;
	}
	
	/**
	 * @return The full path of the dataset.
	 * @throws TangoDatasetException In case of errors. 
	 */
	public String getDatasetPath() throws TangoDatasetException {
		if (mDatasetPath == null) {
			String[] result = new String[1];
			// Fetched once and cached. A failing native call throws before the cache is set, so
			// the next call tries again.
			TangoDatasetAPI.throwExceptionIfNeeded(nativeGetDatasetPath(mBaseDirectory, mUuid, result));
			mDatasetPath = result[0];
		}
		
		return mDatasetPath;
	}
	
	/**
	 * @return Recording mode of the dataset.
	 * @throws TangoDatasetException In case of errors.
	 */
	public RecordingMode getRecordingMode() throws TangoDatasetException {
		// UNKNOWN also means "not fetched". A dataset whose native code maps to UNKNOWN is queried
		// again on every call.
		if (mRecordingMode == RecordingMode.UNKNOWN) {
			int[] result = new int[1];
			TangoDatasetAPI.throwExceptionIfNeeded(nativeGetRecordingMode(mBaseDirectory, mUuid, result));
			mRecordingMode = RecordingMode.getByOrdinal(result[0]);
		}
		
		return mRecordingMode;
	}
	
	/**
	 * @return Dataset's timestamp (native value divided by 10^6).
	 * @throws TangoDatasetException In case of errors.
	 */
	public long getTimestamp() throws TangoDatasetException {
		if (mTimestamp == -1) {
			long[] result = new long[1];
			TangoDatasetAPI.throwExceptionIfNeeded(nativeGetTimestamp(mBaseDirectory, mUuid, result));
			
			// Integer division truncates. For example, a native value of 2,500,000 gives 2. A
			// native value that divides to exactly -1 is treated as unfetched and is queried
			// again.
			mTimestamp = result[0] / 1000000;
		}
		
		return mTimestamp;
	}
	
	/**
	 * @return The notes written by user, null if dataset has no notes.
	 * @throws TangoDatasetException In case of errors.
	 */
	public String getNotes() throws TangoDatasetException {
		// null means "not fetched". A dataset with no notes therefore calls into native code every
		// time.
		if (mNotes == null) {
			String[] result = new String[1];
			TangoDatasetAPI.throwExceptionIfNeeded(nativeGetNotes(mBaseDirectory, mUuid, result));
			
			mNotes = result[0];
		}
		
		return mNotes;
	}
	
	/**
	 * Sets the notes on a dataset.
	 * 
	 * @param notes Note to be set.
	 * @throws TangoDatasetException In case of errors.
	 */
	public void setNotes(String notes) throws TangoDatasetException {
		// Invalidates notes, should be queried latter.
		mNotes = null;
		
		// The cache is cleared before this call, so the next getNotes re-reads the notes even if
		// this call throws.
		TangoDatasetAPI.throwExceptionIfNeeded(nativeSetNotes(mBaseDirectory, mUuid, notes));
	}
	
	/**
	 * Two datasets are considered equal if they hold both the same base directory and UUID.
	 * Additionally, two datasets referring to the same directory but having different
	 * absolute paths are considered to be different.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		
		// Comparing with getClass means a subclass instance is never equal to a TangoDataset.
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		
		TangoDataset that = (TangoDataset) o;
		// Both fields are dereferenced here and in hashCode, so instances that are compared or
		// hashed need a non-null base directory and UUID.
		if (!mBaseDirectory.equals(that.mBaseDirectory)) {
			return false;
		}
		
		return mUuid.equals(that.mUuid);
	}
	
	@Override
	public int hashCode() {
		// Must use the same two fields as equals, so that equal datasets hash alike.
		int result = mBaseDirectory.hashCode();
		result = 31 * result + mUuid.hashCode();
		
		return result;
	}
	
	/**
	 * Exports (compressed / uncompressed) the dataset to other 
	 * directory in the Android file system.
	 * 
	 * The exported dataset is stored in a directory with the same name as the dataset
	 * under Tango's default export directory in external storage.
	 * 
	 * @param mode Export mode.
	 * @param callback Progress callback, called when status of export changes.
	 * 
	 * @throws TangoDatasetException In case of errors.
	 */
	public void export(ExportFormat mode, Callback callback) throws TangoDatasetException {
		// This may call into native code and throw before any folder is created. The export folder
		// takes the last element of the dataset path as its name.
		File originFile = new File(getDatasetPath());
		File targetFolder = new File(TANGO_DEFAULT_EXPORT_DIRECTORY, originFile.getName());
		targetFolder.mkdirs();
		
		// A null mode throws NullPointerException here, before any native call.
		switch(mode) {
		case COMPRESSED: TangoDatasetAPI.throwExceptionIfNeeded(nativeExportDataset(mBaseDirectory, mUuid, true, targetFolder.getAbsolutePath(), callback));
			break;
		case UNCOMPRESSED: TangoDatasetAPI.throwExceptionIfNeeded(nativeExportDataset(mBaseDirectory, mUuid, false, targetFolder.getAbsolutePath(), callback));
			break;
		}
	}
	
	/*
	 * Native method definitions.
	 */
	private static native int nativeGetRecordingMode(String baseDirectory, String uuid, int[] result);
	private static native int nativeGetTimestamp(String baseDirectory, String uuid, long[] result);
	private static native int nativeGetNotes(String baseDirectory, String uuid, String[] result);
	private static native int nativeSetNotes(String baseDirectory, String uuid, String notes);
	private static native int nativeGetDatasetPath(String baseDirectory, String uuid, String[] result);
	private static native int nativeExportDataset(String baseDirectory, String uuid, boolean compressed,
			String targetPath, Callback callback);
	
	/**
	 * Parcelable implementation
	 */
	protected TangoDataset(Parcel parcel) {
		// Fields must be read in exactly the order writeToParcel writes them. Cached values carry
		// over, so the receiver skips native queries for fields that were already fetched.
		mBaseDirectory = parcel.readString();
		mUuid = parcel.readString();
		mNotes = parcel.readString();
		mDatasetPath = parcel.readString();
		mTimestamp = parcel.readLong();
		// UNKNOWN is written as -1, and getByOrdinal maps -1 back to UNKNOWN.
		mRecordingMode = RecordingMode.getByOrdinal(parcel.readInt());
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(mBaseDirectory);
		parcel.writeString(mUuid);
		parcel.writeString(mNotes);
		parcel.writeString(mDatasetPath);
		parcel.writeLong(mTimestamp);
		// Writes the native mode code rather than Enum.ordinal(), to match the reading
		// constructor.
		parcel.writeInt(mRecordingMode.getOrdinal());
	}
	
	public static final Creator<TangoDataset> CREATOR = new Creator<TangoDataset>() {
		@Override
		public TangoDataset createFromParcel(Parcel parcel) {
			return new TangoDataset(parcel);
		}

		@Override
		public TangoDataset[] newArray(int length) {
			return new TangoDataset[length];
		}
	};
}
