/*
 * Robolectric UI tests of a vehicle's deadlines tab, which is page 3 of the VehicleDetails pager,
 * and of the AddEditDeadline form. setUp stores one vehicle. Deadlines are entered either directly
 * through DBAdapterDeadline or through the form, and openTab must run before any helper that reads
 * details, fragment or list. Rows are awaited by idling the main looper with short real sleeps in
 * between, and touches, menu items and dialog buttons are simulated. Results are checked in the
 * views, the database, and the alarms recorded by the shadow AlarmManager.
 */
package it.fenbetra.mycars.Deadlines;

import it.fenbetra.mycars.TestDb;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import it.fenbetra.mycars.Activities.AddEditDeadline;
import it.fenbetra.mycars.Activities.VehicleDetails.DeadlinesFragment;
import it.fenbetra.mycars.Activities.VehicleDetails.VehicleDetails;
import it.fenbetra.mycars.Annotations.StringHolder;
import it.fenbetra.mycars.Database.*;
import it.fenbetra.mycars.Models.*;
import it.fenbetra.mycars.R;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Listing, adding, editing and deleting deadlines from a vehicle's deadlines tab. */
@RunWith(RobolectricTestRunner.class)
public class DeadlinesTest {
    private static final long DAY = 24L * 60 * 60 * 1000;
    private Context context;
    /**
     * Id returned by create for the vehicle that every deadline in a test belongs to.
     */
    private long vehicleId;
    private VehicleDetails details;
    /**
     * Set by openTab, together with details. The helpers that read them fail until the tab has
     * been opened.
     */
    private DeadlinesFragment fragment;

    @Before
    public void setUp() throws Exception {
        TestDb.resetSingletons();
        context = RuntimeEnvironment.getApplication();
        vehicleId = DBAdapterVehicle.getInstance(context).create(new Vehicle(null, null, "Fiat", "Panda", 1, 1,
                "AB123CD", null, null, null, null, null, 40f, null, null, null, 0f, null, null, null));
    }

    @After
    public void tearDown() {
        DBHelper.getInstance(context).close();
    }

    /**
     * Runs the main looper tasks that fall due within the given number of milliseconds.
     */
    private static void idle(long ms) {
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /**
     * Up to 200 rounds of a 20 ms idle followed by a 25 ms real sleep, about 5 s in all, so that
     * work done off the main thread can finish. One more idle and the final assert make a timeout
     * fail the test.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++, Thread.sleep(25)) idle(20);
        idle(20);
        assertTrue(done.getAsBoolean());
    }

    /**
     * Stores the deadline together with its child, and with an alarm where create makes one. The
     * returned object has its ids filled in, which tests use afterwards.
     */
    private Deadline enter(int type, Long start, long end, BaseModel child, String notes, String image) {
        Deadline deadline = new Deadline(null, type, null, vehicleId, null, image, start, end, notes);
        deadline.setChild(child);
        DBAdapterDeadline.getInstance(context).create(deadline);
        return deadline;
    }

    /**
     * Opens the activity with the vehicle's id, moves the pager to the deadlines page and picks
     * the DeadlinesFragment out of the fragment manager, then waits for the expected rows.
     */
    private void openTab(int rows) throws Exception {
        details = Robolectric.buildActivity(VehicleDetails.class,
                new Intent(context, VehicleDetails.class).putExtra("vehicleId", vehicleId)).setup().get();
        ((ViewPager) details.findViewById(R.id.pager)).setCurrentItem(3);
        for (Fragment f : details.getSupportFragmentManager().getFragments())
            if (f instanceof DeadlinesFragment) fragment = (DeadlinesFragment) f;
        waitForRows(rows);
    }

    private RecyclerView list() {
        return fragment.getView().findViewById(R.id.listDeadlines);
    }

    private void waitForRows(int rows) throws InterruptedException {
        // The child count is also checked, so that row(position) finds laid-out view holders. With
        // 0 rows only the adapter count matters.
        waitFor(() -> list().getAdapter() != null && list().getAdapter().getItemCount() == rows
                && (rows == 0 || list().getChildCount() == rows));
    }

    private View row(int position) {
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, so call this
        // only after waitForRows.
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    /** A tap or a long press on a row, as the finger gives it to the list. */
    private void touch(int position, boolean longPress) {
        View row = row(position);
        // getX/getY are relative to the parent, which is the list here, so this is the row's
        // centre in the coordinates the list receives.
        float x = row.getX() + row.getWidth() / 2f, y = row.getY() + row.getHeight() / 2f;
        long down = SystemClock.uptimeMillis();
        list().dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        // Held 700 ms, the press counts as a long press; held 10 ms, it counts as a tap.
        idle(longPress ? 700 : 10);
        list().dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // Lets click handling, action modes and dialogs started by the touch run.
        idle(400);
    }

    private static String text(View root, int... ids) {
        StringBuilder out = new StringBuilder();
        // Joins the texts of the given ids with '|'.
        for (int id : ids) out.append(out.length() > 0 ? "|" : "").append(((TextView) root.findViewById(id)).getText());
        // Turns each pair of spaces into one, so that comparisons do not depend on doubled
        // spacing.
        return out.toString().replace("  ", " ");
    }

    /**
     * Depth-first walk that skips invisible or gone views with all their children. It appends the
     * text of each visible TextView, which includes EditTexts and buttons, followed by '|'.
     */
    private static void texts(View view, StringBuilder out) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) out.append(((TextView) view).getText()).append('|');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
    }

