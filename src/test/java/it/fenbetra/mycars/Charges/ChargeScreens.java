/*
 * Gives the charges tests one shared setup and a set of UI helpers driven through Robolectric.
 * setUp prepares a vehicle whose id newCharge uses, so charges are stored in the database before
 * any screen opens. openTab starts VehicleDetails, switches it to the charges page and keeps the
 * activity, fragment and list in fields. tap, actionItem, formFromFab and saveToTab read those
 * fields, so openTab must run first. The main looper is paused, so each helper that changes the UI
 * calls idle() before returning, and assertions see the posted results.
 */
package it.fenbetra.mycars.Charges;

import it.fenbetra.mycars.TestDb;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import it.fenbetra.mycars.Activities.AddEditCharge;
import it.fenbetra.mycars.Activities.VehicleDetails.ChargesFragment;
import it.fenbetra.mycars.Activities.VehicleDetails.VehicleDetails;
import it.fenbetra.mycars.Database.DBAdapterCharge;
import it.fenbetra.mycars.Database.DBAdapterVehicle;
import it.fenbetra.mycars.Database.DBHelper;
import it.fenbetra.mycars.Layout.BaseListFragment;
import it.fenbetra.mycars.Models.BaseModel;
import it.fenbetra.mycars.Models.Charge;
import it.fenbetra.mycars.Models.Vehicle;
import it.fenbetra.mycars.R;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** What the charges tests share: a vehicle the test enters, the vehicle's charges tab and the charge form. */
abstract class ChargeScreens {
    /**
     * Milliseconds in a day (86,400,000), used as now - n * DAY; the long literal keeps products
     * such as 10 * DAY in long arithmetic.
     */
    static final long DAY = 24L * 60 * 60 * 1000;
    /**
     * Read once per test instance, so every date a test builds is relative to the same instant.
     */
    final long now = System.currentTimeMillis();
    Application context;
    long vehicleId;
    VehicleDetails details;
    ChargesFragment fragment;
    RecyclerView list;

    @Before
    public void setUp() throws Exception {
        TestDb.resetSingletons();
        // Background loads run at once; their results are posted to the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        context = RuntimeEnvironment.getApplication();
        // The default vehicle has fuel type 1; a test can replace vehicleId with newVehicle(2)
        // before inserting charges, because newCharge and openTab read this field.
        vehicleId = newVehicle(1);
    }

    @After
    public void tearDown() {
        // Closes the database helper after every test, so the next test starts on a new one.
        DBHelper.getInstance(context).close();
    }

    /**
     * Creates a vehicle with fixed make, model and plate and the given fuel type, and returns the
     * id that create gives back.
     */
    long newVehicle(int fuelType) {
        return DBAdapterVehicle.getInstance(context).create(new Vehicle(null, null, "Fiat", "Panda", 1, fuelType, "AB123CD",
                null, null, null, null, null, 40f, null, 20f, null, 0f, null, null, null));
    }

    static void idle() {
        // Runs every task already queued on the paused main looper, including posted results of
        // background loads and view callbacks.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A total reading when distance is given, else a partial charge without distance. */
    Charge newCharge(int type, long date, float cost, Float distance, BaseModel child) {
        Charge charge = new Charge(null, type, null, vehicleId, null, date, cost, distance, distance == null, null);
        // The child is attached before create, so it is passed to the adapter together with the
        // charge; a null child leaves a charge with only its type, date and cost.
        charge.setChild(child);
        DBAdapterCharge.getInstance(context).create(charge);
        return charge;
    }

    void openTab() {
        Intent intent = new Intent(context, VehicleDetails.class).putExtra("vehicleId", vehicleId);
        // setup() takes the activity through create, start and resume, with the vehicle id as its
        // extra.
        details = Robolectric.buildActivity(VehicleDetails.class, intent).setup().get();
        ((ViewPager) details.findViewById(R.id.pager)).setCurrentItem(2);
        // Lets the pager attach the third page and deliver its load before the fragments are
        // searched.
        idle();
        // Keeps the last ChargesFragment found; if there is none, fragment stays null and the next
        // line throws.
        for (Fragment f : details.getSupportFragmentManager().getFragments())
            if (f instanceof ChargesFragment) fragment = (ChargesFragment) f;
        list = fragment.getView().findViewById(R.id.listCharges);
    }

    /** A tap (or a long press) on a row of the charges list. */
    void tap(int position, boolean longPress) {
        // Only rows that are laid out have a holder; for any other position this is null and the
        // call fails.
        View child = list.findViewHolderForAdapterPosition(position).itemView;
        // The centre of the row, in the list's own coordinates, because getX and getY are relative
        // to the parent.
        float x = child.getX() + child.getWidth() / 2f, y = child.getY() + child.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Advancing the clock by one second passes the long-press timeout while the finger is
        // still down; without it, the up event below counts as a plain tap.
        if (longPress) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        list.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        idle();
    }

    /** Clicks an item of the action mode that a long press started. */
    void actionItem(int id) throws Exception {
        // The action mode is private to BaseListFragment, so it is read by reflection; it is null
        // unless a long press started it.
        Field field = BaseListFragment.class.getDeclaredField("actionMode");
        field.setAccessible(true);
        ActionMode mode = (ActionMode) field.get(fragment);
        // Calls the fragment's handler directly with the menu item from the live mode, instead of
        // clicking a view.
        fragment.onActionItemClicked(mode, mode.getMenu().findItem(id));
    }

    /**
     * Walks the tree depth first and appends the text of each visible TextView (including EditText
     * and Button) followed by "|"; a hidden or gone view skips its whole subtree. For example, a
     * row showing "30 €" and "Other" gives "30 €|Other|".
     */
    static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) return "";
        String s = view instanceof TextView ? ((TextView) view).getText() + "|" : "";
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) s += texts(((ViewGroup) view).getChildAt(i));
        return s;
    }

    static Activity form(Intent intent) {
        // Builds and resumes AddEditCharge with the given intent, then idles so its loads finish.
        Activity form = Robolectric.buildActivity(AddEditCharge.class, intent).setup().get();
        idle();
        return form;
    }

    Activity formFromFab() {
        details.findViewById(R.id.fab).performClick();
        // Reuses the intent that VehicleDetails started for a result, so saveToTab can later match
        // the result to that request.
        return form(shadowOf(details).getNextStartedActivityForResult().intent);
    }

    /** Saves the form and hands its result back to the charges tab. */
    void saveToTab(Activity form) {
        save(form);
        // The shadow finds the pending request by the form's intent, so the form must have been
        // built from the started intent, as formFromFab does.
        shadowOf(details).receiveResult(form.getIntent(), Activity.RESULT_OK, new Intent());
        idle();
    }

    static void type(Activity form, int id, String text) {
        EditText field = form.findViewById(id);
        // The field is focused first, as a user would do it, and then given the text.
        field.requestFocus();
        field.setText(text);
    }

    static void select(Activity form, int spinnerId, int position) {
        ((Spinner) form.findViewById(spinnerId)).setSelection(position);
        // The spinner's selection listener runs from the looper, hence the idle.
        idle();
    }

    static void save(Activity form) {
        shadowOf(form).clickMenuItem(R.id.action_save);
        idle();
    }

    static String text(Activity form, int id) {
        // Works on any activity, and the tests use it on the details screen as well as on the
        // form.
        return ((TextView) form.findViewById(id)).getText().toString();
    }
}
