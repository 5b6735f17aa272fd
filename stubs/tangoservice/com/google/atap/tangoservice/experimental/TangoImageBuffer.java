/*
 * Stand-in for the Tango device service's camera image class, which ships with the device and
 * can't be had here. The library only hands it on to native code, so it has no members.
 */
package com.google.atap.tangoservice.experimental;

public class TangoImageBuffer {
}
