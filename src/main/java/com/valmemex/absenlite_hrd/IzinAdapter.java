/*
 * Fills a RecyclerView with leave and attendance requests held in a JSONArray, and lets a reviewer
 * approve or reject the ones still waiting. For each row, onBindViewHolder writes a summary into
 * the row and also inflates a per-type detail view kept in itemViews, wraps it in an AlertDialog,
 * and shows that dialog when the card is tapped. The dialog's Approve button calls approve
 * directly, while Not Approve goes through NotApproveClickListener. approve posts the decision
 * and, on success, asks main_activity to reload the list.
 */
package com.valmemex.absenlite_hrd;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IzinAdapter extends RecyclerView.Adapter<IzinAdapter.IzinViewHolder>{

/**
 * Must be the hosting main_activity: approve casts it to Activity and to main_activity, and
 * NotApproveClickListener reads it directly to build its dialogs.
 */
Context context;
/**
 * Set only when a view holder is built, so approve depends on at least one holder having been
 * created before it runs.
 */
ApiUrls serverConfig;
/**
 * The rows as JSON objects; each must carry tipe, status, date, time, first_name and notes_admin,
 * plus the fields its tipe branch reads.
 */
private JSONArray items;
/**
 * One detail view per position, indexed like items; rebuilt on each bind of that position and
 * replaced as a whole by setItems.
 */
View [] itemViews;

public  IzinAdapter(JSONArray data, Context context){
    this.context = context;
    this.items = data;
    // Sized from the data so every bound position has a slot.
    itemViews = new View[items.length()];

}

/**
 * Holds the summary fields of one list row and the card that opens its detail dialog.
 */
public class IzinViewHolder extends RecyclerView.ViewHolder{
    TextView userName, tipe, date, status;
    CardView card;

    public IzinViewHolder(View itemView) {
        super(itemView);

        userName = itemView.findViewById(R.id.userIjin);
        tipe = itemView.findViewById(R.id.tipeIjin);
        date = itemView.findViewById(R.id.dateIjin);
        status = itemView.findViewById(R.id.statusApp);
        card = itemView.findViewById(R.id.cardClick);

        // Each new holder replaces the adapter-wide serverConfig with a fresh instance.
        serverConfig = new ApiUrls();

    }
}

final void approve(final String idIjin, final int approval, final String ket){
    // Indeterminate and shown at once; both callbacks dismiss it only while the activity is not
    // finishing, so a late reply does not touch a dialog whose activity is closing.
    final ProgressDialog progress = ProgressDialog.show(context, "", "Connecting", true);
    final String url = serverConfig.getBaseUrl()+"absensi_lite/rest_lite/approve";

    StringRequest sr = new StringRequest(Request.Method.POST, url, new Response.Listener<String>() {
        @Override
        public void onResponse(String response) {
            try{
                Log.d("Error", response);
                JSONObject hasil = new JSONObject(response);

                // The server reports success with error equal to "no"; anything else is shown to
                // the user via error_detail, and the list is reloaded only on success.
                if(hasil.getString("error").equals("no")){
                    Toast.makeText(context, "Sukses", Toast.LENGTH_SHORT).show();
                    ((main_activity)context).refreshIjin();
                }else{
                    Toast.makeText(context, hasil.getString("error_detail"), Toast.LENGTH_SHORT).show();
                }
            }catch (JSONException e){
                e.printStackTrace();
                Toast.makeText(context, "Respon server tidak valid", Toast.LENGTH_SHORT).show();
            }
            if(!((Activity)context).isFinishing()){
                progress.dismiss();
            }
        }
    }, new Response.ErrorListener() {
        @Override
        public void onErrorResponse(VolleyError error) {
            Toast.makeText(context, "Gagal terhubung ke server!", Toast.LENGTH_SHORT).show();
            if(!((Activity)context).isFinishing()){
                progress.dismiss();
            }
        }
    }){
        @Override
        protected Map<String, String> getParams(){
            // Sent as form fields; approval goes as its decimal text, so 1 becomes "1".
            Map<String, String> params = new HashMap<>();

            params.put("id_ijin", idIjin);
            params.put("approval", approval+"");
            params.put("ket_unapp", ket);

            return params;
        }
    };

    // The app shares one request queue.
    ApiUrls.requestQueue(context).add(sr);
}

@Override
public IzinViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // Inflated against the parent for layout params but not attached, since RecyclerView adds the
    // view itself.
    View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.izin_home_item, parent, false);

    return new IzinViewHolder(view);
}

