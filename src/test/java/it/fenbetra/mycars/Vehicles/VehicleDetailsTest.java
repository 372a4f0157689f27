/*
 * Tests the vehicle details activity. A tap in Home's list starts it, its drawer moves the pager
 * across four tabs, and its edit menu round-trips through AddEditVehicle. The summary and data
 * tabs show figures worked out from stored charges and vehicle fields. The photo tests write real
 * PNG files under native graphics, pass them through ImagePicker and the form, then check what is
 * stored and what is drawn. Home, the form helpers and the database reset come from
 * VehicleScreens, so each test starts with Home built on a fresh database.
 */
package it.fenbetra.mycars.Vehicles;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import it.fenbetra.mycars.Activities.AddEditVehicle;
import it.fenbetra.mycars.Activities.VehicleDetails.SummaryFragment;
import it.fenbetra.mycars.Activities.VehicleDetails.VehicleDetails;
import it.fenbetra.mycars.Activities.VehicleDetails.VehicleDetailsFragment;
import it.fenbetra.mycars.Database.DBAdapterVehicle;
import it.fenbetra.mycars.Models.Vehicle;
import it.fenbetra.mycars.R;
import it.fenbetra.mycars.Utils.FullScreenImage;
import it.fenbetra.mycars.Utils.ImagePicker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The details screen of a vehicle, its summary and data tabs, and its photo (attached, removed, shown full screen). */
@RunWith(RobolectricTestRunner.class)
public class VehicleDetailsTest extends VehicleScreens {

