/*
 * A tour page for a pager: newInstance packs a position, scale, blur flag, rotation degree and
 * Tour_M into the fragment's arguments, and onCreateView reads them back by the same keys to show
 * the tour's short name and to scale, fade and rotate the page root.
 */
package com.melravio.melravio.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melravio.melravio.customviews.ScaleLinearLayout;
import com.melravio.melravio.data.Tour_M;
import com.melravio.tajmahal.R;
import com.nineoldandroids.view.ViewHelper;

public class MyFragment extends Fragment {

    public static Fragment newInstance(Context context, int pos, float scale, boolean IsBlured, float degree,Tour_M tour) {
        Bundle b = new Bundle();
        b.putInt("pos", pos);
        b.putFloat("scale", scale);
        b.putBoolean("IsBlured", IsBlured);
        b.putFloat("degree", degree);
        b.putSerializable("tour",tour);

        // Fragment.instantiate attaches the bundle as arguments, so the keys here must match those
        // read in onCreateView.
        return Fragment.instantiate(context, MyFragment.class.getName(), b);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Returns no view when there is no container to attach to.
        if (container == null) return null;

        LinearLayout l = (LinearLayout) inflater.inflate(R.layout.pageritem_tours, container, false);
        Tour_M tour = (Tour_M)getArguments().getSerializable("tour");
        TextView tv = (TextView) l.findViewById(R.id.viewID);
        ImageView view = (ImageView) l.findViewById(R.id.content);

        tv.setText(" " + tour.getTour_ShortName());

        ScaleLinearLayout root = (ScaleLinearLayout) l.findViewById(R.id.root);

        float scale = getArguments().getFloat("scale");
        // Scale is applied to the custom root layout.
        root.setScaleBoth(scale);
        boolean IsBlured = getArguments().getBoolean("IsBlured");
        // A blurred page is drawn at 70% opacity and turned about the Y axis by the supplied
        // degree.
        if (IsBlured) {
            ViewHelper.setAlpha(root, 0.7f);

            ViewHelper.setRotationY(root, getArguments().getFloat("degree"));

        }
        return l;
    }
}
