/*
 * Shows one tour on a page. The factory stores the tour in the fragment's arguments, onCreate
 * reads it back, and onCreateView fills four text views with its name, audio length, duration and
 * description.
 */
package com.melravio.melravio.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melravio.melravio.data.Tour_G;
import com.melravio.tajmahal.R;

public class TourFragment extends Fragment {
Tour_G tourGlobal;
    /**
     * Create the fragment through this method: one built with the plain constructor has no
     * arguments, and onCreate then fails with a NullPointerException.
     */
    public static TourFragment getInstace(Tour_G tour_g){
        TourFragment f=new TourFragment();
        Bundle bundle=new Bundle();
        bundle.putSerializable("tour", tour_g);
        f.setArguments(bundle);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reading from the arguments rather than a saved field lets the tour come back when the
        // system recreates the fragment.
        tourGlobal=(Tour_G) getArguments().getSerializable("tour");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v=inflater.inflate(R.layout.fragment_tour_pager,container,false);
        TextView tv_tour_name=(TextView) v.findViewById(R.id.tv_tour_name);
        TextView tv_audio_length=(TextView) v.findViewById(R.id.tv_audio_length);
        TextView tv_tour_duration=(TextView) v.findViewById(R.id.tv_tour_duration);
        TextView tv_tour_description=(TextView) v.findViewById(R.id.tv_tour_description);
        tv_tour_name.setText(tourGlobal.getName());
        tv_audio_length.setText(tourGlobal.getAudio_duration());
        tv_tour_description.setText(tourGlobal.getDescription());
        tv_tour_duration.setText(tourGlobal.getTour_duration());
        return v;
    }
}
