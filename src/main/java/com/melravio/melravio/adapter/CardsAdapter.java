/*
 * Binds one card row for each entry in a site's card list. Each row has a title, an optional short
 * description, an optional image and an audio button whose label shows whether the audio file is
 * on disk, the tour still needs buying, or it still needs a download. The audio click handler
 * picks its action by comparing the shown label with string resources, so the label set during
 * binding is the only state the click sees. Read and listen taps open a reader or player activity
 * with the whole card and site lists, the tapped position and flags copied from the current
 * SitesActivity intent.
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
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melravio.melravio.app.MyApp;
import com.melravio.melravio.data.Cards;
import com.melravio.melravio.data.Site;
import com.melravio.melravio.provider.Preferences;
import com.melravio.melravio.ui.ListenActivity;
import com.melravio.melravio.ui.ReadCardActivity;
import com.melravio.melravio.ui.SitesActivity;
import com.melravio.melravio.ui.ToursActivity;
import com.melravio.tajmahal.R;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;

public class CardsAdapter extends RecyclerView.Adapter<CardsAdapter.ViewHolder> {
    private Context context;
    /**
     * Copied from MyApp.current_tour_id once, in the constructor. Purchase, download and tour-link
     * checks therefore use the tour that was current when the adapter was built, even if the
     * global value changes later.
     */
    private int tour_id;
    private ArrayList<Cards> cardsList;
    /**
     * Not read here; passed unchanged as the "cardsOrder" extra to the read and listen activities.
     */
    private String cardsOrder;
    /**
     * Index of the site these cards belong to; forwarded as "selectedSitePosition" so the opened
     * activity can find the site in siteList.
     */
    private int selectedSitePosition;
    private ArrayList<Site> siteList;

    private Preferences preferences;
    /**
     * Holds the views of one listrow_sites_card row, so the id lookups happen once per inflated
     * row rather than on every bind.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder   {
        public final View mView;
        TextView readTextView, audioTextView, cardShortDescriptionTextView;
        ImageView image;
        public final TextView mTextView;
        LinearLayout imageLayout;
        LinearLayout card;
        CardView siteCardView;

        public String mBoundString;

        public ViewHolder(View view) {
            super(view);
            mView = view;
            card = (LinearLayout) view.findViewById(R.id.card);
            siteCardView = (CardView) view.findViewById(R.id.download_card_view);
            imageLayout = (LinearLayout) view.findViewById(R.id.image_layout);
            mTextView = (TextView) view.findViewById(R.id.title);
            cardShortDescriptionTextView = (TextView) view.findViewById(R.id.card_short_description);
            image = (ImageView) view.findViewById(R.id.list_image);
            readTextView = (TextView) view.findViewById(R.id.read_textview);
            audioTextView = (TextView) view.findViewById(R.id.listen_textView3);

        }
    }


    public CardsAdapter(Context context, String cardsOrder, ArrayList<Cards> cardsList, int selectedPosition, ArrayList<Site> siteList) {
        this.context=context;
        this.cardsList=cardsList;
        this.selectedSitePosition = selectedPosition;
        this.siteList= siteList;
        tour_id=MyApp.current_tour_id;
        this.cardsOrder=cardsOrder;
        preferences = new Preferences(context);
    }

    @Override
    public CardsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                      int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.listrow_sites_card, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder,
                                 final int position) {

        // The card background is white for the "light" theme and black for any other value. The
        // theme is read on every bind, so a theme change shows on rows as they are rebound.
        if (new Preferences(MyApp.get_cur_cntxt()).getSelectedTheme().equals("light"))
            holder.siteCardView.setCardBackgroundColor(MyApp.get_cur_cntxt().getResources().getColor(android.R.color.white));
        else
            holder.siteCardView.setCardBackgroundColor(MyApp.get_cur_cntxt().getResources().getColor(android.R.color.black));

        // Appending "" means a null title shows as the text "null" instead of throwing.
        holder.mTextView.setText(cardsList.get(position).getCardTitle() + "");
        // Hidden for null or empty text and made visible again otherwise, because a recycled row
        // may have hidden this view for an earlier card.
        if (cardsList.get(position).getCardShortDescription() != null && cardsList.get(position).getCardShortDescription().length() > 0) {
            holder.cardShortDescriptionTextView.setVisibility(View.VISIBLE);
            holder.cardShortDescriptionTextView.setText(cardsList.get(position).getCardShortDescription() + "");

        } else {
            holder.cardShortDescriptionTextView.setVisibility(View.GONE);
        }

//Audio
        String audio_fie_name = cardsList.get(position).getCardAudioFile();
        // The path is the app's external files dir, then the monument audio dir, then the card's
        // audio name plus ".mp3". A null name becomes "null.mp3".
        String filePath = MyApp.get_cur_cntxt().getExternalFilesDir(null)
                + MyApp.get_monument_audio_dirPath()
                + cardsList.get(position).getCardAudioFile() + ".mp3";
        // Cutting at the first ".mp3" and adding it back removes a doubled extension. For the name
        // "intro.mp3", the path ends ".../intro.mp3.mp3", the split keeps ".../intro", and the
        // result is ".../intro.mp3". A name without the extension comes through unchanged.
        String[] strs = filePath.split("\\.mp3");
        filePath = strs[0] + ".mp3";
        boolean fileexists = false;
        if (new File(filePath).exists()) {
            fileexists = true;
        } else {
            fileexists = false;
        }


        // Reset to visible first, because a recycled row may have been hidden for a previous card.
        holder.audioTextView.setVisibility(View.VISIBLE);
        // Labels are chosen in this order. A file on disk gives "listen". A missing name, or one
        // containing "null", hides the button. An unbought tour offers purchase. A bought tour
        // that is not downloaded offers download. A bought and downloaded tour whose file is still
        // missing hides the button.
        if (fileexists) {
            holder.audioTextView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.play_card, 0, 0);
            holder.audioTextView.setText(context.getString(R.string.listen));
        } else {
            if (audio_fie_name == null || audio_fie_name.length() == 0 || audio_fie_name.contains("null") ) {
                holder.audioTextView.setVisibility(View.GONE);
            } else if (!preferences.isTourPurchased(MyApp.get_cur_selected_monument().getId(), tour_id)) {
                holder.audioTextView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.buy_audio, 0, 0);
                holder.audioTextView.setText(context.getString(R.string.purchse_audio));
            } else if (!preferences.isTourDownloaded(MyApp.get_cur_selected_monument().getId(), tour_id)) {
                holder.audioTextView.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.download, 0, 0);
                holder.audioTextView.setText(context.getString(R.string.d_l_audio));
            } else {
                holder.audioTextView.setVisibility(View.GONE);
            }
        }

        // A new listener is set on every bind, and it reads the label at click time. Changing the
        // texts set above, or the string resources, changes which action runs; a label matching
        // none of the three strings does nothing.
        holder.audioTextView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                TextView tv = (TextView)v;
                    if (tv.getText().equals(context.getString(R.string.listen))) {
                        // This is the position given at bind time, not the adapter position at the
                        // moment of the click.
                        int currentPosition = position;
                        Intent listenCardIntent = new Intent();

                        listenCardIntent.setClass(context, ListenActivity.class);
                        listenCardIntent.putExtra("selectedCardPosition", currentPosition);
                        // These extras are copied from the intent of the current context, which is
                        // cast to SitesActivity. The tap therefore works only while that activity
                        // is current, and its intent must carry extras for getExtras() to return a
                        // bundle.
                        listenCardIntent.putExtra("from_map", ((SitesActivity) MyApp.get_cur_cntxt()).getIntent().getBooleanExtra("from_map", false));
                        listenCardIntent.putExtra("show_map", ((SitesActivity) MyApp.get_cur_cntxt()).getIntent().getBooleanExtra("show_map", true));
                        listenCardIntent.putExtra("selectedTourPosition", ((SitesActivity) MyApp.get_cur_cntxt()).getIntent().getExtras().getInt("selectedTourPosition"));
                        listenCardIntent.putExtra("selectedSitePosition", selectedSitePosition);
                        listenCardIntent.putExtra("cardsOrder", cardsOrder);
                        // The same list object the adapter shows goes into the intent, along with
                        // siteList and selectedSitePosition, so the player can move between cards
                        // and sites.
                        ArrayList<Cards> selectedSiteCards = cardsList;
                        listenCardIntent.putExtra("cards", selectedSiteCards);
                        listenCardIntent.putExtra("sites", siteList);
                        context.startActivity(listenCardIntent);
                        ((Activity) MyApp.get_cur_cntxt()).overridePendingTransition(R.anim.slide_in, R.anim.slide_out);
                    }
                    else if (tv.getText().equals(context.getString(R.string.purchse_audio))) {
                        // Opens the tours screen for tour_id. FLAG_ACTIVITY_CLEAR_TOP brings an
                        // existing ToursActivity in the task to the top and finishes the
                        // activities above it.
                        context.startActivity(new Intent(MyApp.get_cur_cntxt(), ToursActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("linked_tour_id", tour_id));
                    } else if (tv.getText().equals(context.getString(R.string.d_l_audio))) {
                        // The download runs through the app singleton. This row's label does not
                        // change until the row is bound again.
                        MyApp.getInstance().initiateDownloadTour();

                    }


            }
        });

        // The image and its container are shown only for a non-empty image name. Otherwise both
        // are hidden, so a recycled row drops the previous card's picture.
        if (!(cardsList.get(position).getCardImage() == null) && cardsList.get(position).getCardImage().length() > 0) {
            holder.image.setVisibility(View.VISIBLE);
            holder.imageLayout.setVisibility(View.VISIBLE);
            // Picasso loads the file from the monument image dir under the external files dir,
            // scales it to the view with a center crop, and shows the transparent placeholder
            // until the file is decoded.
            Picasso.with(MyApp.get_cur_cntxt())
                    .load(new File(MyApp.get_cur_cntxt().getExternalFilesDir(null)+MyApp.get_monument_image_dirPath()
                            + cardsList.get(position).getCardImage()))
                    .fit().centerCrop()
                    .placeholder(R.drawable.img_trans)
                    .into(holder.image);

            // The linked tour id is stored as the view tag, and the listener reads it back from
            // the clicked view. It must be a decimal integer string, because the click parses it
            // with Integer.parseInt.
            final String linked_tour_id = cardsList.get(position).getCard_linked_tour_id();
            holder.image.setTag(linked_tour_id);

            if (linked_tour_id != null && linked_tour_id.length() > 0) {
                holder.image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        context.startActivity(new Intent(MyApp.get_cur_cntxt(), ToursActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP).putExtra("linked_tour_id", Integer.parseInt((String) (v.getTag()))));

                    }
                });
            } else {
                // a recycled row drops the listener of the linked card it showed before
                holder.image.setOnClickListener(null);
            }
        } else {
            holder.image.setVisibility(View.GONE);
            holder.imageLayout.setVisibility(View.GONE);
        }

        // Always attached. It opens ReadCardActivity with the same extras as the listen action;
        // the different order of putExtra calls does not matter to the intent.
        holder.readTextView.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {

                int currentPosition = position;
                Intent readCardIntent = new Intent();

                readCardIntent.setClass(context, ReadCardActivity.class);
                readCardIntent.putExtra("selectedCardPosition", currentPosition);
                readCardIntent.putExtra("selectedTourPosition", ((SitesActivity) MyApp.get_cur_cntxt()).getIntent().getExtras().getInt("selectedTourPosition"));
                readCardIntent.putExtra("from_map", ((SitesActivity) MyApp.get_cur_cntxt()).getIntent().getBooleanExtra("from_map", false));
                readCardIntent.putExtra("show_map", ((SitesActivity) MyApp.get_cur_cntxt()).getIntent().getBooleanExtra("show_map", true));
                readCardIntent.putExtra("selectedSitePosition", selectedSitePosition);
                readCardIntent.putExtra("cardsOrder", cardsOrder);
                ArrayList<Cards> selectedSiteCards = cardsList;
                readCardIntent.putExtra("cards", selectedSiteCards);
                readCardIntent.putExtra("sites", siteList);
                context.startActivity(readCardIntent);
                ((Activity) MyApp.get_cur_cntxt()).overridePendingTransition(R.anim.slide_in, R.anim.slide_out);

            }
        });

    }
    @Override
    public int getItemCount() {
        // One row per card, with no header or footer rows.
        return cardsList.size();
    }
}
