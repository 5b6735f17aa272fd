package com.google.atap.tango.mesh;

import java.nio.ByteBuffer;

/**
 * Texture of a Tango mesh: an RGB image, three bytes per pixel.
 */
public class TangoTexture {
  // Width in pixels.
  public int width;
  // Height in pixels.
  public int height;
  // RGB image data, width * height * 3 bytes.
  public ByteBuffer data;
}