@Override
public void onBindViewHolder(final IzinViewHolder holder, final int position) {
    // Any missing key throws JSONException, which skips the rest of the bind and is only printed.
    try {
        final JSONObject item = items.getJSONObject(position);

        // Each tipe has its own detail layout; cuti and izin share one showing a date range and
        // notes.
        if(item.getString("tipe").equals("cuti") || item.getString("tipe").equals("izin")){
            Log.d("Sukses", ""+position);
            itemViews[position] = LayoutInflater.from(context).inflate(R.layout.cuti_izin_detail_dialog, null);

            TextView dateStart = itemViews[position].findViewById(R.id.dateStart);
            TextView dateEnd = itemViews[position].findViewById(R.id.dateEnd);
            TextView ket = itemViews[position].findViewById(R.id.ket);

            dateStart.setText(item.getString("date_start"));
            dateEnd.setText(item.getString("date_end"));
            ket.setText(item.getString("notes"));
        }else if(item.getString("tipe").equals("sakit")){
            Log.d("Sukses", ""+position);
            itemViews[position] = LayoutInflater.from(context).inflate(R.layout.sakit_detail_layout, null);

            TextView dateStart = itemViews[position].findViewById(R.id.dateStart);
            TextView dateEnd = itemViews[position].findViewById(R.id.dateEnd);
            TextView ket = itemViews[position].findViewById(R.id.ket);
            TextView namaLampiran = itemViews[position].findViewById(R.id.namaLampiran);
            Button viewLampiran = itemViews[position].findViewById(R.id.viewLampiran);

            dateStart.setText(item.getString("date_start"));
            dateEnd.setText(item.getString("date_end"));
            ket.setText(item.getString("notes"));

            // getString returns a JSON null as the text "null", so that text means no attachment
            // and the label keeps its layout default.
            if(!item.getString("foto").equals("null")){
                namaLampiran.setText(item.getString("foto"));
            }

            // Reads foto again at tap time from the same item; the file name is prefixed with
            // foto_ijin/ before being handed to view_foto.
            viewLampiran.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        if(!item.getString("foto").equals("null")){
                            Intent intent = new Intent(context, view_foto.class);
                            intent.putExtra("foto", "foto_ijin/"+item.getString("foto"));

                            context.startActivity(intent);
                        }else{
                            Toast.makeText(context, "Tidak ada lampiran", Toast.LENGTH_SHORT).show();
                        }
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                }
            });
        }else if(item.getString("tipe").equals("telat")) {
            Log.d("Sukses", "" + position);
            // Late arrivals have a single date rather than a range, read from the date key.
            itemViews[position] = LayoutInflater.from(context).inflate(R.layout.telat_detail_layout, null);

            TextView date = itemViews[position].findViewById(R.id.dateTelat);
            TextView ket = itemViews[position].findViewById(R.id.ket);
            TextView namaLampiran = itemViews[position].findViewById(R.id.namaLampiran);
            Button viewLampiran = itemViews[position].findViewById(R.id.viewLampiran);

            date.setText(item.getString("date"));
            ket.setText(item.getString("notes"));

            if(!item.getString("foto").equals("null")){
                namaLampiran.setText(item.getString("foto"));
            }

            viewLampiran.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try{
                        if(!item.getString("foto").equals("null")){
                            Intent intent = new Intent(context, view_foto.class);
                            intent.putExtra("foto", "foto_ijin/"+item.getString("foto"));

                            context.startActivity(intent);
                        }else{
                            Toast.makeText(context, "Tidak ada lampiran", Toast.LENGTH_SHORT).show();
                        }
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                }
            });
        }else if(item.getString("tipe").equals("konfirmasi")){
            Log.d("Sukses", ""+position);
            itemViews[position] = LayoutInflater.from(context).inflate(R.layout.konfirmasi_detail_layout, null);

            TextView date = itemViews[position].findViewById(R.id.dateKonf);
            TextView time = itemViews[position].findViewById(R.id.timeKonf);
            TextView ket = itemViews[position].findViewById(R.id.ket);

            date.setText(item.getString("date_start"));
            // time_khusus is shown in full here, unlike the lembur branch, which keeps only the
            // hours.
            if(!item.getString("time_khusus").equals("null")) {
                time.setText(item.getString("time_khusus"));
            }
            ket.setText(item.getString("notes"));
        }else if(item.getString("tipe").equals("lembur")){
            Log.d("Sukses", ""+position);
            itemViews[position] = LayoutInflater.from(context).inflate(R.layout.lembur_detail_layout, null);

            TextView date = itemViews[position].findViewById(R.id.dateLembur);
            TextView time = itemViews[position].findViewById(R.id.timeLembur);
            TextView ket = itemViews[position].findViewById(R.id.ket);

            date.setText(item.getString("date_start"));
            if(!item.getString("time_khusus").equals("null")) {
                // The hours without a leading zero, e.g. "02:30" gives "2" and "12:00" gives "12". A
                // value shorter than 2 characters throws.
                time.setText(item.getString("time_khusus").substring(0,2).replaceFirst("^0", ""));
            }
            ket.setText(item.getString("notes"));
        }

        Log.d("Pos", ""+position);
        // These ids must exist in every detail layout above, because the dialog's shared header is
        // filled from whichever view the branch inflated; tipe must match one of the five branches
        // for itemViews[position] to be set.
        TextView status = itemViews[position].findViewById(R.id.statusApp);
        TextView userName = itemViews[position].findViewById(R.id.userIjin);
        TextView tipe = itemViews[position].findViewById(R.id.tipeIjin);
        TextView date = itemViews[position].findViewById(R.id.dateIjin);
        TextView ketHrd = itemViews[position].findViewById(R.id.kethrd);

        userName.setText(item.getString("first_name"));
        tipe.setText(item.getString("tipe"));
        // Date and time are joined with a comma and a space, matching the row summary below.
        date.setText(item.getString("date")+", "+item.getString("time"));
        status.setText(item.getString("status"));
        if(!item.getString("notes_admin").equals("null")) {
            ketHrd.setText(item.getString("notes_admin"));
        }

        holder.userName.setText(item.getString("first_name"));
        holder.tipe.setText(item.getString("tipe"));
        holder.date.setText(item.getString("date")+", "+item.getString("time"));
        holder.status.setText(item.getString("status"));

        // Tints the status badge in both the row and the dialog; a status outside these three
        // keeps its current tint.
        switch (item.getString("status")){
            case "unapproved":
                holder.status.getBackground().setColorFilter(context.getResources().getColor(R.color.red), PorterDuff.Mode.SRC_ATOP);
                status.getBackground().setColorFilter(context.getResources().getColor(R.color.red), PorterDuff.Mode.SRC_ATOP);
                break;
            case "approved":
                holder.status.getBackground().setColorFilter(context.getResources().getColor(R.color.green), PorterDuff.Mode.SRC_ATOP);
                status.getBackground().setColorFilter(context.getResources().getColor(R.color.green), PorterDuff.Mode.SRC_ATOP);
                break;
            case "waiting":
                holder.status.getBackground().setColorFilter(context.getResources().getColor(R.color.orangeYellow), PorterDuff.Mode.SRC_ATOP);
                status.getBackground().setColorFilter(context.getResources().getColor(R.color.orangeYellow), PorterDuff.Mode.SRC_ATOP);
                break;
        }

        // Created now but only shown on tap, so the dialog reflects the item as it was at bind
        // time.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setView(itemViews[position]);

        // Only waiting requests get decision buttons; decided ones get a plain Ok.
        if(item.getString("status").equals("waiting")){
            dialogBuilder.setPositiveButton("Approve", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    try{
                        // Approval is sent as 1 with an empty note; the rejection path collects
                        // its note in a second dialog instead.
                        approve(item.getString("id_ijin"), 1, "");
                    }catch (JSONException e){
                        e.printStackTrace();
                    }
                }
            }).setNegativeButton("Not Approve", new NotApproveClickListener(this, item));
        }else{
            dialogBuilder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
        }

        final AlertDialog dialog = dialogBuilder.create();
        dialog.setTitle("Detail Izin");

        // Replaces any earlier listener, so a rebind points the card at the newly built dialog.
        holder.card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.show();
            }
        });
    }catch (JSONException e){
        e.printStackTrace();
    }

}

/**
 * Swaps the whole data set; itemViews is reallocated to the new length before the full redraw so
 * indices stay in range.
 */
public void setItems(JSONArray data){
    items = data;
    itemViews = new View[data.length()];
    notifyDataSetChanged();
}

@Override
public int getItemCount() {
    return items.length();
}

@Override
public long getItemId(int position) {
    // The id is the position itself, so ids follow positions rather than the requests.
    return position;
}

// A distinct view type per position
@Override
public int getItemViewType(int position) {
    // Holders are therefore never reused across positions, which keeps each card tied to its own
    // item and dialog.
    return position;
}
}
