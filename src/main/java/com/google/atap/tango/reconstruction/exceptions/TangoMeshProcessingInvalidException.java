package com.google.atap.tango.reconstruction.exceptions;

/**
 * Thrown when a 3D reconstruction operation is given invalid input.
 */
public class TangoMeshProcessingInvalidException extends TangoMeshProcessingException {
}
