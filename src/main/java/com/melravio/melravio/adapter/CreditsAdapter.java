/*
 * Shows a list of image credits followed by one footer row of fixed HTML holding project credits
 * and suggested reading. getItemCount adds the footer slot and getItemViewType marks the last
 * position as the footer. onCreateViewHolder inflates a different layout for that type, and
 * onBindViewHolder fills whichever holder subclass it receives. An empty list still shows the
 * footer, while a null list shows no rows at all.
 */
package com.melravio.melravio.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.melravio.melravio.app.MyApp;
import com.melravio.melravio.data.Credit;
import com.melravio.melravio.provider.Preferences;
import com.melravio.tajmahal.R;

import java.util.ArrayList;

public class CreditsAdapter extends RecyclerView.Adapter<CreditsAdapter.ViewHolder> {
    Context context;
    ArrayList<Credit> creditsList;

    public CreditsAdapter(Context context, ArrayList<Credit> creditList) {
        this.context=context;
        this.creditsList=creditList;
    }
    /**
     * Type id for the footer. Normal rows use the superclass default type, 0, so the two never
     * collide.
     */
    private final int FOOTER_VIEW = 1;

    /**
     * A single holder class looks up the ids of both layouts. findViewById returns null for ids
     * missing from the inflated layout, so only the fields matching the row's type may be used.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder  {

        //normal view
        TextView imageTextView, attributionTextView, uncertainityTextView;
        //footer view
        TextView creditsTextView, furtherReadingTextView;

        public ViewHolder(View view) {
            super(view);
            imageTextView = (TextView) view.findViewById(R.id.image_textView1);
            attributionTextView = (TextView) view.findViewById(R.id.attribution_textView2);
            uncertainityTextView = (TextView) view.findViewById(R.id.uncertainity_textView3);

            //footer view

            creditsTextView = (TextView) view.findViewById(R.id.credits_textView1);
            furtherReadingTextView = (TextView) view.findViewById(R.id.further_material_textView1);
        }
        public void bindView(int position) {

        }
    }

    @Override
    public CreditsAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                      int viewType) {
        ViewHolder viewHolder=null;
        // The type comes from getItemViewType: only the position equal to the list size gets the
        // footer layout.
        if (viewType == FOOTER_VIEW) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.footer_credits, parent, false);

            viewHolder = new FooterViewHolder(v);
        }
        else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.listrow_credits, parent, false);
            viewHolder = new NormalViewHolder(view);
        }
        return viewHolder;
    }
    @Override
    public void onBindViewHolder(ViewHolder holder,
                                 final int position) {


        try {
            // Branching on the holder subclass, not on the position, keeps each row's text fields
            // matched to the layout it was inflated from.
            if(holder instanceof NormalViewHolder) {
                NormalViewHolder vh = (NormalViewHolder) holder;
                vh.bindView(position);

                // Each credit's image, uncertainty and attribution have "" appended, so null
                // values appear as the text "null".
                holder.imageTextView
                        .setText(creditsList.get(position).getImage() + "");
                holder.uncertainityTextView
                        .setText(creditsList.get(position).getAttributionuncertainty() + "");
                holder.attributionTextView
                        .setText(creditsList.get(position).getAttribution() + "");
            }
            else if(holder instanceof FooterViewHolder) {
                // Html.fromHtml turns the tags into styled text. Line breaks come from the br
                // tags, since plain "\n" characters are treated as whitespace.
                holder.creditsTextView.setText(Html.fromHtml("<b><h1>Credits:</h1></b><br />" +
                        "Script: Arun Mehta<br />" +
                        "App design and development: Sample Software House<br />" +
                        "Voiceover Artist: Rohan Das <br />" +
                        "Copy editor: Priya Nair<br />" +
                        "Images and charts (apart from those expressly credited):" +
                        "Arun Mehta<br />All content is the copyright of Northwind Publishing Co. unless explicitly mentioned otherwise."));

                holder.furtherReadingTextView.setText(Html.fromHtml("<b><h1>Further selected reading material:</h1></b><br />" +
                        "‘Emperors of the Peacock Throne’ by Abraham Eraly for a comprehensive,engaging narration of the history of the Mughals<br />" +
                        "‘Architecture of Mughal India’ by Catherine Asher, for a nuanced understandingof the architectural aspects<br />" +
                        "‘The Complete Taj Mahal and the Riverfront Gardens of Agra’ by Ebba Koch, for a description of some of the architectural features of the Agra Fort.<br />" +
                        "‘Akbar nama’ by Abu al Fazl, for the description of some of the buildings<br />" +
                        "‘The Commentary Of Father Monserrate, SJ. On his Journey to the Court of Akbar’  (Tr. by J. S. Hoyland)\n<br />" +
                        "‘The Baluster Column: A European Motif in Mughal Architecture and Its Meaning’ by Ebba Koch\n<br />" +
                        "‘The Six Voyages’ by Jean Baptiste Tavernier<br />"));
            }
        }
        catch (Exception e)
        {
            // Any exception during binding is only printed. The row then keeps whatever text it
            // showed before.
            e.printStackTrace();
        }
        Preferences preferences = new Preferences(MyApp.get_cur_cntxt());
        if (preferences.getSelectedTheme().equals("light")) {
        }
    }

    @Override
    public int getItemCount() {
        // There are three cases. A null list gives 0 rows, an empty list gives 1 (the footer
        // alone), and otherwise the count is size plus one. For example, 4 credits make 5 rows:
        // positions 0–3 are normal and position 4 is the footer.
        return (creditsList == null) ? 0 : creditsList.size() == 0 ? 1 : creditsList.size() + 1;
    }

    @Override
    public int getItemViewType(int position) {
        // With an empty list, position 0 equals the size and becomes the footer. With a null list
        // the count is 0, so this method is never asked for a type.
        if (position == creditsList.size())
            return FOOTER_VIEW;
        return super.getItemViewType(position);
    }



    /**
     * Inner classes, so each holder keeps a reference to its adapter. The two differ only in which
     * layout they are created for.
     */
    public class NormalViewHolder extends ViewHolder {
        public NormalViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });

        }

    }

    public class FooterViewHolder extends ViewHolder {

        public FooterViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                }
            });
        }

    }

}
