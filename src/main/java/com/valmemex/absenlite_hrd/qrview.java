/*
 * Shows the text from the launching intent's "kode" extra as a line of text and as a 500 by 500 QR
 * code, and lets the user send that text to one of three apps. onCreate reads the extra once and
 * keeps it in qrCode. It encodes the text with ZXing's MultiFormatWriter into a BitMatrix, then
 * turns that into a Bitmap with BarcodeEncoder. The share icon opens a bottom sheet with three
 * rows. Each row first checks that a target package is installed, then starts a plain-text
 * ACTION_SEND aimed at that package, reading qrCode at click time.
 */
package com.valmemex.absenlite_hrd;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.journeyapps.barcodescanner.BarcodeEncoder;

public class qrview extends AppCompatActivity {

    /**
     * Extras of the launching intent, read once in onCreate; its "kode" entry feeds both the text
     * view and the QR image.
     */
    Bundle extras;
    /**
     * Kept as a field so the share handlers, built later inside the click listener, can put the
     * same code in their messages.
     */
    String qrCode;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrview);

        // show the custom title layout in the action bar
        ActionBar abar = getSupportActionBar();
        // setDisplayOptions replaces every display flag, so leaving only DISPLAY_SHOW_CUSTOM hides
        // the default title in favour of the custom view set next.
        abar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        abar.setCustomView(R.layout.abs_layout);

        TextView judul = findViewById(R.id.tvTitle);
        judul.setText ("Kode Daftar");

        ImageView back = findViewById(R.id.backAction);

        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { finish(); }
        });

        extras = getIntent().getExtras();

        ImageView qrpict = findViewById(R.id.qrcode);
        TextView qrtext = findViewById(R.id.qrtext);

        // The visible text and the encoded image come from the same extra, so they always show the
        // same code.
        qrtext.setText (extras.getString("kode"));
        MultiFormatWriter encoder = new MultiFormatWriter();

        try {
            qrCode = extras.getString("kode");
            // 500 by 500 is the requested matrix size in pixels; the encoder fits the code, with
            // its default margin, into that square.
            BitMatrix bitmatrix = encoder.encode(qrCode,
                                                                 BarcodeFormat.QR_CODE,
                                                                 500,
                                                                 500);

            // BarcodeEncoder paints each set module of the matrix dark and each unset one light,
            // giving a bitmap of the matrix's size.
            BarcodeEncoder encoder_form = new BarcodeEncoder();
            Bitmap mybitmap = encoder_form.createBitmap (bitmatrix);
            qrpict.setImageBitmap(mybitmap);

        } catch (WriterException e) {
            // On an encoding failure the image stays empty, but the text line and sharing still
            // work because qrCode was assigned before encode ran.
            e.printStackTrace();
        }

        ImageView share = findViewById(R.id.share);

        share.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh sheet view is inflated on every tap of the share icon, so the three
                // listeners are attached anew each time and nothing carries over between openings.
                View view = getLayoutInflater().inflate(R.layout.share_dialog, null);
                LinearLayout whatsapp = view.findViewById(R.id.whatsapp);
                LinearLayout line = view.findViewById(R.id.line);
                LinearLayout gmail = view.findViewById(R.id.gmail);

                whatsapp.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PackageManager packageManager = getPackageManager();

                        Intent sharing = new Intent(Intent.ACTION_SEND);
                        sharing.setType("text/plain");
                        try {
                            // Only whether this lookup throws matters: NameNotFoundException skips
                            // the send and shows the short toast in the catch instead.
                            packageManager.getPackageInfo("com.whatsapp", PackageManager.GET_META_DATA);
                            sharing.setPackage("com.whatsapp");
                            sharing.putExtra(Intent.EXTRA_TEXT, "Kode Pendaftaran Karyawan Perusahaan Anda : \n"+qrCode);
                            // The chooser wraps an intent already limited by setPackage to one
                            // app, so the system picker offers only that target.
                            startActivity(Intent.createChooser(sharing, "Share with"));
                        } catch (PackageManager.NameNotFoundException e) {
                            Toast.makeText(qrview.this, "WhatsApp not Installed", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                line.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PackageManager packageManager = getPackageManager();

                        Intent sharing = new Intent(Intent.ACTION_SEND);
                        sharing.setType("text/plain");
                        try {
                            packageManager.getPackageInfo("jp.naver.line.android", PackageManager.GET_META_DATA);
                            sharing.setPackage("jp.naver.line.android");
                            sharing.putExtra(Intent.EXTRA_TEXT, "Kode Pendaftaran Karyawan Perusahaan Anda : \n"+qrCode);
                            startActivity(Intent.createChooser(sharing, "Share with"));
                        } catch (PackageManager.NameNotFoundException e) {
                            Toast.makeText(qrview.this, "Line not Installed", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                gmail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        PackageManager packageManager = getPackageManager();

                        Intent sharing = new Intent(Intent.ACTION_SEND);
                        sharing.setType("text/plain");
                        try {
                            packageManager.getPackageInfo("com.google.android.gm", PackageManager.GET_META_DATA);
                            sharing.setPackage("com.google.android.gm");
                            // Unlike the other two rows, this one adds a subject line and starts
                            // the intent directly, without a chooser.
                            sharing.putExtra(Intent.EXTRA_SUBJECT, "Kode Daftar");
                            sharing.putExtra(Intent.EXTRA_TEXT, "Berikut adalah kode untuk pendaftaran karyawan perusahaan anda :  \n\n"+qrCode);
                            startActivity(sharing);
                        } catch (PackageManager.NameNotFoundException e) {
                            Toast.makeText(qrview.this, "Gmail not Installed", Toast.LENGTH_SHORT).show();
                        }
                    }
                });

                BottomSheetDialog dialog = new BottomSheetDialog(qrview.this);
                dialog.setContentView(view);
                dialog.show();
            }
        });
    }
}
