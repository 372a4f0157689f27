/*
 * Loads a record's image off the UI thread. The whole stream is read into memory so it can be
 * decoded twice: first for the bounds only, then with a power-of-two sample size chosen from the
 * requested size. Any failure is logged and yields null. onPostExecute then runs on the UI thread
 * and either sets the bitmap and reveals the container or leaves both views as they were.
 */
package it.fenbetra.mycars.tasks;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;

import it.fenbetra.mycars.Utils.FileUtils;
import it.fenbetra.mycars.Utils.Logger;

/**
 * Decodes the image stored under a record's image value (a file path or a URI string), scaled
 * down to about the requested size, and sets it on the target view. The optional container is
 * shown once the image is set.
 */
public class ImageLoadTask extends AsyncTask<Void, Void, Bitmap> {

    private final Context context;
    private final String path;
    private final ImageView target;
    private final View container;
    private final int reqWidth;
    private final int reqHeight;

    public ImageLoadTask(Context context, String path, ImageView target, View container, int reqWidth, int reqHeight) {
        // Only the application context is kept, so a task that outlives its screen does not hold
        // the activity.
        this.context = context.getApplicationContext();
        this.path = path;
        this.target = target;
        this.container = container;
        this.reqWidth = reqWidth;
        this.reqHeight = reqHeight;
    }

    @Override
    protected Bitmap doInBackground(Void... params) {
        if (path == null)
            return null;
        // A value starting with "/" is opened as a file; anything else is parsed as a URI and
        // opened through the content resolver. The try block closes the stream either way.
        try (InputStream in = path.startsWith("/") ? new FileInputStream(path)
                : context.getContentResolver().openInputStream(Uri.parse(path))) {
            // The data is buffered because a stream can be read only once, while both decode
            // passes need it.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            FileUtils.copyStream(in, out);
            byte[] data = out.toByteArray();

            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, options);
            int sample = 1;
            // The sample doubles while the next halving still covers both requested sides. For
            // 4000x3000 with a request of 1000x750, it goes to 2 and then 4 (1000x750), and stops
            // before 8 because 500 < 1000. A zero or negative request keeps sample 1, which means
            // full size.
            while (reqWidth > 0 && reqHeight > 0
                    && options.outWidth / (sample * 2) >= reqWidth && options.outHeight / (sample * 2) >= reqHeight)
                sample *= 2;
            options.inJustDecodeBounds = false;
            options.inSampleSize = sample;
            return BitmapFactory.decodeByteArray(data, 0, data.length, options);
        } catch (Exception e) {
            Logger.logVerbose("ImageLoadTask", "Can't load image " + path + ": " + e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(Bitmap bitmap) {
        // A null bitmap or a null target leaves the view and the container unchanged.
        if (bitmap == null || target == null)
            return;
        target.setImageBitmap(bitmap);
        if (container != null)
            container.setVisibility(View.VISIBLE);
    }
}
