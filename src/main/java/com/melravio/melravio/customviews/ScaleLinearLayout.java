/*
 * A LinearLayout whose constructors and onDraw hand straight to the superclass; setScaleBoth calls
 * invalidate, which asks the framework to redraw the view on a later frame.
 */
package com.melravio.melravio.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScaleLinearLayout extends LinearLayout {

    public ScaleLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public ScaleLinearLayout(Context context) {
        super(context);
    }

    public void setScaleBoth(float scale) {

        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
    }

}
