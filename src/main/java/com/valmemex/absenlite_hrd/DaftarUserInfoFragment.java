/*
 * Builds the account step of the registration form and mirrors every keystroke into
 * daftar_activity, which holds the values. Each EditText's position in boxes is also its slot
 * index, so the order of the ids must match accountFields.
 */
package com.valmemex.absenlite_hrd;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

/**
 * Step 0 of the registration in daftar_activity: email, password and the re-typed password. Every
 * edit is copied into the activity's accountFields (slots 0, 1, 2), so the values outlive this
 * fragment's views.
 */
public class DaftarUserInfoFragment extends Fragment {

    daftar_activity daftarActivity;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.daftar_user_info, container, false);
        // The host must be a daftar_activity.
        daftarActivity = (daftar_activity) container.getContext();

        // Reordering these ids would write each box into another slot and restore each box from
        // the wrong one.
        int[] boxes = {R.id.emailTxt, R.id.passwordTxt, R.id.retypePasswordTxt};
        for (int i = 0; i < boxes.length; i++) {
            EditText input = layout.findViewById(boxes[i]);
            // Restored before the watcher is attached, so restoring does not write back.
            input.setText(daftarActivity.accountFields.get(i));
            // A final copy of i, because the anonymous watcher can only capture an effectively
            // final value.
            final int slot = i;
            input.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Called on every change with the whole current text, so the slot always holds
                    // the full value rather than a delta.
                    daftarActivity.setAccountField(slot, s.toString());
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }
        return layout;
    }
}