    /**
     * Returns the root view of the first attached fragment of the given class, or null when none
     * is attached.
     */
    private static View page(VehicleDetails details, Class<?> type) {
        for (Fragment f : details.getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return f.getView();
        return null;
    }

    /** Stores a picture file as the vehicle's photo, which the storage permission lets the app read. */
    private long withPhoto(long vehicleId) throws Exception {
        Vehicle vehicle = DBAdapterVehicle.getInstance(context).get(vehicleId);
        // Writes the 40 by 20 PNG that png makes into the cache dir and stores its file path as
        // the image.
        vehicle.setImage(png(new File(context.getCacheDir(), "photo.png")).getPath());
        DBAdapterVehicle.getInstance(context).update(vehicleId, vehicle);
        // The grant is made on Home's application, which every activity built here shares, so the
        // details screen may read the stored path.
        shadowOf(home.getApplication()).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        return vehicleId;
    }

    @Test
    public void tappingAVehicleOpensItsDetailsWhoseDrawerMovesBetweenTheFourTabsAndWhoseDataMenuEditsIt() {
        add("Fiat", "Panda", 1, 1, "0", "AB123CD");
        touch(0, false);
        // add leaves one row, and the tap at position 0 must start the details screen for it.
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(VehicleDetails.class.getName(), open.getComponent().getClassName());
        VehicleDetails details = details(open);
        assertEquals("Fiat Panda", details.getTitle().toString());
        TabLayout tabs = details.findViewById(R.id.tabs);
        assertEquals(4, tabs.getTabCount());
        assertEquals("Deadlines", tabs.getTabAt(3).getText().toString());
        NavigationView drawer = details.findViewById(R.id.navigation_view);
        ViewPager pager = details.findViewById(R.id.pager);
        // Pairs of drawer item and the pager page it must select. Each page differs from the
        // previous pair's, so a drawer item that changed nothing would fail.
        int[][] items = {{R.id.dr_charges, 2}, {R.id.dr_deadlines, 3}, {R.id.dr_summary, 0}, {R.id.dr_data, 1}};
        for (int[] item : items) {
            assertTrue(drawer.getMenu().findItem(item[0]).isVisible());
            drawer.getMenu().performIdentifierAction(item[0], 0);
            idle();
            assertEquals(item[1], pager.getCurrentItem());
        }

        shadowOf(details).clickMenuItem(R.id.action_edit);
        Intent edit = shadowOf(details).getNextStartedActivity();
        AddEditVehicle form = Robolectric.buildActivity(AddEditVehicle.class, edit).setup().get();
        assertEquals("Panda", text(form.getWindow().getDecorView(), R.id.editTextModel));
        set(form, R.id.editTextModel, "Panda 4x4");
        shadowOf(form).clickMenuItem(R.id.action_save);
        // Results are passed between activities by hand here: the form's code and intent go to
        // details, which then shows the new model in its title.
        shadowOf(details).receiveResult(edit, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        idle();
        assertEquals("Fiat Panda 4x4", details.getTitle().toString());
    }

    @Test
    public void summaryTabShowsTheTotalAndTheRealEfficienciesInTheUnitsOfTheFuel() {
        // Fuel row 4 is gasoline + electric, so tank 1 is reported in litres and tank 2 in kWh.
        long id = add("Toyota", "Prius", 1, 4, "0", "");
        long now = System.currentTimeMillis();
        refuel(id, 1, now - 10 * DAY, 500f, 30f, 40f);
        refuel(id, 1, now, 1100f, 25f, 35f);
        refuel(id, 2, now - 20 * DAY, 100f, 10f, 5f);
        refuel(id, 2, now - 15 * DAY, 300f, 5f, 20f);
        View summary = page(details(id), SummaryFragment.class);
        // The costs of the four refuels add up to the total: 40 + 35 + 5 + 20 = 100 €.
        assertEquals("100 €", text(summary, R.id.totalCharges));
        assertEquals("Efficiency (Gasoline):", text(summary, R.id.labelEfficiency1));
        // Each fuel gets its own figure from its own tank's charges only: tank 1 from the readings
        // 500 and 1100, tank 2 from 100 and 300.
        assertEquals("20 km / L", text(summary, R.id.averageEfficiency1));
        assertEquals(View.VISIBLE, summary.findViewById(R.id.rowEfficiency2).getVisibility());
        assertEquals("Efficiency (Electric):", text(summary, R.id.labelEfficiency2));
        assertEquals("20 km / kWh", text(summary, R.id.averageEfficiency2));
    }

    @Test
    public void dataTabListsTheVehicleRowsNotesAndPhoto() throws Exception {
        AddEditVehicle form = openAdd();
        fill(form, "Fiat", "Panda", 1, 1, "0", "AB123CD");
        set(form, R.id.editTextMatriculation, "05032016");
        set(form, R.id.editTextPower, "50");
        set(form, R.id.editTextWeight, "1000");
        set(form, R.id.editTextTank1, "40");
        set(form, R.id.editTextConsumption1, "20");
        set(form, R.id.editTextNotes, "Winter tyres");
        // The form turns the typed digits 05032016 into 05/03/2016, as the registration row below
        // shows.
        save(form);
        // The photo is added after the save so the update overwrites the saved row, and details is
        // built afterwards so it loads the photo; getAll().get(0) is the only vehicle.
        View data = page(details(withPhoto(DBAdapterVehicle.getInstance(context).getAll().get(0).getId())), VehicleDetailsFragment.class);
        RecyclerView rows = data.findViewById(R.id.listInfo);
        List<String> lines = new ArrayList<>();
        for (int i = 0; i < rows.getChildCount(); i++)
            lines.add(text(rows.getChildAt(i), R.id.title) + " " + text(rows.getChildAt(i), R.id.value));
        // Power over weight is 50 kW over 1000 kg = 1 t, giving 50 kW / t; tank and efficiency
        // come from the typed 40 and 20.
        assertEquals(Arrays.asList("Fuel: Gasoline", "Number plate: AB123CD", "Registration date: 05/03/2016", "Power: 50 kW",
                "Weight: 1000 kg", "Power / weight: 50 kW / t", "Tank 1: 40.0 L", "Efficiency: 20.0 km / L"), lines);
        assertEquals("Winter tyres", text(data, R.id.textViewNotes2));
        assertEquals(View.VISIBLE, data.findViewById(R.id.imageCard).getVisibility());
        assertNotNull(((ImageView) data.findViewById(R.id.image)).getDrawable());
    }

    /** Runs the picker for one chooser entry (a camera writes its picture) and hands its answer to the form. */
    private void pick(AddEditVehicle form, Intent chooser, Intent choice, Intent answer) throws Exception {
        // Built from the chosen entry; what the picker starts is read back, and the remove entry
        // may start nothing, so asked can be null.
        ImagePicker picker = Robolectric.buildActivity(ImagePicker.class, choice).setup().get();
        Intent asked = shadowOf(picker).getNextStartedActivity();
        // When the picker asks for EXTRA_OUTPUT, a 30 by 30 PNG is written to that uri as a camera
        // would, which is why the camera photo later measures 30 wide.
        if (asked != null && asked.hasExtra(MediaStore.EXTRA_OUTPUT))
            try (OutputStream out = context.getContentResolver().openOutputStream(asked.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
                Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        // The gallery answer carries the picked uri; the camera answer is null because the picture
        // is already at EXTRA_OUTPUT.
        if (asked != null)
            shadowOf(picker).receiveResult(asked, Activity.RESULT_OK, answer);
        // The picker must finish on its own once it has handled the answer, or at once when it
        // started nothing.
        assertTrue(picker.isFinishing());
        // The picker's result goes to the form under the chooser intent the form started, and then
        // the form is saved.
        shadowOf(form).receiveResult(chooser, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        save(form);
    }

    private int photoWidth() {
        // Width of the bitmap in Home's first row, used to tell the 40-wide gallery PNG from the
        // 30-wide camera one.
        return ((BitmapDrawable) ((ImageView) list().getChildAt(0).findViewById(R.id.image)).getDrawable()).getBitmap().getWidth();
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void photoChooserAttachesFromGalleryOrCameraAndRemovesThePhoto() throws Exception {
        AddEditVehicle form = openAdd();
        fill(form, "Fiat", "Panda", 1, 1, "0", "AB123CD");
        form.findViewById(R.id.fab).performClick();
        Intent chooser = shadowOf(form).getNextStartedActivity();
        // The chooser's main intent is the remove entry; the extra initial intents hold camera at
        // index 0 and gallery at index 1.
        Intent remove = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        Intent camera = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[0];
        Intent gallery = (Intent) chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS)[1];
        for (Intent choice : new Intent[]{remove, camera, gallery})
            assertEquals(ImagePicker.class.getName(), context.getPackageManager().resolveActivity(choice, 0).activityInfo.name);

        Uri fromGallery = Uri.fromFile(png(new File(context.getCacheDir(), "gallery.png")));
        pick(form, chooser, gallery, new Intent().setData(fromGallery));
        String image = DBAdapterVehicle.getInstance(context).getAll().get(0).getImage();
        // The picked file uri is not stored as is: the saved image is a content uri under the
        // app's provider authority.
        assertTrue(image, image.startsWith("content://it.fenbetra.mycars.provider/"));
        // 40 is the width png writes, so the gallery picture is the one shown in the list.
        assertEquals(40, photoWidth());

        action(0, R.string.menu_edit);
        // The edit action started a new form intent, and openForm builds the form from it.
        pick(openForm(), chooser, camera, null);
        // 30 is the width the camera step wrote, so the camera photo replaced the gallery one.
        assertEquals(30, photoWidth());

        action(0, R.string.menu_edit);
        pick(openForm(), chooser, remove, null);
        // The remove entry leaves the saved vehicle with no image.
        assertNull(DBAdapterVehicle.getInstance(context).getAll().get(0).getImage());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void tappingThePhotoOpensTheFullScreenViewerThatZooms() throws Exception {
        // Native graphics mode lets the PNG decode for real, so the image matrix reflects actual
        // scaling.
        VehicleDetails details = details(withPhoto(add("Fiat", "Panda", 1, 1, "0", "AB123CD")));
        page(details, VehicleDetailsFragment.class).findViewById(R.id.image).performClick();
        Intent full = shadowOf(details).getNextStartedActivity();
        assertEquals(FullScreenImage.class.getName(), full.getComponent().getClassName());
        FullScreenImage viewer = Robolectric.buildActivity(FullScreenImage.class, full).setup().get();
        idle();
        ImageView image = viewer.findViewById(R.id.image);
        assertNotNull(image.getDrawable());
        float[] values = new float[9];
        image.getImageMatrix().getValues(values);
        // values[0] is the matrix x scale once the image is fitted, the base for the zoom check.
        float fitted = values[0];
        // Two fingers moving apart
        long t = SystemClock.uptimeMillis();
        // The first finger goes down at 100,100 before the second finger joins.
        image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
        MotionEvent.PointerProperties[] props = {new MotionEvent.PointerProperties(), new MotionEvent.PointerProperties()};
        props[1].id = 1;
        for (int step = 0; step <= 5; step++) {
            MotionEvent.PointerCoords[] coords = {new MotionEvent.PointerCoords(), new MotionEvent.PointerCoords()};
            // Finger 0 moves from 100,100 to 0,0 and finger 1 from 200,200 to 300,300, so their
            // spacing grows from about 141 to 424 pixels, three times as wide.
            coords[0].x = coords[0].y = 100 - step * 20;
            coords[1].x = coords[1].y = 200 + step * 20;
            // Step 0 reports the second finger going down, with pointer index 1 packed into the
            // action; the later steps are moves.
            int action = step == 0 ? MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) : MotionEvent.ACTION_MOVE;
            image.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * (step + 1), action, 2, props, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        image.getImageMatrix().getValues(values);
        // The check needs a scale above 1.5 times the fitted one, below the threefold finger
        // spread.
        assertTrue(fitted + " zoomed to " + values[0], values[0] > 1.5f * fitted);
    }
}
