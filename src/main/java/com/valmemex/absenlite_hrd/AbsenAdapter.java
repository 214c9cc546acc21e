/*
 * Binds a JSONArray of attendance objects to RecyclerView rows. onCreateViewHolder inflates
 * absen_item and the holder looks up its four TextViews once; onBindViewHolder then copies one
 * object's fields into them. setData swaps the array and redraws. The array is the only state, and
 * getItemCount reads its length, so it must never be null.
 */
package com.valmemex.absenlite_hrd;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lists attendance records from a JSON array, one row per object with "name", "date", "time" and
 * "status" (in, out, breakin or breakout).
 */
public class AbsenAdapter extends RecyclerView.Adapter<AbsenAdapter.AbsenViewHolder> {

    private JSONArray records;
    Context context;

    public AbsenAdapter(JSONArray records, Context context) {
        this.records = records;
        this.context = context;
    }

    public class AbsenViewHolder extends RecyclerView.ViewHolder {
        TextView nameView, dateView, timeView, statusView;

        public AbsenViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.namaAbsen);
            dateView = itemView.findViewById(R.id.dateAbsen);
            timeView = itemView.findViewById(R.id.timeAbsen);
            statusView = itemView.findViewById(R.id.statusAbsen);
        }
    }

    @Override
    public AbsenViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row itself; parent is still passed
        // so the layout's params are resolved against it.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.absen_item, parent, false);
        return new AbsenViewHolder(view);
    }

    @Override
    public void onBindViewHolder(AbsenViewHolder holder, int position) {
        try {
            // Keys are read in order. A missing key, or a non-object at this position, throws at
            // that point, so the views set before it show the new text and the rest keep what the
            // recycled row last showed.
            JSONObject data = records.getJSONObject(position);
            holder.nameView.setText(data.getString("name"));
            holder.dateView.setText(data.getString("date"));
            holder.timeView.setText(data.getString("time"));
            holder.statusView.setText(data.getString("status"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** Shows another list, e.g. the filtered records. */
    public void setData(JSONArray data) {
        this.records = data;
        // The adapter is not told which rows changed, so every visible row is rebound from the new
        // array.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return records.length();
    }
}
