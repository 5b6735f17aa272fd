package com.google.atap.tango.dataset.exceptions;

/**
 * Thrown when a dataset operation fails.
 */
public class TangoDatasetException extends RuntimeException {
}
