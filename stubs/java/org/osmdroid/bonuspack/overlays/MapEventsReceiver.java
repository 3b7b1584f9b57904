/*
 * Stand-in for osmbonuspack (not served here): org.osmdroid.bonuspack.overlays.MapEventsReceiver.
 * Receives the geographic point of a single tap or a long press on the map.
 */
package org.osmdroid.bonuspack.overlays;

import org.osmdroid.util.GeoPoint;

public interface MapEventsReceiver {

    /** Returns true when the tap was handled. */
    boolean singleTapConfirmedHelper(GeoPoint p);

    /** Returns true when the long press was handled. */
    boolean longPressHelper(GeoPoint p);
}
