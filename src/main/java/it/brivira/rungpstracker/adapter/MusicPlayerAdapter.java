/*
 * Lists MapLayerItem entries, each with a label and an icon, and shows a check image on the entry
 * whose package name matches the selected id. Row clicks are forwarded, as the clicked row view,
 * to a single listener set through setOnItemClickListener. The adapter does not change the
 * selection on click, so its owner must call setSelectedId to move the check mark, which triggers
 * a full rebind.
 */
package it.brivira.rungpstracker.adapter;

import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.brivira.rungpstracker.R;
import it.brivira.rungpstracker.model3.MapLayerItem;

import java.util.ArrayList;

/**
 * Layout di riferimento: music_player_item.xml
 */
public class MusicPlayerAdapter extends RecyclerView.Adapter {

    private static final String TAG = "it.brivira.rungpstracker.a.e";

    /**
     * Held by reference and returned as is by getItems, so changes made to it need a notify call
     * from the owner before they appear.
     */
    private final ArrayList<MapLayerItem> items;
    private MusicPlayerAdapter.OnItemClickListener clickListener;
    /**
     * Compared by bindItemViewHolder against each item through matchesPackageName; may be null
     * when passed to the constructor.
     */
    private String selectedId;

    /**
     * Null or unchanged ids are ignored. A new id rebinds every row, because both the previously
     * checked row and the newly checked row must change.
     */
    public void setSelectedId(String selectedId) {
        if (selectedId != null && !selectedId.equals(this.selectedId)) {
            this.selectedId = selectedId;
            notifyDataSetChanged();
        }
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Every holder comes from createItemViewHolder, so this cast always holds.
        bindItemViewHolder((MusicPlayerAdapter.MusicItemViewHolder) holder, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createItemViewHolder(parent, viewType);
    }

    public interface OnItemClickListener {
        void onItemClick(View view);
    }

    public static class MusicItemViewHolder extends RecyclerView.ViewHolder {

        public final TextView label;
        public final ImageView checkbox;
        public final ImageView icon;
        public final LinearLayout row;

        public MusicItemViewHolder(View itemView) {
            super(itemView);
            label = (TextView) itemView.findViewById(R.id.itemLabel);
            checkbox = (ImageView) itemView.findViewById(R.id.itemCheckbox);
            icon = (ImageView) itemView.findViewById(R.id.itemIcon);
            row = (LinearLayout) itemView.findViewById(R.id.linearLayoutRow);
        }

    }

    public MusicPlayerAdapter(ArrayList<MapLayerItem> items, String selectedId) {
        this.items = items;
        this.selectedId = selectedId;
    }

    public void setOnItemClickListener(MusicPlayerAdapter.OnItemClickListener listener) {
        this.clickListener = listener;
    }

    public ArrayList<MapLayerItem> getItems() {
        return items;
    }

    public MusicPlayerAdapter.MusicItemViewHolder createItemViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.music_player_item, parent, false);
        MusicPlayerAdapter.MusicItemViewHolder viewHolder = new MusicPlayerAdapter.MusicItemViewHolder(view);
        // The click listener sits on the row layout, so the view passed on is that row.
        // clickListener is read at click time, so a listener set after the rows exist still
        // receives clicks; with none set, the click is only logged.
        viewHolder.row.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (clickListener != null) {
                    clickListener.onItemClick(v);
                } else {
                    Log.w(MusicPlayerAdapter.getTag(), "listener null, impossibile propagare item click event");
                }
            }
        });

        return viewHolder;
    }

    public void bindItemViewHolder(MusicPlayerAdapter.MusicItemViewHolder holder, int position) {
        MapLayerItem item = null;
        // Positions past the list leave the holder showing its previous content.
        if (items.size() > position) {
            item = items.get(position);
            holder.label.setText(item.getLabel());

            holder.icon.setImageDrawable(item.getIcon());

            if (item.matchesPackageName(selectedId)) {
                holder.checkbox.setVisibility(View.VISIBLE);
            } else {
                holder.checkbox.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Gives the anonymous click listener access to TAG for its warning log.
     */
    static String getTag() {
        return TAG;
    }
}
