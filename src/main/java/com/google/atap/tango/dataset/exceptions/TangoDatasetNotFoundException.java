package com.google.atap.tango.dataset.exceptions;

/**
 * Thrown when a dataset, or its base directory, does not exist.
 */
public class TangoDatasetNotFoundException extends TangoDatasetException {
}
