/*
 * Base for the vehicle tests. setUp resets the singletons, runs AsyncTasks inline and builds Home,
 * whose vehicles list the helpers read and touch. The helpers act as a user: the FAB opens the
 * form, and fill and save complete it. Results are passed between activities by hand, so save
 * returns the form's result to Home under the intent openForm kept in started. When a test only
 * needs stored rows, refuel writes charges straight through the database adapter. openForm must
 * run before save, since save relays the result for the intent openForm recorded.
 */
package it.fenbetra.mycars.Vehicles;

import it.fenbetra.mycars.TestDb;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import it.fenbetra.mycars.Activities.AddEditVehicle;
import it.fenbetra.mycars.Activities.Home.Home;
import it.fenbetra.mycars.Activities.VehicleDetails.VehicleDetails;
import it.fenbetra.mycars.Database.DBAdapterCharge;
import it.fenbetra.mycars.Database.DBAdapterVehicle;
import it.fenbetra.mycars.Database.DBHelper;
import it.fenbetra.mycars.Models.Charge;
import it.fenbetra.mycars.Models.ChargeRefuel;
import it.fenbetra.mycars.Models.Vehicle;
import it.fenbetra.mycars.R;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** What a user does on Home's vehicles tab and in the vehicle form, shared by the vehicle tests. */
abstract class VehicleScreens {
    /**
     * The L makes this long, so products such as days * DAY use long arithmetic: 30 days is
     * 2,592,000,000 ms, past int's largest value.
     */
    static final long DAY = 24L * 60 * 60 * 1000;
    Context context;
    Home home;
    /**
     * Set by openForm; save passes it to Home's receiveResult so the result matches the request
     * Home made.
     */
    Intent started;

    @Before
    public void setUp() throws Exception {
        TestDb.resetSingletons();
        // AsyncTasks run on the calling thread, so their database work is done before each
        // assertion.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        context = RuntimeEnvironment.getApplication();
        home = Robolectric.buildActivity(Home.class).setup().get();
        idle();
    }

    @After
    public void tearDown() {
        // Clears the inline executor so it does not carry over to later tests.
        ShadowPausedAsyncTask.reset();
        DBHelper.getInstance(context).close();
    }

    static void idle() {
        ShadowLooper.idleMainLooper();
    }

    RecyclerView list() {
        return home.findViewById(R.id.listVehicles);
    }

    /** The form as the FAB opens it, or as the last started intent asks. */
    AddEditVehicle openAdd() {
        // The FAB click starts the form intent, which openForm then reads.
        home.findViewById(R.id.fab).performClick();
        return openForm();
    }

    AddEditVehicle openForm() {
        started = shadowOf(home).getNextStartedActivity();
        assertEquals(AddEditVehicle.class.getName(), started.getComponent().getClassName());
        // Built from the started intent, so extras such as vehicleId reach the form.
        return Robolectric.buildActivity(AddEditVehicle.class, started).setup().get();
    }

    static void set(android.app.Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    /** Spinner rows (row 0 is the hint): type 1 car, 2 motorbike, 4 van; fuel 1 gasoline, 4 gasoline + electric, 5 diesel, 6 electric. */
    static void fill(AddEditVehicle form, String manufacturer, String model, int typeRow, int fuelRow, String km, String plate) {
        set(form, R.id.editTextManufacturer, manufacturer);
        set(form, R.id.editTextModel, model);
        ((Spinner) form.findViewById(R.id.spinnerVehicleType)).setSelection(typeRow);
        ((Spinner) form.findViewById(R.id.spinnerFuelType)).setSelection(fuelRow);
        // Idling after the fuel choice lets the form react to it, such as showing or hiding the
        // hybrid row, before more fields are set.
        idle();
        set(form, R.id.editTextDistance, km);
        set(form, R.id.editTextNumberPlate, plate);
    }

    /** Taps save; a form that finishes hands its result back to Home, as Android does. */
    void save(AddEditVehicle form) {
        shadowOf(form).clickMenuItem(R.id.action_save);
        idle();
        // A form that refused its input stays open; then no result is relayed, and the test can
        // read its toast.
        if (form.isFinishing())
            shadowOf(home).receiveResult(started, shadowOf(form).getResultCode(), shadowOf(form).getResultIntent());
        idle();
    }

    long add(String manufacturer, String model, int typeRow, int fuelRow, String km, String plate) {
        AddEditVehicle form = openAdd();
        fill(form, manufacturer, model, typeRow, fuelRow, km, plate);
        save(form);
        List<Vehicle> all = DBAdapterVehicle.getInstance(context).getAll();
        // The id of the last row getAll returns is taken as the new vehicle's.
        return all.get(all.size() - 1).getId();
    }

    void touch(int position, boolean longPress) {
        View item = list().getChildAt(position);
        // Centre of the row in the list's own coordinates, since getX and getY are relative to the
        // parent.
        float x = item.getX() + item.getWidth() / 2f, y = item.getY() + item.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // For a long press, advancing the looper one second passes the long-press timeout before
        // the finger lifts, so the list sees a long press and not a tap.
        if (longPress) ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        list().dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    static View find(View view, String text) {
        // Depth-first search that matches only shown text views, so hidden views with the same
        // text are skipped; the first match is returned.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) return view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        return null;
    }

    /** Long-presses a row and taps an item of the action mode bar. */
    void action(int position, int title) {
        touch(position, true);
        // The action mode item is found by its label text in Home's window and must exist before
        // it is clicked.
        View item = find(home.getWindow().getDecorView(), context.getString(title));
        assertNotNull(context.getString(title), item);
        item.performClick();
        idle();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    List<String> titles() {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list().getChildCount(); i++)
            titles.add(text(list().getChildAt(i), R.id.title));
        return titles;
    }

    void refuel(long vehicleId, int tank, long date, float distance, float liters, float cost) {
        // Writes a charge with its refuel child straight through the adapter, skipping the form;
        // the date, cost, distance, tank and amount come from the parameters.
        Charge charge = new Charge(null, 1, null, vehicleId, null, date, cost, distance, false, null);
        charge.setChild(new ChargeRefuel(null, tank, liters, 1.5f, null));
        DBAdapterCharge.getInstance(context).create(charge);
    }

    VehicleDetails details(long vehicleId) {
        // The vehicleId extra names the vehicle the screen loads.
        return details(new Intent(context, VehicleDetails.class).putExtra("vehicleId", vehicleId));
    }

    static VehicleDetails details(Intent intent) {
        VehicleDetails details = Robolectric.buildActivity(VehicleDetails.class, intent).setup().get();
        idle();
        return details;
    }

    static File png(File file) throws Exception {
        try (OutputStream out = new FileOutputStream(file)) {
            // A 40 by 20 picture; the tests recognise it by its width of 40.
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
