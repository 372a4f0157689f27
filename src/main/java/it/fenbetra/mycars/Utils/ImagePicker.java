/*
 * Short-lived activity that picks its job from how the intent action ends. For the camera it
 * creates an empty file and hands that file's Uri to the capture app. For the gallery it creates
 * the file and later copies the picked content into it. Any other action just returns result 3.
 * The target file is kept in the instance state, so the result can still be handled if the
 * activity is recreated while the other app is open. On success the result code equals the request
 * code (1 or 2); otherwise the file is deleted and the activity finishes without setting a result.
 */
package it.fenbetra.mycars.Utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;

import it.fenbetra.mycars.R;

/**
 * Answers the image actions of the add/edit screens: getImageFromCamera (result 1),
 * getImageFromGallery (result 2), both with the image's Uri in the "uri" extra, and deleteImage
 * (result 3). Images are kept in the app's folder and exposed through the FileProvider.
 */
public class ImagePicker extends Activity {

    private static final int REQUEST_CAMERA = 1;
    private static final int REQUEST_GALLERY = 2;

    private File imageFile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restored instance only reloads the target file and must not launch another picker; the
        // pending result arrives in onActivityResult.
        if (savedInstanceState != null) {
            imageFile = (File) savedInstanceState.getSerializable("imageFile");
            return;
        }
        // String.valueOf turns a missing action into "null", which falls into the result 3 branch.
        String action = String.valueOf(getIntent().getAction());
        try {
            if (action.endsWith("getImageFromCamera")) {
                imageFile = newImageFile();
                Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                intent.putExtra(MediaStore.EXTRA_OUTPUT, FileUtils.getUri(this, imageFile.getPath()));
                // Write permission lets the camera app save into the Uri.
                intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                startActivityForResult(intent, REQUEST_CAMERA);
            } else if (action.endsWith("getImageFromGallery")) {
                imageFile = newImageFile();
                startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), REQUEST_GALLERY);
            } else {
                setResult(3);
                finish();
            }
        } catch (ActivityNotFoundException e) {
            // With no app to handle the request, the activity closes without a result and no file
            // is left to track.
            finish();
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("imageFile", imageFile);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        boolean done = resultCode == RESULT_OK && imageFile != null;
        try {
            if (done && requestCode == REQUEST_GALLERY) {
                done = data != null && data.getData() != null;
                if (done)
                    FileUtils.copyStream(getContentResolver().openInputStream(data.getData()), new FileOutputStream(imageFile));
            }
        } catch (Exception e) {
            Logger.logError("ImagePicker", "Can't copy image: " + e);
            done = false;
        }
        // A zero-length file means nothing was saved, e.g. the camera returned OK without writing,
        // and it is treated as a failure.
        if (done && imageFile.length() > 0) {
            Uri uri = FileUtils.getUri(this, imageFile.getPath());
            setResult(requestCode, new Intent().putExtra("uri", uri));
        } else if (imageFile != null) {
            imageFile.delete();
        }
        finish();
    }

    private File newImageFile() {
        File dir = new File(Environment.getExternalStorageDirectory(), getString(R.string.app_name));
        dir.mkdirs();
        return new File(dir, FileUtils.timestampedName(".jpg"));
    }
}
