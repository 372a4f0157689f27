/*
 * Drives Home's documents tab and the add/edit document screen under Robolectric, and checks what
 * reaches the database adapters, the AlarmManager and the list rows. setUp builds Home on the
 * documents tab. The helpers open the add or edit screen from the intent Home starts, fill it,
 * save it, and pass the screen's result back to Home by hand. A test must open a screen through
 * openAdd or openEdit before calling save, because save returns the result against the intent kept
 * in started. The touch helpers fake a tap or a long press on a list row, and an action-mode item
 * is found by its visible title.
 */
package it.fenbetra.mycars.Documents;

import it.fenbetra.mycars.TestDb;

import android.Manifest;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import it.fenbetra.mycars.Activities.AddEditDocument;
import it.fenbetra.mycars.Activities.Home.Home;
import it.fenbetra.mycars.Database.*;
import it.fenbetra.mycars.Annotations.StringHolder;
import it.fenbetra.mycars.Models.Document;
import it.fenbetra.mycars.Models.DocumentOther;
import it.fenbetra.mycars.R;
import it.fenbetra.mycars.Utils.FullScreenImage;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Listing, adding, editing and deleting documents through Home's documents tab and the add/edit screen; type rows in the form: 1 licence, 2 ICC, 3 other. */
@RunWith(RobolectricTestRunner.class)
public class DocumentsTest {
    private Context context;
    private Home home;
    /**
     * Intent of the last AddEditDocument screen opened through openStarted. save hands that
     * screen's result to Home against this intent, so both must belong to the same screen.
     */
    private Intent started;

    @Before
    public void setUp() throws Exception {
        // Called before Home is built, so Home and every adapter the test uses start from the
        // state this sets up.
        TestDb.resetSingletons();
        // AsyncTasks now run at once on the calling thread, so loads and saves done that way
        // finish before the next assertion. tearDown resets this so it does not carry over to
        // other tests.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        context = RuntimeEnvironment.getApplication();
        // setup() takes Home through create, start, resume and making it visible.
        home = Robolectric.buildActivity(Home.class).setup().get();
        ((ViewPager) home.findViewById(R.id.pager)).setCurrentItem(1);
        // Runs the work posted by the page change and the first load, so the documents list is
        // filled before a test reads it.
        ShadowLooper.idleMainLooper();
    }

    @After
    public void tearDown() {
        ShadowPausedAsyncTask.reset();
        // Closes the database that Home and the adapters opened during the test.
        DBHelper.getInstance(context).close();
    }

    private static String date(int daysFromToday) {
        // The multiplier is a long so large offsets do not overflow int: date(-300) adds
        // -25,920,000,000 ms, which is outside int's range. For example, date(60) is the moment 60
        // × 24 hours from now, formatted as dd/MM/yyyy in the default locale, the form the fields
        // and list rows use.
        return new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(System.currentTimeMillis() + daysFromToday * 86_400_000L);
    }

