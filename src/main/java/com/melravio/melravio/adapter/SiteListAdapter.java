/*
 * Lists the sites of a tour. Each row has a site image and a name, numbered unless the site is the
 * tour's introduction or wrap-up. Tapping a row logs a Flurry event, with the site id added to the
 * app's location data, then opens SitesActivity with the full site list and the tapped position.
 * Images come from files under the monument image directory and are loaded with Picasso.
 */
package com.melravio.melravio.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.melravio.melravio.app.MyApp;
import com.melravio.melravio.data.Site;
import com.melravio.melravio.data.Tour_M;
import com.melravio.melravio.ui.SitesActivity;
import com.melravio.tajmahal.R;
import com.flurry.android.FlurryAgent;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;

public class SiteListAdapter extends RecyclerView.Adapter<SiteListAdapter.ViewHolder> {
    Context context;
    ArrayList<Site> sitesList;
    /**
     * Used only to find the introduction and wrap-up site ids, whose rows get no number.
     */
    Tour_M myTour_M ;
    public SiteListAdapter(Context context, ArrayList<Site> siteslist, Tour_M tour_M) {
        this.context=context;
        sitesList =siteslist;
        this.myTour_M = tour_M;
    }
    public static class ViewHolder extends RecyclerView.ViewHolder {
        ImageView ivSite;
        TextView siteNameTextView;
        CardView tourCardView;
        public ViewHolder(View view) {
            super(view);
            ivSite = (ImageView) view.findViewById(R.id.iv_site);
            siteNameTextView = (TextView) view.findViewById(R.id.site_name_textView1);
            tourCardView = (CardView) view.findViewById(R.id.tour_card_view);

        }
    }
    @Override
    public SiteListAdapter.ViewHolder onCreateViewHolder (ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listrow_tours, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }
    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        // Ids are compared ignoring case. getSiteId must not return null, since equalsIgnoreCase
        // is called on its result.
        if (sitesList.get(position).getSiteId().equalsIgnoreCase(myTour_M.getIntroduction_SiteId())
            || sitesList.get(position).getSiteId().equalsIgnoreCase(myTour_M.getWrappingUp_SiteId())
                ) {
            holder.siteNameTextView.setText(sitesList.get(position).getSiteName() + "");
        }else {
            // Other sites get their order in front of the name: order 3 with name "Main Gate"
            // shows as "3. Main Gate".
            holder.siteNameTextView.setText(sitesList.get(position).getSiteOrder() + ". " +sitesList.get(position).getSiteName() + "");
        }


        // The file path joins the external files dir, the monument image dir and the site's image
        // name. The placeholder shows until the image loads, or stays if loading fails.
        Picasso.with(MyApp.get_cur_cntxt())
                .load(new File(MyApp.get_cur_cntxt().getExternalFilesDir(null)
                        + MyApp.get_monument_image_dirPath()
                        + sitesList.get(position).getSiteImage()))
                .fit().centerCrop()
                .placeholder(R.drawable.img_trans)
                .into(holder.ivSite);

        holder.tourCardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                HashMap<String, String> flurryLocationData = null;
                // The site id goes into the map returned by getLocationData, under a key taken
                // from string resources, and the event is then logged with that map.
                flurryLocationData = MyApp.getInstance().getLocationData();
                flurryLocationData.put(MyApp.get_cur_cntxt().getString(R.string.site_id), sitesList.get(position).getSiteId());
                FlurryAgent.logEvent(MyApp.get_cur_cntxt().getString(R.string.list_View_Site_Selected), flurryLocationData);
                int currentPosition = position;
                Intent sitesIntent = new Intent();
                sitesIntent.setClass(MyApp.get_cur_cntxt(), SitesActivity.class);
                // The whole list is sent together with the tapped position, so SitesActivity can
                // open on that site and move to the others.
                sitesIntent.putExtra("sites", sitesList);


                sitesIntent.putExtra("isNotIntroSite", true);
                sitesIntent.putExtra("selectedSitePosition", currentPosition);
                // Started from, and animated on, the current app context rather than the stored
                // one. The cast requires that context to be an Activity.
                MyApp.get_cur_cntxt().startActivity(sitesIntent);
                ((Activity) MyApp.get_cur_cntxt()).overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
            }
        });

    }

    @Override
    public int getItemCount() {
        // One row per site.
        return sitesList.size();
    }

}
