package com.valmemex.absenlite_hrd;

import android.content.DialogInterface;
import android.widget.EditText;

import org.json.JSONException;

/**
 * Ok handler of the rejection-note dialog. It sends approval 0 with the typed note, which may be
 * empty.
 */
class NotApproveConfirmListener implements DialogInterface.OnClickListener {
    final NotApproveListener listener;
    final EditText input;

    NotApproveConfirmListener(NotApproveListener listener, EditText input) {
        this.listener = listener;
        this.input = input;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        try {
            // A missing id_ijin only logs the stack trace, and nothing is sent.
            listener.adapter.sendApproval(listener.item.getString("id_ijin"),
                0,
                input.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
