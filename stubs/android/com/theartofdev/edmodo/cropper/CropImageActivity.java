// Stand-in for com.theartofdev.edmodo:android-image-cropper (not served by the registry),
// written from its callers in this app. The crop screen: picks an image with the system picker,
// centre-crops it to the requested aspect ratio, saves it in the cache dir and answers with its Uri
// (RESULT_OK), or with 204 and the error. Declare in the manifest:
// <activity android:name="com.theartofdev.edmodo.cropper.CropImageActivity" />
package com.theartofdev.edmodo.cropper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * No crop window is shown: unlike the library's screen, the user never moves or resizes the
 * selection, and EXTRA_GUIDELINES is never read.
 */
public class CropImageActivity extends Activity {

    static final int PICK_IMAGE_REQUEST_CODE = 200;
    private static final int MAX_SIDE = 2048; // larger pictures are decoded subsampled

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) return; // the picker is already open
        // Only existing images are offered; the library's picker also lists camera apps for taking
        // a new photo.
        Intent pick = new Intent(Intent.ACTION_GET_CONTENT)
                .setType("image/*").addCategory(Intent.CATEGORY_OPENABLE);
        try {
            startActivityForResult(pick, PICK_IMAGE_REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            try {
                startActivityForResult(new Intent(Intent.ACTION_PICK,
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI), PICK_IMAGE_REQUEST_CODE);
            } catch (ActivityNotFoundException e2) {
                finishWith(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, new CropImage.ActivityResult(null, e2));
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != PICK_IMAGE_REQUEST_CODE) return;
        if (resultCode != RESULT_OK) { // the user backed out of the picker
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        try {
            Uri source = data == null ? null : data.getData();
            if (source == null) throw new IOException("No image was picked");
            Uri cropped = crop(source, getIntent().getIntExtra(CropImage.EXTRA_ASPECT_X, 0),
                    getIntent().getIntExtra(CropImage.EXTRA_ASPECT_Y, 0));
            finishWith(RESULT_OK, new CropImage.ActivityResult(cropped, null));
        } catch (Exception | OutOfMemoryError e) {
            Exception error = e instanceof Exception ? (Exception) e : new Exception(e);
            finishWith(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, new CropImage.ActivityResult(null, error));
        }
    }

    /** Centre crop of the image at source to aspectX:aspectY (whole image when 0), as a JPEG file. */
    private Uri crop(Uri source, int aspectX, int aspectY) throws IOException {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        decode(source, opts);
        opts.inJustDecodeBounds = false;
        opts.inSampleSize = 1;
        while (Math.max(opts.outWidth, opts.outHeight) / opts.inSampleSize > MAX_SIDE) opts.inSampleSize *= 2;
        // Decoded as stored: unlike the library, EXIF orientation is not applied, so a photo saved
        // rotated is cropped and written sideways.
        Bitmap image = decode(source, opts);
        if (image == null) throw new IOException("Cannot decode image: " + source);

        int w = image.getWidth(), h = image.getHeight(), cw = w, ch = h;
        if (aspectX > 0 && aspectY > 0) {
            if ((long) w * aspectY > (long) h * aspectX) cw = (int) Math.max(1, (long) h * aspectX / aspectY);
            else ch = (int) Math.max(1, (long) w * aspectY / aspectX);
        }
        Bitmap out = Bitmap.createBitmap(image, (w - cw) / 2, (h - ch) / 2, cw, ch);

        File file = new File(getCacheDir(), "cropped_" + System.currentTimeMillis() + ".jpg");
        try (OutputStream os = new FileOutputStream(file)) {
            if (!out.compress(Bitmap.CompressFormat.JPEG, 90, os)) throw new IOException("Cannot write " + file);
        }
        return Uri.fromFile(file);
    }

    private Bitmap decode(Uri source, BitmapFactory.Options opts) throws IOException {
        try (InputStream in = getContentResolver().openInputStream(source)) {
            if (in == null) throw new IOException("Cannot open " + source);
            return BitmapFactory.decodeStream(in, null, opts);
        }
    }

    private void finishWith(int resultCode, CropImage.ActivityResult result) {
        setResult(resultCode, new Intent().putExtra(CropImage.CROP_IMAGE_EXTRA_RESULT, result));
        finish();
    }
}
