/*
 * Stand-in for osmbonuspack (not served here): org.osmdroid.bonuspack.overlays.Marker, an
 * osmdroid 4.3 overlay showing one icon at a geographic position.
 * The icon is drawn at the projected position, placed by its anchor (fractions of the icon's
 * width and height, default: horizontal centre, bottom edge) and with the marker's alpha. A
 * single tap inside the icon goes to the OnMarkerClickListener. No info window.
 */
package org.osmdroid.bonuspack.overlays;

import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;

import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.Overlay;

public class Marker extends Overlay {

    public interface OnMarkerClickListener {
        /** Returns true when the tap was handled, so no overlay below sees it. */
        boolean onMarkerClick(Marker marker, MapView mapView);
    }

    private GeoPoint mPosition;
    private Drawable mIcon;
    private float mAnchorU = 0.5f;
    private float mAnchorV = 1.0f;
    private float mAlpha = 1.0f;
    private String mTitle;
    private OnMarkerClickListener mOnMarkerClickListener;

    private final Point mPositionPixels = new Point();

    public Marker(MapView mapView) {
        super(mapView.getContext());
    }

    public void setPosition(GeoPoint position) {
        mPosition = position;
    }

    public GeoPoint getPosition() {
        return mPosition;
    }

    /**
     * The drawable is mutated, so the alpha this marker draws with does not reach other
     * drawables loaded from the same resource.
     */
    public void setIcon(Drawable icon) {
        mIcon = icon == null ? null : icon.mutate();
    }

    /**
     * @param anchorU 0 puts the position at the icon's left edge, 1 at its right edge
     * @param anchorV 0 puts the position at the icon's top edge, 1 at its bottom edge
     */
    public void setAnchor(float anchorU, float anchorV) {
        mAnchorU = anchorU;
        mAnchorV = anchorV;
    }

    /** 0 is fully transparent, 1 fully opaque. */
    public void setAlpha(float alpha) {
        mAlpha = Math.max(0f, Math.min(1f, alpha));
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mOnMarkerClickListener = listener;
    }

    @Override
    protected void draw(Canvas canvas, MapView mapView, boolean shadow) {
        if (shadow) {
            return;
        }
        Rect bounds = getIconBounds(mapView);
        if (bounds == null) {
            return;
        }
        mIcon.setBounds(bounds);
        mIcon.setAlpha(Math.round(mAlpha * 255));
        mIcon.draw(canvas);
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent event, MapView mapView) {
        Rect bounds = getIconBounds(mapView);
        if (bounds == null || !bounds.contains((int) event.getX(), (int) event.getY())) {
            return false;
        }
        return mOnMarkerClickListener != null && mOnMarkerClickListener.onMarkerClick(this, mapView);
    }

    /**
     * Where the icon sits on the map view, in the pixel coordinates of the map's projection
     * (those of its touch events), or null while there is no icon or no position.
     */
    private Rect getIconBounds(MapView mapView) {
        if (mIcon == null || mPosition == null) {
            return null;
        }
        mapView.getProjection().toPixels(mPosition, mPositionPixels);
        // A drawable without a size of its own (-1) takes no room.
        int width = Math.max(0, mIcon.getIntrinsicWidth());
        int height = Math.max(0, mIcon.getIntrinsicHeight());
        int left = mPositionPixels.x - Math.round(mAnchorU * width);
        int top = mPositionPixels.y - Math.round(mAnchorV * height);
        return new Rect(left, top, left + width, top + height);
    }
}
