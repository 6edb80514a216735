/*
 * Shows a caller-owned list of strings as editable rows: each row's EditText writes its text back
 * into the list at the row's current position, its delete button removes that entry, and
 * addLocation appends a blank one. The adapter keeps no copy, so the list passed to the
 * constructor is the one getLocations returns and the one callers save.
 */
package com.dornevo.callapp;

import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * Editable rows over a list of names (locations, or call types). Edits go straight back into the
 * list, so getLocations always returns what the rows show.
 */
public class LocationAdapter extends RecyclerView.Adapter<LocationAdapter.ViewHolder> {

    private final List<String> locations;

    public LocationAdapter(List<String> locations) {
        this.locations = locations;
    }

    // 行を追加
    public void addLocation() {
        locations.add("");
        notifyItemInserted(locations.size() - 1);
    }

    public List<String> getLocations() {
        return locations;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_location, parent, false);
        ViewHolder holder = new ViewHolder(view);
        // Listeners are attached once per holder here rather than in onBindViewHolder, so a
        // recycled row never carries two watchers.
        holder.editLocation.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // The position is looked up when the text changes, and NO_POSITION, given while a
                // row is being removed or laid out, skips the write so it cannot land on a wrong
                // index.
                int position = holder.getAdapterPosition();
                if (position != RecyclerView.NO_POSITION) {
                    locations.set(position, s.toString());
                }
            }
        });
        holder.btnDelete.setOnClickListener(v -> {
            int position = holder.getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
                // Later rows move up by one: deleting row 0 of [A, B] leaves B at index 0, which
                // its holder reports on its next edit.
                locations.remove(position);
                notifyItemRemoved(position);
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.editLocation.setText(locations.get(position));
    }

    @Override
    public int getItemCount() {
        return locations.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final EditText editLocation;
        final Button btnDelete;

        ViewHolder(View itemView) {
            super(itemView);
            editLocation = itemView.findViewById(R.id.edit_location);
            btnDelete = itemView.findViewById(R.id.btn_delete_location);
        }
    }
}
