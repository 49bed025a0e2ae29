/*
 * Shows LabeledText entries as single-label rows, using each entry's display name resolved with
 * the row's context. The list is replaced in content through updateItems, followed by a full
 * refresh. Row clicks are forwarded, as the clicked row view, to a listener set with
 * setOnItemClickListener.
 */
package it.brivira.rungpstracker.adapter;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.brivira.rungpstracker.R;
import it.brivira.rungpstracker.model3.LabeledText;

import java.util.ArrayList;

/**
 * Layout di riferimento: partner_item.xml
 */
public class PartnerAdapter extends RecyclerView.Adapter {

    private static final String TAG = "it.brivira.rungpstracker.a.f";

    private final ArrayList<LabeledText> partners;
    private PartnerAdapter.OnItemClickListener clickListener;

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindItemViewHolder((PartnerAdapter.PartnerViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    public interface OnItemClickListener {
        void onItemClick(View view);
    }

    public static class PartnerViewHolder extends RecyclerView.ViewHolder {

        public final TextView label;
        public final LinearLayout row;

        public PartnerViewHolder(View itemView) {
            super(itemView);
            label = (TextView) itemView.findViewById(R.id.itemLabel);
            row = (LinearLayout) itemView.findViewById(R.id.linearLayoutRow);
        }
    }

    /**
     * A null or empty argument is replaced by a new list, so an empty list passed in is not the
     * one that updateItems later fills.
     */
    public PartnerAdapter(ArrayList<LabeledText> items) {
        if (items == null || items.size() == 0) {
            this.partners = new ArrayList<>();
        } else {
            this.partners = items;
        }
    }

    /**
     * Empties the held list and copies the argument into it, then rebinds everything. The argument
     * must not be null, because ArrayList.addAll throws on a null collection.
     */
    public void updateItems(ArrayList<LabeledText> items) {
        partners.clear();
        partners.addAll(items);
        notifyDataSetChanged();
    }

    public void setOnItemClickListener(PartnerAdapter.OnItemClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * Returns the held list itself, not a copy, so changes made through it appear only after the
     * owner notifies the adapter.
     */
    public ArrayList<LabeledText> getPartners() {
        return partners;
    }

    public PartnerViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.partner_item, parent, false);
        PartnerViewHolder viewHolder = new PartnerViewHolder(view);
        // clickListener is read at click time, so it may be set after the rows are created; with
        // none set, the click is only logged.
        viewHolder.row.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onItemClick(v);
                } else {
                    Log.w(PartnerAdapter.getTag(), "listener null, impossibile propagare item click event");
                }
            }
        });

        return viewHolder;
    }

    public void bindItemViewHolder(PartnerViewHolder holder, int position) {
        // Out-of-range positions are skipped and keep the holder's previous label.
        if (partners.size() > position) {
            LabeledText partner = partners.get(position);
            // The display text is resolved with a Context, taken here from the row view.
            holder.label.setText(partner.getDisplayName(holder.row.getContext()));
        }
    }

    @Override
    public int getItemCount() {
        return partners.size();
    }

    static String getTag() {
        return TAG;
    }
}
