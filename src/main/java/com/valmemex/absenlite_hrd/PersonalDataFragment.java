/*
 * Builds the personal-data step and keeps its inputs in daftar_activity rather than in the
 * fragment. The text boxes and the gender radio write into profileFields as they change. The photo
 * picker stores the chosen Uri and its name, and the location button hands control to the
 * activity's map picker. Views are filled from the stored values before any listener is attached,
 * so recreating the fragment restores the step without writing anything back.
 */
package com.valmemex.absenlite_hrd;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * Step 1 of the registration in daftar_activity: name, gender, address, phone, NIK and the KTP
 * photo. Edits go into the activity's profileFields (0 name, 1 gender L or P, 2 address, 3 phone,
 * 4 the photo's file name, 5 NIK); the photo itself is handed on with setPhotoUri.
 */
public class PersonalDataFragment extends Fragment {

    static final int PICK_PHOTO = 21;

    daftar_activity daftarActivity;
    /** Shows daftarActivity.locationDetail; daftar_activity updates it after a map pick. */
    TextView locationNameView;
    TextView photoNameView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.daftar_personal_data, container, false);
        daftarActivity = (daftar_activity) container.getContext();

        // Indexed like profileFields. A 0 marks a slot that is not filled from a text box (1
        // gender, 4 photo name), and the loop skips it.
        int[] boxes = {R.id.namaTxt, 0, R.id.alamatTxt, R.id.hpTxt, 0, R.id.nikTxt};
        for (int i = 0; i < boxes.length; i++) {
            if (boxes[i] == 0) {
                continue;
            }
            EditText input = layout.findViewById(boxes[i]);
            input.setText(daftarActivity.profileFields.get(i));
            // Captured by the watcher, which needs an effectively final value.
            final int slot = i;
            input.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    daftarActivity.setProfileField(slot, s.toString());
                }

                @Override
                public void afterTextChanged(Editable s) {

                }
            });
        }

        RadioGroup gender = layout.findViewById(R.id.jkGroup);
        ((RadioButton) layout.findViewById(R.id.jkL)).setChecked(daftarActivity.profileFields.get(1).equals("L"));
        ((RadioButton) layout.findViewById(R.id.jkP)).setChecked(daftarActivity.profileFields.get(1).equals("P"));
        // The buttons were set before this listener is attached, so restoring does not write back.
        // A stored value other than L or P leaves both buttons unchecked.
        gender.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any id other than jkL, including -1 when the group is cleared, is stored as P.
                daftarActivity.setProfileField(1, checkedId == R.id.jkL ? "L" : "P");
            }
        });

        photoNameView = layout.findViewById(R.id.namaLampiran);
        // Slot 4 holds the name of a photo picked earlier, so returning to this step shows it
        // again.
        photoNameView.setText(daftarActivity.profileFields.get(4));
        layout.findViewById(R.id.pilihFoto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.setType("image/*");
                // Started from the fragment, so the result comes back to this fragment's
                // onActivityResult, matched by PICK_PHOTO.
                startActivityForResult(intent, PICK_PHOTO);
            }
        });

        locationNameView = layout.findViewById(R.id.locName);
        locationNameView.setText(daftarActivity.locationDetail);
        layout.findViewById(R.id.setLokasi).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                daftarActivity.openMapPicker(1);
            }
        });
        return layout;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick, or a result without a Uri, leaves the earlier photo and name in place.
        if (requestCode == PICK_PHOTO && resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
            Uri photo = data.getData();
            // The shown name is the Uri's last path segment, not a display name queried from the
            // provider.
            String name = photo.getLastPathSegment();
            daftarActivity.setPhotoUri(photo);
            daftarActivity.setProfileField(4, name);
            photoNameView.setText(name);
        }
    }
}
