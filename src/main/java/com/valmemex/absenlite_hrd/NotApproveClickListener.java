/*
 * Handles the Not Approve button of a waiting request's detail dialog by closing that dialog and
 * opening a second one that asks for a reason. Its Ok button passes this listener and the reason
 * field on to NotApproveConfirmListener.
 */
package com.valmemex.absenlite_hrd;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import org.json.JSONObject;

class NotApproveClickListener implements DialogInterface.OnClickListener {
    final IzinAdapter adapter;
    final JSONObject item;

    NotApproveClickListener(IzinAdapter adapter, JSONObject item) {
        this.adapter = adapter;
        this.item = item;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();

        // Uses the adapter's context, so the new dialog belongs to the same activity.
        final View notApprove = LayoutInflater.from(adapter.context).inflate(R.layout.not_approve_ket, null);
        final EditText ket = notApprove.findViewById(R.id.ket);

        AlertDialog.Builder notApproveBuilder = new AlertDialog.Builder(adapter.context);
        notApproveBuilder.setView(notApprove);

        notApproveBuilder.setPositiveButton("Ok", new NotApproveConfirmListener(this, ket));

        final AlertDialog notApproveDialog = notApproveBuilder.create();
        notApproveDialog.setTitle("Not Approve");
        notApproveDialog.show();
    }
}
