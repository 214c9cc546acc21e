/*
 * Binds a JSON array of user accounts to a RecyclerView. Each row shows "first_name", a "status"
 * badge tinted green or red, and a Glide-loaded thumbnail. A tap on the row card opens
 * detail_karyawan with the record passed as a JSON string. apiConfig and requestOptions are
 * adapter fields set when a holder is created and read during binding. setUsers swaps the data and
 * rebuilds the per-position itemViews array so its length matches before the list redraws.
 */
package com.valmemex.absenlite_hrd;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UserListAdapter extends RecyclerView.Adapter<UserListAdapter.UserViewHolder> {
    JSONArray users;
    View[] itemViews;
    ApiUrls apiConfig;
    Context context;
    RequestOptions requestOptions;

    public UserListAdapter(JSONArray users, Context context) {
        this.users = users;
        this.context = context;
        // One slot per user. onBindViewHolder writes by position, so this length must equal
        // users.length().
        this.itemViews = new View[users.length()];
    }

    @Override
    public UserViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.user_item, parent, false);
        return new UserViewHolder(view);
    }

    public class UserViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        TextView statusView;
        ImageView photoView;
        LinearLayout cardView;

        public UserViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.namaUser);
            statusView = itemView.findViewById(R.id.statusUser);
            photoView = itemView.findViewById(R.id.userFoto);
            cardView = itemView.findViewById(R.id.cardClick);

            apiConfig = new ApiUrls();

            requestOptions = new RequestOptions();
            requestOptions.placeholder(R.drawable.progress_animation);
            requestOptions.error(R.drawable.profile);
        }

    }

    @Override
    public void onBindViewHolder(UserViewHolder holder, int position) {
        // Inflates a detail_user_dialog view with no parent on every bind, replacing any earlier
        // view in this position's slot.
        this.itemViews[position] = LayoutInflater.from(context)
                .inflate(R.layout.detail_user_dialog, null);
        try {
            JSONObject data = this.users.getJSONObject(position);
            holder.nameView.setText(data.getString("first_name"));
            holder.statusView.setText(data.getString("status"));

            RequestManager glideRequest = Glide.with(context);
            glideRequest.applyDefaultRequestOptions(requestOptions);
            glideRequest
                    .load(apiConfig.getBaseUrl()+"absensi_lite/filesupload/foto_profile/thumb/"+data.getString("foto"))
                    .into(holder.photoView);

            // Only "active" and "inactive" change the badge tint. Any other status leaves the
            // background's current color filter as it was.
            switch (data.getString("status")) {
                case "active":
                    holder.statusView.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.green), PorterDuff.Mode.SRC_ATOP);
                    break;
                case "inactive":
                    holder.statusView.getBackground().setColorFilter(ContextCompat.getColor(context, R.color.red), PorterDuff.Mode.SRC_ATOP);
                    break;
            }

            // The listener captures this row's JSONObject, so a tap sends the record bound here.
            // Binding the holder again replaces the listener.
            holder.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(context, detail_karyawan.class);
                    intent.putExtra("data",data.toString());
                    context.startActivity(intent);
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public long getItemId(int position) {
        // Each item's id is its position, so ids move when the array changes order or length.
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Every position is its own view type, so RecyclerView reuses a holder only for the same
        // position it showed before. With 50 users, up to 50 separate types can exist.
        return position;
    }

    public void setUsers(JSONArray data) {
        this.users = data;
        this.itemViews = new View[data.length()];
        // Runs after both fields are replaced, so the redraw reads the new array and binding
        // writes into a matching itemViews array.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return users.length();
    }
}
