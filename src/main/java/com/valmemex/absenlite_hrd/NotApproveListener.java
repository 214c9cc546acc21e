/*
 * Not Approve handler for a waiting row's detail dialog in IjinAdapter. It closes that dialog,
 * inflates a note-entry layout with the adapter's context, and shows a second dialog whose Ok
 * button passes the typed note and the row's JSON item to NotApproveConfirmListener, which sends
 * approval 0.
 */
package com.valmemex.absenlite_hrd;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;

class NotApproveListener implements DialogInterface.OnClickListener {
    final IjinAdapter adapter;
    final JSONObject item;
    NotApproveListener(IjinAdapter adapter, JSONObject item) {
        this.adapter = adapter;
        this.item = item;
    }

    @Override
    public void onClick(DialogInterface dialog, int id) {
        dialog.dismiss();
        View inputKet = LayoutInflater.from(adapter.context).inflate(R.layout.not_approve_ket,null);
        final EditText ket = inputKet.findViewById(R.id.ket);
        AlertDialog.Builder builder1 = new AlertDialog.Builder(adapter.context);
        builder1.setView(inputKet);
        builder1.setPositiveButton("Ok", new NotApproveConfirmListener(this, ket));

        final AlertDialog dialog1 =  builder1.create();
        dialog1.setTitle("Not Approve");
        dialog1.show();
    }
}
