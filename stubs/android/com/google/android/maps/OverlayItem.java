/*
 * Stand-in for the old Google Maps v1 add-on, which no registry serves; the app only declares a
 * field of this type. See README.
 */
package com.google.android.maps;

public class OverlayItem {
}
