package com.melravio.melravio;

import android.widget.ZoomButtonsController;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowZoomButtonsController;

/**
 * The host's zoom buttons: Robolectric builds a ZoomButtonsController without its window and
 * buttons, so the map's calls that enable or show them (osmdroid's MapView on every zoom and tile
 * source change) do nothing here instead of failing on the missing views. Named in
 * robolectric.properties, so every run has it.
 */
@Implements(ZoomButtonsController.class)
public class HostZoomButtonsController extends ShadowZoomButtonsController {

    @Implementation
    protected void setZoomInEnabled(boolean enabled) {
    }

    @Implementation
    protected void setZoomOutEnabled(boolean enabled) {
    }

    @Implementation
    protected void setVisible(boolean visible) {
    }
}
