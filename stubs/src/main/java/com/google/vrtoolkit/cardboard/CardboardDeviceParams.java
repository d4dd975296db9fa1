/*
 * Stand-in for the VR SDK's description of a viewer, which no registry serves. The activity only
 * passes it on.
 */
package com.google.vrtoolkit.cardboard;

public class CardboardDeviceParams {
}