    private static long date(int day, int month, int year, int hour) {
        // Month is 1-based and converted to Calendar's 0-based value, in the local time zone. For
        // example date(1, 3, 2030, 0) is midnight on 1 March 2030.
        return new java.util.GregorianCalendar(year, month - 1, day, hour, 0).getTimeInMillis();
    }

    private List<ShadowAlarmManager.ScheduledAlarm> jobs() {
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    private AddEditDeadline form(Intent intent) {
        // setup() takes the form through create, start and resume, so its fields are already
        // filled from the intent.
        return Robolectric.buildActivity(AddEditDeadline.class, intent).setup().get();
    }

    private static void fill(Activity form, int type, String from, String to) {
        ((Spinner) form.findViewById(R.id.spinnerDeadlineType)).setSelection(type);
        set(form, R.id.editTextDeadlineFrom, from);
        set(form, R.id.editTextDeadlineTo, to);
        // Lets tasks already queued on the main looper run, so the form reacts to the new type
        // before the caller checks it.
        idle(0);
    }

    private static void set(Activity form, int id, String value) {
        ((EditText) form.findViewById(id)).setText(value);
    }

    @Test
    public void listShowsOneLayoutPerTypeWithItsFieldsAndTheWarningNearTheEnd() throws Exception {
        openTab(0);
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.cardEmptyDeadlines).getVisibility());
        long now = System.currentTimeMillis();
        // The four deadlines end in 3, 60, 90 and 5 days. The list sorts them by type, so row i
        // holds type i + 1.
        enter(1, null, now + 3 * DAY, new DeadlineInsurance(null, "Allianz", "N-42", 350.5f), null, null);
        enter(2, now - 300 * DAY, now + 60 * DAY, null, null, null);
        enter(3, null, now + 90 * DAY, new DeadlineVed(null, 120f), null, null);
        enter(4, null, now + 5 * DAY, new DeadlineOther(null, "Tyres check"), null, null);
        EventBus.getDefault().post(new StringHolder("deadlines")); // as a sync does
        waitForRows(4);

