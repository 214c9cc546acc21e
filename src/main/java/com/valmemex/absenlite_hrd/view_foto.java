/*
 * Loads one photo from the server's upload folder, named by the launching intent's "foto" extra,
 * into an image view, with a progress bar shown while the load runs. Glide's listener hides the
 * bar on both success and failure.
 */
package com.valmemex.absenlite_hrd;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

public class view_foto extends AppCompatActivity {

    ApiUrls apiConfig;

    ImageView photoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_foto);

        Bundle extras = getIntent().getExtras();
        // The file name is appended to the upload path as given; e.g. a.jpg becomes base URL +
        // absensi_lite/filesupload/a.jpg.
        String foto = extras.getString("foto");

        apiConfig = new ApiUrls();

        photoView = findViewById(R.id.detail_foto);
        ProgressBar prom = findViewById(R.id.loadFoto);
        prom.setVisibility(View.VISIBLE);

        // The spinner goes once the photo has loaded or failed.
        Glide.with(view_foto.this)
                .load(apiConfig.getBaseUrl() + "absensi_lite/filesupload/" + foto)
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        prom.setVisibility(View.GONE);
                        // Returning false lets Glide carry on with its own handling, so its normal
                        // failure handling for the view still runs after the bar is hidden.
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        prom.setVisibility(View.GONE);
                        // Returning false here too means Glide still sets the loaded drawable on
                        // photoView itself.
                        return false;
                    }
                })
                .into(photoView);
    }
}
