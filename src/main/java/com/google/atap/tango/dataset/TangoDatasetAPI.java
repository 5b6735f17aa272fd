package com.google.atap.tango.dataset;

import android.text.TextUtils;

import com.google.atap.tango.dataset.exceptions.TangoDatasetException;
import com.google.atap.tango.dataset.exceptions.TangoDatasetNotFoundException;

import java.util.ArrayList;
import java.util.List;

/**
 * Class with convenience methods to manipulate and manage datasets.
 */
public class TangoDatasetAPI {
	// Static library loading.
	static {
		System.loadLibrary("tango_java_dataset_api");
	}
	
	
	private static final String TANGO_CORE_BASE_DIRECTORY = "/data/data/com.google.tango/files/datasets/";
	
	
	/*
	 * Public methods.
	 */
	/**
	 * Fetches a list of all datasets in the default Tango base directory. {@code getDatasetsList()}
	 * does not validate if the returned datasets are valid or not. 
	 * 
	 * @return List of TangoDataset in default Tango base directory.
	 * 
	 * @throws TangoDatasetException In case of errors.
	 */
	public static List<TangoDataset> getDatasetsList() throws TangoDatasetException {
		return getDatasetsList(TANGO_CORE_BASE_DIRECTORY);
	}
	
	/**
	 * Fetches a list of all datasets in the given base directory. {@code getDatasetsList()}
	 * does not validate if the returned datasets are valid or not. 
	 * 
	 * @param baseDirectory Tango dataset's base directory.
	 * 
	 * @return List of TangoDataset in the given base directory.
	 * 
	 * @throws TangoDatasetException In case of program errors. 
	 */
	public static List<TangoDataset> getDatasetsList(String baseDirectory) throws TangoDatasetException {
		// A null base directory is reported as not found and never reaches native code.
		if (baseDirectory == null) {
			throw new TangoDatasetNotFoundException();
		}
		
		List<TangoDataset> result = new ArrayList<TangoDataset>();
		String[] nativeResult = new String[1];
		
		TangoDatasetAPI.throwExceptionIfNeeded(nativeGetDatasetsList(baseDirectory, nativeResult));
		String uuids = nativeResult[0];
		
		// A null or empty native string yields an empty list.
		if (!TextUtils.isEmpty(uuids)) {
			// Each dataset is separated by semi-colon.
			String[] datasets = uuids.split(";");
			// split drops trailing empty pieces, so "a;b;" gives two datasets. Interior ones are
			// kept, so "a;;b" gives three, one with an empty UUID.
			for (String dataset : datasets) {
				result.add(new TangoDataset(baseDirectory, dataset));
			}
		}
		
		return result;
	}
	
	/**
	 * Deletes a dataset.
	 * 
	 * @param dataset Dataset to be deleted. 
	 * 
	 * @throws TangoDatasetException In case of errors.
	 */
	public static void deleteDataset(TangoDataset dataset) throws TangoDatasetException {
		if (dataset == null) {
			throw new TangoDatasetNotFoundException();
		}
		// Only the base directory and UUID are passed. Values cached on the dataset object are
		// left as they are.
		TangoDatasetAPI.throwExceptionIfNeeded(nativeDeleteDataset(dataset.getBaseDirectory(), dataset.getUUID()));
	}
	
	/**
	 * @param result Result code from an operation. 0 or greater values means no errors.
	 * 
	 * @throws TangoDatasetException In case of errors from the Tango API.
	 */
	static void throwExceptionIfNeeded(int result) throws TangoDatasetException {
		// Zero and positive codes mean success. -1 maps to the not-found exception, and any other
		// negative code maps to the generic one.
		if (result < 0) {
			switch(result) {
			case -1: throw new TangoDatasetNotFoundException();
			default: throw new TangoDatasetException();
			}
		}
	}
	
	/*
	 * Native method definitions.
	 */
	private static native int nativeGetDatasetsList(String baseDirectory, String[] datasetsChain);
	private static native int nativeDeleteDataset(String tangoBaseDirectory, String uuid);
}