        // 350.5 is shown with two decimals.
        assertEquals("Allianz|N-42|350.50 €", text(row(0), R.id.textViewRCACompany, R.id.textViewRCANumber, R.id.textViewRCACost));
        // An inspection shows its validity as 'start - end'.
        assertTrue(text(row(1), R.id.textViewInspectionValidity).contains(" - "));
        // A whole VED cost is shown without decimals.
        assertEquals("120 €", text(row(2), R.id.textViewVEDCost));
        assertEquals("Tyres check", text(row(3), R.id.title));
        // The mark shows once the end is within the notification days (7).
        int[] warnings = {View.VISIBLE, View.GONE, View.GONE, View.VISIBLE};
        for (int i = 0; i < 4; i++) assertEquals(warnings[i], row(i).findViewById(R.id.warning).getVisibility());
    }

    @Test
    public void rowsReusedForDeadlinesWithoutDetailsHideTheOldDetailsAndAnUnknownTypeShowsOther() throws Exception {
        long now = System.currentTimeMillis();
        Deadline[] old = {enter(1, null, now + 5 * DAY, new DeadlineInsurance(null, "Allianz", "N-42", 350f), null, null),
                enter(3, null, now + 5 * DAY, new DeadlineVed(null, 120f), null, null),
                enter(4, null, now + 5 * DAY, new DeadlineOther(null, "Tax"), null, null)};
        // Three rows with details are laid out first, so that their views can be reused for the
        // rows added later.
        openTab(3);
        for (Deadline deadline : old) DBAdapterDeadline.getInstance(context).delete(deadline.getId());
        EventBus.getDefault().post(new StringHolder("deadlines")); // as a sync does
        waitForRows(0);

        // Dates alone: no details are stored.
        for (int type : new int[]{1, 3, 4}) enter(type, null, now + 6 * DAY, null, null, null);
        // Type 5, as the upgrade from the old deadlines table leaves it (the adapter makes no such row).
        DBHelper.getInstance(context).getWritableDatabase().execSQL("INSERT INTO deadlines_offline (vehicle_id, end_date, type) VALUES (?, ?, 5)",
                new Object[]{vehicleId, now + 7 * DAY});
        EventBus.getDefault().post(new StringHolder("deadlines"));
        waitForRows(4);
        // Sorted by type, rows 0 to 3 are types 1, 3, 4 and 5. The insurance row without details
        // must hide every insurance field and the divider.
        for (int id : new int[]{R.id.rowRCACompany, R.id.rowRCANumber, R.id.rowRCACost, R.id.dividerRCAValidity})
            assertEquals(View.GONE, row(0).findViewById(id).getVisibility());
        assertEquals(View.GONE, row(1).findViewById(R.id.rowVEDCost).getVisibility());
        // Type 4 without a description, and the unknown type 5, both fall back to the string
        // 'other' as title.
        assertEquals(context.getString(R.string.other), text(row(2), R.id.title));
        assertEquals(context.getString(R.string.other), text(row(3), R.id.title));
    }

    @Test
    public void theMenuSortsByTypeNearestAndFurthest() throws Exception {
        long now = System.currentTimeMillis();
        // End dates in 30, 10 and 50 days.
        long insurance = enter(1, null, now + 30 * DAY, new DeadlineInsurance(), null, null).getId();
        long inspection = enter(2, null, now + 10 * DAY, null, null, null).getId();
        long other = enter(4, null, now + 50 * DAY, new DeadlineOther(null, "Tax"), null, null).getId();
        openTab(3);
        // Choice 0 is the default sort by type, with no menu. Choice 1 puts the nearest end first
        // (10, 30, 50 days) and choice 2 the furthest first (50, 30, 10 days).
        long[][] orders = {{insurance, inspection, other}, {inspection, insurance, other}, {other, insurance, inspection}};
        for (int choice = 0; choice <= 2; choice++) {
            if (choice > 0) {
                shadowOf(details).clickMenuItem(R.id.action_orderby);
                MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
                dialog.setSelectedIndex(choice);
                dialog.getActionButton(DialogAction.POSITIVE).performClick();
            }
            long[] order = orders[choice];
            // Waits until the first item changes, then checks the whole order.
            waitFor(() -> list().getAdapter().getItemId(0) == order[0]);
            for (int i = 0; i < 3; i++) assertEquals(order[i], list().getAdapter().getItemId(i));
        }
    }

    @Test
    @Config(qualifiers = "h1500dp") // tall enough for the dialog to lay out every detail row under the image
    public void tappingARowShowsItsDetailsAndImage() throws Exception {
        File image = new File(context.getCacheDir(), "policy.png");
        // A 40×30 PNG is written to the cache, so that the dialog has a real file to load.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", image);
        // An insurance deadline from 1 March 2030 to 1 March 2031, with no policy number and a
        // cost of 350.
        enter(1, date(1, 3, 2030, 0), date(1, 3, 2031, 0), new DeadlineInsurance(null, "Allianz", null, 350f),
                "Paid online", image.getPath());
        openTab(1);

        touch(0, false);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        ImageView imageView = (ImageView) dialog.findViewById(R.id.image);
        assertEquals(View.VISIBLE, imageView.getVisibility());
        // The image loads once the read permission, asked for on the tap, is granted.
        ShadowActivity.PermissionsRequest asked = shadowOf(details).getLastRequestedPermission();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(asked.requestedPermissions);
        // The activity's callback is invoked with the recorded request code and permissions, as
        // the system would after the user grants them.
        details.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        waitFor(() -> imageView.getDrawable() != null);
        StringBuilder shown = new StringBuilder();
        texts(dialog.getWindow().getDecorView(), shown);
        // The number row is absent because the number is null, the dates are shown as dd/MM/yyyy,
        // and the whole cost of 350 has no decimals.
        assertTrue(shown.toString(), shown.toString().contains("|" + context.getString(R.string.RCA)
                + "|" + context.getString(R.string.validity) + "|01/03/2030 - 01/03/2031|" + context.getString(R.string.company)
                + "|Allianz|" + context.getString(R.string.cost, "") + "|350 €|" + context.getString(R.string.notes, "") + "|Paid online|"));
    }

    @Test
    public void addingEachTypeShowsItsCardAndSavesTheDeadlineWithItsAlarmJob() throws Exception {
        openTab(0);
        // The card expected for each type, 1 to 4. An inspection (type 2) has none, and the notes
        // card shows for every type.
        int[] cards = {R.id.cardRCA, 0, R.id.cardVED, R.id.cardOther};
        String[] values = {"Allianz", null, "120", "Tyres"};
        for (int type = 1; type <= 4; type++) {
            details.findViewById(R.id.fab).performClick();
            // The FAB starts the form for a result. The same intent is used to build the form and
            // later to return its result.
            Intent add = shadowOf(details).getNextStartedActivityForResult().intent;
            AddEditDeadline form = form(add);
            // The start date stays empty and the end is 20/03/2031.
            fill(form, type, "", "20/03/2031");
            for (int card : new int[]{R.id.cardRCA, R.id.cardVED, R.id.cardOther, R.id.cardNotes})
                assertEquals(card == cards[type - 1] || card == R.id.cardNotes ? View.VISIBLE : View.GONE,
                        form.findViewById(card).getVisibility());
            // Picks the field that belongs to the type. It is skipped for the inspection, which
            // has no such field.
            if (type != 2) set(form, new int[]{R.id.editTextRCACompany, 0, R.id.editTextVEDCost,
                    R.id.editTextDeadlineDescription}[type - 1], values[type - 1]);
            shadowOf(form).clickMenuItem(R.id.action_save);
            assertEquals(Activity.RESULT_OK, shadowOf(form).getResultCode());
            // Hands the OK result back to the activity, which must reload the list with the new
            // row.
            shadowOf(details).receiveResult(add, Activity.RESULT_OK, new Intent());
            waitForRows(type);
        }

        // Sorted by type, so the indexes 0 to 3 match types 1 to 4.
        List<Deadline> saved = DBAdapterDeadline.getInstance(context).getVehicleDeadlines(vehicleId, null, "type", null);
        assertEquals("Allianz", ((DeadlineInsurance) saved.get(0).getChild()).getCompany());
        assertEquals(120f, ((DeadlineVed) saved.get(2).getChild()).getCost(), 0.001f);
        assertEquals("Tyres", ((DeadlineOther) saved.get(3).getChild()).getDescription());
        assertEquals(4, jobs().size());
        for (Deadline deadline : saved) {
            Alarm alarm = DBAdapterAlarm.getInstance(context).get(deadline.getAlarmId());
            // Alarms for deadlines have type 2, while the document alarm in the data layer test
            // has type 1.
            assertEquals(Integer.valueOf(2), alarm.getType());
            // 7 days before the end at 12:00; for road tax the first of the next month.
            long expected = deadline.getType() == 3 ? date(1, 4, 2031, 12) : date(13, 3, 2031, 12);
            // 20 March minus 7 days gives 13 March 12:00. The road tax alarm falls on 1 April
            // 12:00.
            assertEquals(expected, (long) alarm.getDate());
            assertTrue(jobs().stream().anyMatch(job -> Math.abs(job.triggerAtTime - expected) < 2000));
        }
    }

    @Test
    public void refusedEntriesShowTheirMessageAndSaveNothing() throws Exception {
        openTab(0);
        details.findViewById(R.id.fab).performClick();
        AddEditDeadline form = form(shadowOf(details).getNextStartedActivityForResult().intent);

        // An empty end date is refused as missing data.
        fill(form, 2, "", "");
        shadowOf(form).clickMenuItem(R.id.action_save);
        assertEquals(context.getString(R.string.enterAllRequiredData), ShadowToast.getTextOfLatestToast());
        // A start date after the end date is refused with the invalid dates message.
        fill(form, 2, "21/03/2031", "20/03/2031");
        shadowOf(form).clickMenuItem(R.id.action_save);
        assertEquals(context.getString(R.string.invalidDates), ShadowToast.getTextOfLatestToast());
        // Type 4 is refused without its description, even though it has an end date.
        fill(form, 4, "", "20/03/2031");
        shadowOf(form).clickMenuItem(R.id.action_save);
        assertEquals(context.getString(R.string.enterAllRequiredData), ShadowToast.getTextOfLatestToast());

        // After three refusals the form is still open, and nothing, not even an alarm, has been
        // stored.
        assertFalse(form.isFinishing());
        assertTrue(DBAdapterDeadline.getInstance(context).getVehicleDeadlines(vehicleId).isEmpty());
        assertTrue(jobs().isEmpty());
    }

    @Test
    public void editingRefillsTheFormAndMovesTheAlarmAndItsJob() throws Exception {
        Deadline deadline = enter(1, date(1, 3, 2030, 0), date(1, 3, 2031, 0),
                new DeadlineInsurance(null, "Allianz", null, 350f), "Paid", null);
        openTab(1);

        // The long press selects the row, which brings up the edit action.
        touch(0, true);
        details.findViewById(R.id.action_edit).performClick();
        Intent edit = shadowOf(details).getNextStartedActivityForResult().intent;
        assertEquals((long) deadline.getId(), edit.getLongExtra("deadlineId", -1));
        AddEditDeadline form = form(edit);
        // Spinner positions match type numbers, so position 1 is the insurance.
        assertEquals(1, ((Spinner) form.findViewById(R.id.spinnerDeadlineType)).getSelectedItemPosition());
        // The whole cost 350 is refilled without decimals.
        assertEquals("01/03/2030|01/03/2031|Allianz|350|Paid", text(form.getWindow().getDecorView(), R.id.editTextDeadlineFrom,
                R.id.editTextDeadlineTo, R.id.editTextRCACompany, R.id.editTextRCACost, R.id.editTextNotes));

        set(form, R.id.editTextDeadlineTo, "01/06/2031");
        shadowOf(form).clickMenuItem(R.id.action_save);
        Deadline stored = DBAdapterDeadline.getInstance(context).get(deadline.getId());
        // The new end is stored at midnight on 1 June 2031.
        assertEquals(date(1, 6, 2031, 0), (long) stored.getEndDate());
        assertEquals(deadline.getAlarmId(), stored.getAlarmId());
        // The same alarm is moved rather than replaced: 1 June minus 7 days gives 25 May 12:00,
        // and there is still a single job.
        long moved = date(25, 5, 2031, 12);
        assertEquals(moved, (long) DBAdapterAlarm.getInstance(context).get(stored.getAlarmId()).getDate());
        assertEquals(1, jobs().size());
        assertEquals(moved, jobs().get(0).triggerAtTime, 2000);

        // Another kind: an inspection keeps no child, so the insurance row goes.
        form = form(edit);
        // The second form is built from the same edit intent, so it edits the same deadline.
        fill(form, 2, "", "01/06/2031");
        shadowOf(form).clickMenuItem(R.id.action_save);
        assertEquals(2, (int) DBAdapterDeadline.getInstance(context).get(deadline.getId()).getType());
        assertNull(DBAdapterDeadlineInsurance.getInstance(context).get(deadline.getDetailsId()));
    }

    @Test
    public void savingAnEditKeepsACostWithTwoDecimals() {
        Deadline deadline = enter(3, null, date(1, 3, 2031, 0), new DeadlineVed(null, 120.45f), null, null);
        AddEditDeadline form = form(new Intent(context, AddEditDeadline.class)
                .putExtra("vehicleId", vehicleId).putExtra("deadlineId", deadline.getId()));
        // A cost with cents is refilled with two decimals. Saving it unchanged must store exactly
        // 120.45f, as the zero tolerance checks.
        assertEquals("120.45", text(form.getWindow().getDecorView(), R.id.editTextVEDCost));
        shadowOf(form).clickMenuItem(R.id.action_save);
        assertEquals(120.45f, ((DeadlineVed) DBAdapterDeadline.getInstance(context).get(deadline.getId()).getChild()).getCost(), 0);
    }

    @Test
    public void deletingSelectedDeadlinesRemovesThemWithTheirChildAlarmAndJob() throws Exception {
        Deadline first = enter(1, null, date(1, 3, 2031, 0), new DeadlineInsurance(null, "Allianz", null, null), null, null);
        Deadline second = enter(2, null, date(1, 4, 2031, 0), null, null, null);
        openTab(2);
        // The two alarm jobs exist as soon as the deadlines are stored, before any interaction.
        assertEquals(2, jobs().size());

        // The long press starts the selection and the tap adds the second row to it.
        touch(0, true);
        touch(1, false);
        details.findViewById(R.id.action_delete).performClick();
        // Deleting asks for confirmation, and the positive button confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForRows(0);

        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.cardEmptyDeadlines).getVisibility());
        for (Deadline deadline : new Deadline[]{first, second}) {
            assertNull(DBAdapterDeadline.getInstance(context).get(deadline.getId()));
            assertNull(DBAdapterAlarm.getInstance(context).get(deadline.getAlarmId()));
        }
        // The insurance child of the first deadline goes too, along with every job.
        assertNull(DBAdapterDeadlineInsurance.getInstance(context).get(first.getDetailsId()));
        assertTrue(jobs().isEmpty());
    }
}
