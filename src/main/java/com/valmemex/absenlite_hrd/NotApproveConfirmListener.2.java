package com.valmemex.absenlite_hrd;

import android.content.DialogInterface;
import android.widget.EditText;

import org.json.JSONException;

/**
 * Sends the rejection (approval 0) with the typed reason; an empty field is sent as "".
 */
class NotApproveConfirmListener implements android.content.DialogInterface.OnClickListener {
    final NotApproveClickListener clickListener;
    final EditText ket;

    NotApproveConfirmListener(NotApproveClickListener clickListener, EditText ket) {
        this.clickListener = clickListener;
        this.ket = ket;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        try {
            clickListener.adapter.approve(clickListener.item.getString("id_ijin"), 0, ket.getText().toString());
        }catch (JSONException e){
            e.printStackTrace();
        }
    }
}
