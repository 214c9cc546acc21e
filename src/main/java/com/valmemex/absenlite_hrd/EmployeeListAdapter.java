/*
 * Binds a JSON array of employee records to a RecyclerView list. Each row shows the record's
 * "nama", a shortened "jam_in" time, and a profile thumbnail that Glide loads from the API base
 * URL plus the record's "foto" name. The view holder constructor fills the adapter-wide apiConfig
 * and requestOptions fields, and onBindViewHolder reads them, so binding relies on RecyclerView
 * creating a holder before it binds one.
 */
package com.valmemex.absenlite_hrd;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.request.RequestOptions;
import com.makeramen.roundedimageview.RoundedImageView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EmployeeListAdapter extends RecyclerView.Adapter<EmployeeListAdapter.EmployeeViewHolder> {

    /**
     * The constructor keeps this reference, so getItemCount and binding follow the array's current
     * length and contents.
     */
    private JSONArray employees;
    ApiUrls apiConfig;
    RequestOptions requestOptions;
    Context context;

    public EmployeeListAdapter(JSONArray employees, Context context) {
        this.employees = employees;
        this.context = context;
    }

    @Override
    public EmployeeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.karyawan_item, parent, false);
        return new EmployeeViewHolder(view);
    }

    public class EmployeeViewHolder extends RecyclerView.ViewHolder {
        TextView nameView;
        TextView timeView;
        RoundedImageView photoView;

        public EmployeeViewHolder(View itemView) {
            super(itemView);
            nameView = itemView.findViewById(R.id.namaUser);
            timeView = itemView.findViewById(R.id.timeIn);
            photoView = itemView.findViewById(R.id.userFoto);

            // These are adapter fields, not holder fields. Each new holder overwrites them with
            // equal values: a progress animation while loading and the profile drawable if the
            // load fails.
            apiConfig = new ApiUrls();

            requestOptions = new RequestOptions();
            requestOptions.placeholder(R.drawable.progress_animation);
            requestOptions.error(R.drawable.profile);
        }
    }

    @Override
    public void onBindViewHolder(EmployeeListAdapter.EmployeeViewHolder holder, int position) {
        try {
            // A missing key throws JSONException at the first failing get call. Fields set before
            // it keep their new text, and later ones, including the photo, keep what the recycled
            // row showed.
            JSONObject data = employees.getJSONObject(position);

            holder.nameView.setText(data.getString("nama"));
            // "08:15:30" shows as "08:15"; a null or shorter "jam_in" shows as it is.
            String jamIn = data.isNull("jam_in") ? "" : data.getString("jam_in");
            holder.timeView.setText(jamIn.length() < 5 ? jamIn : jamIn.substring(0,5));

            RequestManager glideRequest = Glide.with(context);
            // Applies the shared placeholder and error drawables to requests from this manager
            // before the thumbnail load is started.
            glideRequest.applyDefaultRequestOptions(requestOptions);
            glideRequest
                    .load(apiConfig.getBaseUrl()+"absensi_lite/filesupload/foto_profile/thumb/"+data.getString("foto"))
                    .into(holder.photoView);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        return employees.length();
    }


}
