/*
 * Shows one image full screen: the path comes from the "imagePath" intent extra and is handed to
 * an ImageLoadTask together with the TouchImageView and the display size. If getting the display
 * size or starting the task throws, a short toast says the image can't be loaded instead.
 */
package it.fenbetra.mycars.Utils;

import android.graphics.Point;
import android.os.Bundle;
import android.view.Display;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import it.fenbetra.mycars.Layout.TouchImageView;
import it.fenbetra.mycars.R;
import it.fenbetra.mycars.tasks.ImageLoadTask;

public class FullScreenImage extends AppCompatActivity {
    /**
     * Launch full screen
     *
     * @param savedInstanceState bundle
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, because Android rejects feature
        // requests once content has been set.
        this.getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.fullscreen_image);

        String filePath = this.getIntent().getStringExtra("imagePath");

        // view
        TouchImageView img = findViewById(R.id.image);

        // get screen size
        try {
            Display display = this.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            ImageLoadTask task = new ImageLoadTask(this, filePath, img, null, size.x, size.y);
            task.execute();
        } catch (Exception e) {
            // toast
            Toast.makeText(this, getString(R.string.cantLoadImage), Toast.LENGTH_SHORT).show();
        }
    }
}