    /** The alarm time for an end date: 7 days before it at 12:00 (the settings' values without pro access). */
    private static long alarmTime(String endDate) throws Exception {
        Calendar cal = Calendar.getInstance();
        // Parsing a date-only string gives midnight of that day, so the two steps below give 12:00
        // one week earlier. An end date on the 20th gives 12:00 on the 13th, and one on the 3rd
        // falls back into the previous month.
        cal.setTime(new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).parse(endDate));
        cal.set(Calendar.HOUR_OF_DAY, 12);
        cal.add(Calendar.DATE, -7);
        return cal.getTimeInMillis();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static void type(AddEditDocument screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    private RecyclerView list() {
        return (RecyclerView) home.findViewById(R.id.listDocuments);
    }

    private View row(int position) {
        // getChildAt counts the rows laid out on screen. Its index therefore matches the adapter
        // position only while the list shows its first item at the top, which holds for the few
        // documents these tests add.
        return list().getChildAt(position);
    }

    private List<ShadowAlarmManager.ScheduledAlarm> jobs() {
        // Each entry is one pending AlarmManager alarm, so the list's size is the number of
        // reminders scheduled.
        return shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
    }

    /** Opens the screen Home (or its documents tab) just started. */
    private AddEditDocument openStarted() {
        // getNextStartedActivity removes the intent from Home's queue, so each started screen is
        // opened once.
        started = shadowOf(home).getNextStartedActivity();
        assertEquals(AddEditDocument.class.getName(), started.getComponent().getClassName());
        // The screen is built from the very intent Home sent, so whatever extras Home put in it
        // reach the screen.
        return Robolectric.buildActivity(AddEditDocument.class, started).setup().get();
    }

    private AddEditDocument openAdd() {
        home.findViewById(R.id.fab).performClick();
        return openStarted();
    }

    private void fill(AddEditDocument screen, int typeRow, String from, String to, int fieldId, String text) {
        ((Spinner) screen.findViewById(R.id.spinnerDocumentType)).setSelection(typeRow);
        // Spinner selection callbacks are posted, not run at once. Idling lets the screen switch
        // to the chosen type's card before that card's fields are typed.
        ShadowLooper.idleMainLooper();
        type(screen, R.id.editTextDocumentFrom, from);
        type(screen, R.id.editTextDocumentTo, to);
        // fieldId is the chosen type's own field: the owner for type rows 1 and 2, the description
        // for row 3.
        type(screen, fieldId, text);
    }

    /** Saves, and hands the screen's result back to Home as Android would. */
    private void save(AddEditDocument screen) {
        shadowOf(screen).clickMenuItem(R.id.action_save);
        // Only a finishing screen has a result to return. A refused save shows a toast and leaves
        // the screen open, and Home receives nothing.
        if (screen.isFinishing())
            shadowOf(home).receiveResult(started, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        // Runs Home's reaction to the result before the caller asserts on the list or the
        // database.
        ShadowLooper.idleMainLooper();
    }

    private void add(int typeRow, String from, String to, int fieldId, String text) {
        AddEditDocument screen = openAdd();
        fill(screen, typeRow, from, to, fieldId, text);
        save(screen);
    }

    /** A finger's tap or long press on a row of the list. */
    private void touch(int position, boolean longPress) {
        View item = row(position);
        // getX and getY are relative to the RecyclerView, the coordinates its dispatchTouchEvent
        // expects. Using the row's centre keeps the touch inside that row.
        float x = item.getX() + item.getWidth() / 2f, y = item.getY() + item.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // Both events share downTime t, so the list treats them as one gesture.
        list().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The long-press check is posted with the long-press timeout. Advancing the paused clock
        // 100 ms past it lets the check fire while the finger is still down.
        if (longPress) ShadowLooper.idleMainLooper(ViewConfiguration.getLongPressTimeout() + 100, TimeUnit.MILLISECONDS);
        list().dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // Runs the click and selection callbacks posted by ACTION_UP.
        ShadowLooper.idleMainLooper();
    }

    /** Taps the action mode's item with this title. */
    private void clickAction(int title) {
        // Searches the whole window, because action-mode items sit in the action bar, outside
        // Home's content view.
        View item = find(home.getWindow().getDecorView(), context.getString(title));
        // Fails here with a clear assertion, rather than with a NullPointerException, when no
        // shown view carries the title.
        assertNotNull(item);
        item.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static View find(View view, String text) {
        // Depth-first search that returns the first shown TextView whose text equals the string.
        // isShown also rejects views hidden by a parent, and contentEquals compares against styled
        // CharSequence text.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) return view;
        // For a view that is not a ViewGroup, the loop ends at once and the search returns null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    private AddEditDocument openEdit() {
        // The long press selects the first row and opens the action mode, whose edit item opens
        // that document. openEdit therefore always edits row 0.
        touch(0, true);
        clickAction(R.string.menu_edit);
        return openStarted();
    }

    @Test
    public void addingADrivingLicenceStoresItWithItsAlarmAndListsIt() throws Exception {
        assertEquals(View.VISIBLE, home.findViewById(R.id.cardEmptyDocuments).getVisibility());
        // Type row 1 is the driving licence, starting 300 days ago and ending in 60 days.
        add(1, date(-300), date(60), R.id.editTextDlOwner, "Mario Rossi");

        Document document = DBAdapterDocument.getInstance(context).getAll().get(0);
        assertEquals(1, (int) document.getType());
        long alarm = DBAdapterAlarm.getInstance(context).get(document.getAlarmId()).getDate();
        // The stored alarm must fall 7 days before the end date at 12:00, to within one second.
        assertEquals(alarmTime(date(60)), alarm, 1000);
        assertEquals(1, jobs().size());
        // The AlarmManager trigger may differ from the stored alarm time by up to a minute.
        assertEquals(alarm, jobs().get(0).getTriggerAtMs(), 60_000);

        assertEquals(View.GONE, home.findViewById(R.id.cardEmptyDocuments).getVisibility());
        assertEquals(context.getString(R.string.drivingLicense), text(row(0), R.id.title));
        // The description joins the end date and the owner. The warning stays hidden for an end
        // date 60 days away.
        assertEquals(date(60) + " - Mario Rossi", text(row(0), R.id.description));
        assertEquals(View.GONE, row(0).findViewById(R.id.warning).getVisibility());
    }

    @Test
    public void eachTypeShowsItsCardAndBadEntriesAreRefused() {
        AddEditDocument screen = openAdd();
        // Type row 2 (ICC) is expected to show the driving-licence card as well.
        fill(screen, 2, "", "", R.id.editTextDlOwner, "");
        assertEquals(View.VISIBLE, screen.findViewById(R.id.cardDrivingLicense).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.cardOtherDocument).getVisibility());

        // Row 3 gets an end date but no description, so the save below must be refused.
        fill(screen, 3, "", date(10), R.id.editTextOtherDescription, "");
        assertEquals(View.GONE, screen.findViewById(R.id.cardDrivingLicense).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.cardOtherDocument).getVisibility());
        save(screen);
        assertEquals(context.getString(R.string.enterAllRequiredData), ShadowToast.getTextOfLatestToast());

        // A start 20 days ahead falls after an end 10 days ahead, which the screen refuses as
        // invalid dates.
        fill(screen, 3, date(20), date(10), R.id.editTextOtherDescription, "Passport");
        save(screen);
        assertEquals(context.getString(R.string.invalidDates), ShadowToast.getTextOfLatestToast());

        // Neither refusal closes the screen, stores a document or schedules an alarm.
        assertFalse(screen.isFinishing());
        assertTrue(DBAdapterDocument.getInstance(context).getAll().isEmpty());
        assertTrue(jobs().isEmpty());
    }

    @Test
    public void listWarnsOfNearEndDatesAndSortsByDeadlineOrType() {
        // An ICC ending in 60 days, then an other document ending in 3 days.
        add(2, "", date(60), R.id.editTextDlOwner, "Anna");
        add(3, "", date(3), R.id.editTextOtherDescription, "Passport");

        // The default order puts the earlier end date first. An other document's title is its
        // description, and with no owner its row description is only the end date. The 3-day end
        // date turns the warning on.
        assertEquals("Passport", text(row(0), R.id.title));
        assertEquals(View.VISIBLE, row(0).findViewById(R.id.warning).getVisibility());
        assertEquals(date(3), text(row(0), R.id.description));
        assertEquals(context.getString(R.string.ICC), text(row(1), R.id.title));
        assertEquals(View.GONE, row(1).findViewById(R.id.warning).getVisibility());

        shadowOf(home).clickMenuItem(R.id.action_orderby);
        MaterialDialog order = (MaterialDialog) ShadowDialog.getLatestDialog();
        // Choosing index 1 in the order dialog sorts by type, which puts type row 2 (ICC) before
        // row 3.
        order.setSelectedIndex(1);
        order.getActionButton(DialogAction.POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(context.getString(R.string.ICC), text(row(0), R.id.title));
        assertEquals("Passport", text(row(1), R.id.title));
    }

    @Test
    public void aRowReusedForAnOtherDocumentWithoutDescriptionShowsOther() {
        long day = 86_400_000L, now = System.currentTimeMillis();
        // Created straight through the adapter, skipping the form: a type 10 document with an
        // other-document child described as Passport, ending in 90 days, and a type 2 document
        // ending in 60 days.
        Document passport = new Document(null, 10, null, null, null, null, now + 90 * day, null);
        passport.setChild(new DocumentOther(null, "Passport"));
        DBAdapterDocument.getInstance(context).create(passport);
        DBAdapterDocument.getInstance(context).create(new Document(null, 2, null, null, null, null, now + 60 * day, null));
        // Step 0 lists both, with Passport on row 1. Step 1 deletes Passport. Step 2 adds a type
        // 10 document with no child, ending in 120 days. Each step posts the documents refresh
        // event and idles.
        for (int step = 0; step < 3; step++) { // as syncs bring the changes
            if (step == 1) DBAdapterDocument.getInstance(context).delete(passport.getId());
            if (step == 2) DBAdapterDocument.getInstance(context).create(new Document(null, 10, null, null, null, null, now + 120 * day, null));
            EventBus.getDefault().post(new StringHolder("documents"));
            ShadowLooper.idleMainLooper();
        }
        // Row 1 now holds the document without a description. Its title must fall back to the
        // other string instead of keeping Passport from an earlier binding.
        assertEquals(context.getString(R.string.other), text(row(1), R.id.title));
        assertEquals(date(120), text(row(1), R.id.description));
    }

    @Test
    public void tappingADocumentShowsItsDetailsAndImage() {
        AddEditDocument screen = openAdd();
        fill(screen, 3, date(-10), date(30), R.id.editTextOtherDescription, "Passport");
        type(screen, R.id.notes, "In the drawer");
        // The screen's FAB starts the image picker for a result.
        screen.findViewById(R.id.fab).performClick();
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        // Delivers result code 2 with the picked file's Uri under "uri".
        shadowOf(screen).receiveResult(picker, 2, new Intent().putExtra("uri", Uri.parse("file:///sdcard/passport.jpg")));
        save(screen);
        // The read permission is granted before the tap, because the details dialog is expected to
        // show the image.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        touch(0, false);
        MaterialDialog details = (MaterialDialog) ShadowDialog.getLatestDialog();
        RecyclerView rows = (RecyclerView) details.findViewById(R.id.listDetails);
        // The dialog's list is measured and laid out by hand so that its rows exist as children to
        // read.
        rows.measure(0, 0);
        rows.layout(0, 0, 1000, 2000);
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < rows.getChildCount(); i++)
            shown.append(text(rows.getChildAt(i), R.id.value)).append('|');
        // Rows are read in order: type, "from - to", description, notes, each followed by '|'.
        assertEquals(context.getString(R.string.other) + "|" + date(-10) + " - " + date(30) + "|Passport|In the drawer|", shown.toString());

        assertEquals(View.VISIBLE, details.findViewById(R.id.image).getVisibility());
        // Clicking the image starts the full-screen viewer with the path the picker returned.
        details.findViewById(R.id.image).performClick();
        Intent viewer = shadowOf(home).getNextStartedActivity();
        assertEquals(FullScreenImage.class.getName(), viewer.getComponent().getClassName());
        assertEquals("file:///sdcard/passport.jpg", viewer.getStringExtra("imagePath"));
    }

    @Test
    public void editingMovesTheAlarmAndRemovingTheEndDateRemovesIt() throws Exception {
        add(1, "", date(60), R.id.editTextDlOwner, "Mario");
        Long alarmId = DBAdapterDocument.getInstance(context).getAll().get(0).getAlarmId();

        AddEditDocument screen = openEdit();
        // The edit screen is filled from the stored document.
        assertEquals("Mario", text(screen.getWindow().getDecorView(), R.id.editTextDlOwner));
        assertEquals(date(60), text(screen.getWindow().getDecorView(), R.id.editTextDocumentTo));
        type(screen, R.id.editTextDocumentTo, date(90));
        save(screen);
        // Moving the end date keeps the same alarm row and moves its time to 12:00, 7 days before
        // the new end, with still exactly one AlarmManager alarm.
        assertEquals(alarmId, DBAdapterDocument.getInstance(context).getAll().get(0).getAlarmId());
        assertEquals(alarmTime(date(90)), (long) DBAdapterAlarm.getInstance(context).get(alarmId).getDate(), 1000);
        assertEquals(1, jobs().size());
        assertEquals(alarmTime(date(90)), jobs().get(0).getTriggerAtMs(), 60_000);

        screen = openEdit();
        // Clearing the end date leaves nothing to remind of: the document loses its alarm id, the
        // alarm row is deleted and its AlarmManager alarm is cancelled.
        type(screen, R.id.editTextDocumentTo, "");
        save(screen);
        assertNull(DBAdapterDocument.getInstance(context).getAll().get(0).getAlarmId());
        assertNull(DBAdapterAlarm.getInstance(context).get(alarmId));
        assertTrue(jobs().isEmpty());
    }

    @Test
    public void aRefusedEditKeepsTheScreenOpen() {
        add(1, "", date(60), R.id.editTextDlOwner, "Mario");
        AddEditDocument screen = openEdit();
        // Deletes the document while its edit screen is open, so the save below targets a row that
        // no longer exists.
        DBAdapterDocument.getInstance(context).delete(DBAdapterDocument.getInstance(context).getAll().get(0).getId());
        type(screen, R.id.editTextDlOwner, "Maria");
        save(screen);
        // The toast text is compared literally, not through a string resource.
        assertEquals("Operation not allowed", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void deletingDocumentsRemovesTheirChildRowsAlarmsAndJobs() {
        add(1, "", date(60), R.id.editTextDlOwner, "Mario");
        add(3, "", date(90), R.id.editTextOtherDescription, "Passport");
        assertEquals(2, jobs().size());

        // The long press starts the selection on row 0, and in action mode the tap on row 1 adds
        // that row to it.
        touch(0, true);
        touch(1, false);
        clickAction(R.string.menu_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the deletion and the list refresh posted by the confirmation.
        ShadowLooper.idleMainLooper();

        // Deleting must remove the documents, their licence and other child rows, their alarms and
        // the pending AlarmManager alarms, and bring back the empty card.
        assertTrue(DBAdapterDocument.getInstance(context).getAll().isEmpty());
        assertTrue(DBAdapterDocumentDrivingLicense.getInstance(context).getAll().isEmpty());
        assertTrue(DBAdapterDocumentOther.getInstance(context).getAll().isEmpty());
        assertTrue(DBAdapterAlarm.getInstance(context).getAll().isEmpty());
        assertTrue(jobs().isEmpty());
        assertEquals(View.VISIBLE, home.findViewById(R.id.cardEmptyDocuments).getVisibility());
    }
}
