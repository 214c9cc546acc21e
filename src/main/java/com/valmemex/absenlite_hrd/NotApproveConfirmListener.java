package com.valmemex.absenlite_hrd;

import android.content.DialogInterface;
import android.widget.EditText;

import org.json.JSONException;

/**
 * Ok handler of the rejection-note dialog. It sends approval 0 with the typed note, which may be
 * empty, through the adapter of whichever listener opened the dialog: IjinAdapter (NotApproveListener)
 * or IzinAdapter (NotApproveClickListener).
 */
class NotApproveConfirmListener implements DialogInterface.OnClickListener {
    final NotApproveListener listener;
    final NotApproveClickListener clickListener;
    final EditText input;

    NotApproveConfirmListener(NotApproveListener listener, EditText input) {
        this.listener = listener;
        this.clickListener = null;
        this.input = input;
    }

    NotApproveConfirmListener(NotApproveClickListener clickListener, EditText ket) {
        this.listener = null;
        this.clickListener = clickListener;
        this.input = ket;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        try {
            // A missing id_ijin only logs the stack trace, and nothing is sent.
            if (listener != null) {
                listener.adapter.sendApproval(listener.item.getString("id_ijin"),
                    0,
                    input.getText().toString());
            } else {
                clickListener.adapter.approve(clickListener.item.getString("id_ijin"), 0, input.getText().toString());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
