/*
 * Binds the list of saved recordings to a RecyclerView and keeps track of which rows are selected.
 * The selection is a set of positions in a SparseBooleanArray, drawn as a row background on each
 * bind; toggleSelection changes it and refreshes only the rows it touched. A separate
 * selectedPosition is stored for the caller and reset along with the selection. Clicks and long
 * clicks on a row go from its ViewHolder to one ClickListener with the row's adapter position.
 */
package com.solladex.voicechanger.adapter;

import android.graphics.Color;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solladex.voicechanger.R;
import com.solladex.voicechanger.utils.Item;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CustomListViewAdapter extends RecyclerView.Adapter<CustomListViewAdapter.ViewHolder> {

    // The list is the caller's own object: PlayerFragment refills it in place.
    private final ArrayList<Item> items;
    /**
     * Shared by every ViewHolder this adapter creates.
     */
    private final ViewHolder.ClickListener clickListener;
    /**
     * Keys are row positions, and only selected positions are stored, so size() is the number of
     * selected rows.
     */
    private final SparseBooleanArray selectedItems = new SparseBooleanArray();
    /**
     * -1 means none; it changes only through setSelectedPosition and clearSelection.
     */
    private int selectedPosition = -1;

    public CustomListViewAdapter(ArrayList<Item> items, ViewHolder.ClickListener clickListener) {
        this.items = items;
        this.clickListener = clickListener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_recording, parent, false);
        return new ViewHolder(view, clickListener);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.fileName.setText(items.get(position).getFile().getName());
        // The background is set on every bind, so a recycled row never keeps the color of the row
        // it showed before.
        holder.itemView.setBackgroundColor(selectedItems.get(position)
                ? ContextCompat.getColor(holder.itemView.getContext(), R.color.row_selected)
                : Color.TRANSPARENT);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Toggles the row. Unless multiple is true, the other rows are unselected first.
     */
    public void toggleSelection(int position, boolean multiple) {
        if (!multiple) {
            // getSelectedItems returns a new list, so deleting from selectedItems inside this loop
            // is allowed.
            for (int selected : getSelectedItems()) {
                // The clicked row is skipped so its own state decides the toggle below: with only
                // row 2 selected, toggleSelection(2, false) leaves nothing selected.
                if (selected != position) {
                    selectedItems.delete(selected);
                    notifyItemChanged(selected);
                }
            }
        }
        // The entry is deleted rather than set to false, which keeps size() equal to the selected
        // count.
        if (selectedItems.get(position)) {
            selectedItems.delete(position);
        } else {
            selectedItems.put(position, true);
        }
        notifyItemChanged(position);
    }

    public int getSelectedItemCount() {
        return selectedItems.size();
    }

    /**
     * The selected positions, in ascending order
     */
    public List<Integer> getSelectedItems() {
        List<Integer> positions = new ArrayList<>(selectedItems.size());
        for (int i = 0; i < selectedItems.size(); i++) {
            positions.add(selectedItems.keyAt(i));
        }
        return positions;
    }

    public void clearSelection() {
        selectedItems.clear();
        selectedPosition = -1;
        // Redraws every row, since any of them may have been selected.
        notifyDataSetChanged();
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }

    public void setSelectedPosition(int selectedPosition) {
        this.selectedPosition = selectedPosition;
    }

    public Item getSelectedItem(int position) {
        // Returns the row at position whether or not that row is selected.
        return items.get(position);
    }

    /**
     * Drops the rows at the given positions. The selection stays until clearSelection().
     */
    public void removeItems(List<Integer> positions) {
        List<Integer> descending = new ArrayList<>(positions);
        // Removing from the highest position down keeps the lower positions valid: from [A, B, C,
        // D] with positions 1 and 3, ascending removal would take B and then fail at index 3 of
        // [A, C, D], while descending takes D and then B, leaving [A, C].
        Collections.sort(descending, Collections.<Integer>reverseOrder());
        for (int position : descending) {
            // position is an int, so this is remove by index, not remove by value.
            items.remove(position);
            notifyItemRemoved(position);
        }
    }

    public List<Item> getListItems() {
        // Returns the list itself, not a copy, so the caller's changes show in the adapter after a
        // notify.
        return items;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnLongClickListener {

        private final TextView fileName;
        private final ClickListener listener;

        public ViewHolder(View itemView, ClickListener listener) {
            super(itemView);
            this.listener = listener;
            fileName = (TextView) itemView.findViewById(R.id.fileName);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition is the row's current place and is NO_POSITION (-1) while the row
            // is being removed or the data is changing.
            listener.onItemClicked(getAdapterPosition());
        }

        @Override
        public boolean onLongClick(View v) {
            // The listener's answer tells the view whether the long click was consumed.
            return listener.onItemLongClicked(getAdapterPosition());
        }

        public interface ClickListener {
            void onItemClicked(int position);

            boolean onItemLongClicked(int position);
        }
    }
}
