package com.melravio.melravio.customviews;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.widget.LinearLayout;

/**
 * A {@link LinearLayout} that shifts its content on the X axis by a parabolic indent
 * computed from its vertical position.
 */
public class TraslateLinearLayout extends LinearLayout {

    public TraslateLinearLayout(Context context, AttributeSet attr) {
        super(context, attr);

        // ViewGroups skip onDraw by default. Without this line the indent translation below never
        // runs.
        setWillNotDraw(false);
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {

        canvas.save();
        float indent = getIndent(getY());
        canvas.translate(indent, 0);
        super.onDraw(canvas);
    }


    public float getIndent(float yAxis) {
        DisplayMetrics dm = getContext().getResources().getDisplayMetrics();
        // Integer division happens before the float conversion: a width of 1080 gives 360, and
        // 1000 gives 333, not 333.33.
        float x_vertex = dm.widthPixels / 3;//max indent
        float y_vertex = dm.widthPixels / 3;
        float y_intercept = 0.0f;
        // With both vertex values at 360, a = -360/129600 = -1/360. The indent is 0 at y=0, peaks
        // at 360 at y=360, returns to 0 at y=720, and goes negative beyond that.
        double a = (y_intercept - x_vertex) / Math.pow((y_intercept - y_vertex), 2);
        float ret = (float) (a * Math.pow(yAxis - y_vertex, 2.0) + x_vertex);
        return ret;
    }
}
