/*
 * Binds each JSONObject of a JSONArray to a list row and builds, per row, a detail dialog chosen
 * by its tipe field that opens when the row's card is tapped. onBindViewHolder fills the row and a
 * freshly inflated detail view stored in itemViews at the same index. For rows whose status is
 * waiting it adds Approve and Not Approve buttons. Approve calls sendApproval directly, while Not
 * Approve goes through NotApproveListener and NotApproveConfirmListener, which call back into
 * sendApproval with approval 0. sendApproval posts the decision and, on success, asks the hosting
 * activity to refreshData.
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

public class IjinAdapter extends RecyclerView.Adapter<IjinAdapter.IjinViewHolder> {
    /**
     * Rows in display order; replaced as a whole by updateItems and only read elsewhere.
     */
    private JSONArray items;
    /**
     * Package-visible because NotApproveListener reads it to inflate and build its note dialog;
     * sendApproval casts it to Activity and to activity_list_izin, so it must be that activity.
     */
    Context context;
    /**
     * Detail-dialog content per row, indexed by adapter position; its length matches items because
     * the constructor and updateItems size it together.
     */
    View[] itemViews;
    /**
     * Assigned only in the view holder constructor, so sendApproval relies on at least one holder
     * having been created first.
     */
    ApiUrls serverConfig;

    public class IjinViewHolder extends RecyclerView.ViewHolder {

        TextView userName, tipeText, dateText, statusText;
        CardView cardView;

        public IjinViewHolder(View itemView) {
            super(itemView);


            // Widgets are looked up once per holder; onBindViewHolder writes to these cached
            // references.
            userName = itemView.findViewById(R.id.userIjin);
            tipeText = itemView.findViewById(R.id.tipeIjin);
            dateText = itemView.findViewById(R.id.dateIjin);
            statusText = itemView.findViewById(R.id.statusApp);
            cardView = itemView.findViewById(R.id.cardClick);
            serverConfig = new ApiUrls();

        }
    }

    /**
     * data must be non-null, since its length sizes itemViews right away.
     */
    public IjinAdapter(JSONArray data, Context context) {
        this.context = context;
        this.items = data;
        itemViews = new View[items.length()];
    }

    /**
     * Posts id_ijin, approval and ket_unapp as form fields and shows a progress dialog until a
     * reply or error arrives. approval 1 comes from the Approve button with an empty note;
     * approval 0 comes from NotApproveConfirmListener with the typed note. The int is sent as
     * text, so 1 becomes "1".
     */
    final void sendApproval(final String idIjin, final int approval, final String ketUnapp) {
        final ProgressDialog progress = ProgressDialog.show(context, "","Connecting",true);
        String url = serverConfig.getBaseUrl()+"absensi_lite/rest_lite/approve";

        StringRequest sr = new StringRequest(Request.Method.POST,url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                try {
                    Log.d("Error",response);
                    JSONObject obj = new JSONObject(response);

                    // Success only when the error field is the text no; anything else shows
                    // error_detail. On success the list is reloaded through the hosting activity's
                    // refreshData.
                    if(obj.getString("error").equals("no")){
                        Toast.makeText(context,"Sukses",
                                Toast.LENGTH_SHORT).show();
                        ((activity_list_izin)context).refreshData();
                    } else {
                        Toast.makeText(context,obj.getString("error_detail"),Toast.LENGTH_SHORT).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    Toast.makeText(context, "Respon server tidak valid", Toast.LENGTH_SHORT).show();
                }

                // Runs after the success, server-error and unparseable-reply paths alike, but is
                // skipped once the activity is finishing.
                if(!((Activity)context).isFinishing()){
                    progress.dismiss();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(context,"Gagal terhubung ke server!",
                        Toast.LENGTH_SHORT).show();
                // Network or HTTP failure gets the same guarded dismissal; nothing here retries
                // the request.
                if(!((Activity)context).isFinishing()){
                    progress.dismiss();
                }
            }
        }) {

            @Override
            protected Map<String,String> getParams() {
                // Volley calls this when it builds the POST body, so the captured final arguments
                // are what get sent.
                Map<String, String> params = new HashMap<String, String>();
                params.put("id_ijin",idIjin);
                params.put("approval",""+approval);
                params.put("ket_unapp",ketUnapp);

                return params;
            }

        };

        ApiUrls.requestQueue(context).add(sr);

    }

    /**
     * Rebuilds both the visible row and the row's detail dialog each time a position is bound; the
     * dialog content therefore reflects the data as of the last bind.
     */
    @Override
    public void onBindViewHolder(IjinViewHolder vh, int index) {
        try {
            final JSONObject item = items.getJSONObject(index);

            // Each tipe branch inflates a different detail layout into itemViews[index], and the
            // header code after this chain reads from that view, so tipe is expected to be one of
            // the handled values. cuti and izin share one layout.
            if(item.getString("tipe").equals("cuti") || item.getString("tipe").equals("izin")){
                Log.d("Sukses",""+index);
                itemViews[index] = LayoutInflater.from(context).inflate(R.layout.cuti_izin_detail_dialog,null);

                TextView dateStart = itemViews[index].findViewById(R.id.dateStart);
                TextView dateEnd = itemViews[index].findViewById(R.id.dateEnd);
                TextView ket = itemViews[index].findViewById(R.id.ket);
                dateStart.setText(item.getString("date_start"));
                dateEnd.setText(item.getString("date_end"));
                ket.setText(item.getString("notes"));
            } else if(item.getString("tipe").equals("sakit")) {
                Log.d("Sukses",""+index);
                itemViews[index] = LayoutInflater.from(context).inflate(R.layout.sakit_detail_layout,null);

                TextView dateStart = itemViews[index].findViewById(R.id.dateStart);
                TextView dateEnd = itemViews[index].findViewById(R.id.dateEnd);
                TextView ket = itemViews[index].findViewById(R.id.ket);
                TextView namaLampiran = itemViews[index].findViewById(R.id.namaLampiran);
                Button viewLampiran = itemViews[index].findViewById(R.id.viewLampiran);
                dateStart.setText(item.getString("date_start"));
                dateEnd.setText(item.getString("date_end"));
                ket.setText(item.getString("notes"));

                // A JSON null comes back from getString as the text null, so this leaves the
                // attachment name blank when there is no file.
                if(!item.getString("foto").equals("null")){
                    namaLampiran.setText(item.getString("foto"));
                }

                // Checks foto again at tap time and opens view_foto with the name prefixed by
                // foto_ijin/, e.g. a.jpg becomes foto_ijin/a.jpg; with no file it only shows a
                // toast.
                viewLampiran.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {

                            if(!item.getString("foto").equals("null")){
                                Intent newIntent = new Intent(context,view_foto.class);
                                newIntent.putExtra("foto","foto_ijin/"+item.getString("foto"));
                                context.startActivity(newIntent);
                            } else {
                                Toast.makeText(context,"Tidak ada lampiran",Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

            } else if(item.getString("tipe").equals("telat")) {
                Log.d("Sukses",""+index);
                itemViews[index] = LayoutInflater.from(context).inflate(R.layout.telat_detail_layout,null);

                TextView dateTelat = itemViews[index].findViewById(R.id.dateTelat);
                TextView ket = itemViews[index].findViewById(R.id.ket);
                TextView namaLampiran = itemViews[index].findViewById(R.id.namaLampiran);
                Button viewLampiran = itemViews[index].findViewById(R.id.viewLampiran);
                dateTelat.setText(item.getString("date"));
                ket.setText(item.getString("notes"));

                if(!item.getString("foto").equals("null")){
                    namaLampiran.setText(item.getString("foto"));
                }

                // Same attachment handling as the sakit branch.
                viewLampiran.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {

                            if(!item.getString("foto").equals("null")){
                                Intent newIntent = new Intent(context,view_foto.class);
                                newIntent.putExtra("foto","foto_ijin/"+item.getString("foto"));
                                context.startActivity(newIntent);
                            } else {
                                Toast.makeText(context,"Tidak ada lampiran",Toast.LENGTH_SHORT).show();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });

            } else if(item.getString("tipe").equals("konfirmasi")) {
                Log.d("Sukses",""+index);
                itemViews[index] = LayoutInflater.from(context).inflate(R.layout.konfirmasi_detail_layout,null);

                TextView dateKonf = itemViews[index].findViewById(R.id.dateKonf);
                TextView waktuKonf = itemViews[index].findViewById(R.id.timeKonf);
                TextView ket = itemViews[index].findViewById(R.id.ket);
                dateKonf.setText(item.getString("date_start"));
                // time_khusus is shown unchanged when it is not JSON null.
                if(!item.getString("time_khusus").equals("null")){
                    waktuKonf.setText(item.getString("time_khusus"));
                }
                ket.setText(item.getString("notes"));
            } else if(item.getString("tipe").equals("lembur")) {
                Log.d("Sukses",""+index);
                itemViews[index] = LayoutInflater.from(context).inflate(R.layout.lembur_detail_layout,null);

                TextView dateLembur = itemViews[index].findViewById(R.id.dateLembur);
                TextView waktuLembur = itemViews[index].findViewById(R.id.timeLembur);
                TextView ket = itemViews[index].findViewById(R.id.ket);
                dateLembur.setText(item.getString("date_start"));
                if(!item.getString("time_khusus").equals("null")){
                    // Keeps the first two characters and drops one leading zero: 03:00 gives 3 and
                    // 12:30 gives 12. The value needs at least two characters or substring throws.
                    waktuLembur.setText(item.getString("time_khusus").substring(0,2).replaceFirst("^0", ""));
                }
                ket.setText(item.getString("notes"));
            }

            Log.d("Pos",""+index);
            // The detail layouts are expected to carry these ids, so the dialog header is filled
            // the same way whatever the tipe; the row holder gets the same values below.
            final TextView status = itemViews[index].findViewById(R.id.statusApp);
            TextView userName = itemViews[index].findViewById(R.id.userIjin);
            TextView tipeText = itemViews[index].findViewById(R.id.tipeIjin);
            TextView dateText = itemViews[index].findViewById(R.id.dateIjin);
            TextView keteranganHrd = itemViews[index].findViewById(R.id.kethrd);

            userName.setText(item.getString("first_name"));
            tipeText.setText(item.getString("tipe"));
            dateText.setText(item.getString("date")+", "+item.getString("time"));
            status.setText(item.getString("status"));
            // notes_admin stays blank when it is JSON null.
            if(!item.getString("notes_admin").equals("null")){
                keteranganHrd.setText(item.getString("notes_admin"));
            }
            vh.userName.setText(item.getString("first_name"));
            vh.tipeText.setText(item.getString("tipe"));
            vh.dateText.setText(item.getString("date")+", "+item.getString("time"));
            vh.statusText.setText(item.getString("status"));

            // Tints the status badge in both the row and the dialog: waiting orange-yellow,
            // approved green, unapproved red. Any other status leaves both backgrounds as they
            // are.
            switch(item.getString("status")){
                case "waiting" :
                    vh.statusText.getBackground().setColorFilter(context.getResources().getColor(R.color.orangeYellow), PorterDuff.Mode.SRC_ATOP);
                    status.getBackground().setColorFilter(context.getResources().getColor(R.color.orangeYellow), PorterDuff.Mode.SRC_ATOP);
                    break;
                case "approved" :
                    vh.statusText.getBackground().setColorFilter(context.getResources().getColor(R.color.green), PorterDuff.Mode.SRC_ATOP);
                    status.getBackground().setColorFilter(context.getResources().getColor(R.color.green), PorterDuff.Mode.SRC_ATOP);
                    break;
                case "unapproved" :
                    vh.statusText.getBackground().setColorFilter(context.getResources().getColor(R.color.red), PorterDuff.Mode.SRC_ATOP);
                    status.getBackground().setColorFilter(context.getResources().getColor(R.color.red), PorterDuff.Mode.SRC_ATOP);
                    break;
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setView(itemViews[index]);

            // Only waiting requests can be decided from the dialog; other statuses get a plain Ok
            // button that just closes it.
            if(item.getString("status").equals("waiting")){
                builder.setPositiveButton("Approve", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                        try {
                            // Approve sends approval 1 with an empty note; the Not Approve button
                            // set below opens a second dialog to collect the note first.
                            sendApproval(item.getString("id_ijin"),1,"");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }).setNegativeButton("Not Approve", new NotApproveListener(this, item));
            } else {
                builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.dismiss();
                    }
                });
            }

            // Built once per bind and only shown by the card tap, so a tap shows the data from the
            // last bind without re-reading item.
            final AlertDialog dialog =  builder.create();
            dialog.setTitle("Detail Izin");
            vh.cardView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.show();
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public IjinViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.ijin_item, parent, false);
        return new IjinViewHolder(v);
    }

    /**
     * Swaps in the new array and resizes itemViews to match before notifyDataSetChanged triggers
     * rebinding, so each bind writes to a slot that exists.
     */
    public void updateItems(JSONArray newData) {
        items = newData;
        itemViews = new View[items.length()];
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.length();
    }

    /**
     * The position doubles as the row id.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Each position is its own view type, so RecyclerView only reuses a holder for the same
     * position.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }
}
