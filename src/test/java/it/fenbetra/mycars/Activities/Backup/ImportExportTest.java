/*
 * Drives the backup screen under Robolectric. Each test resets the singletons, clears
 * FileProvider's cache, grants storage permissions and adds one Google account. It then opens the
 * screen through open(), which answers the account chooser. export and confirmImport press a
 * button, wait for the busy bar to appear and then disappear, and check the newest snackbar. The
 * tests inspect the local zip, the account's Drive folder, the restored database, photos and
 * alarms, the bypass menu items, permission denial and the network card.
 */
package it.fenbetra.mycars.Activities.Backup;

import it.fenbetra.mycars.TestDb;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.*;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.*;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import fr.ganfra.materialspinner.MaterialSpinner;
import it.fenbetra.mycars.Activities.Home.Home;
import it.fenbetra.mycars.Database.*;
import it.fenbetra.mycars.Models.*;
import it.fenbetra.mycars.R;
import it.fenbetra.mycars.Utils.FileUtils;
import it.fenbetra.mycars.adapters.records.ModelAdapter;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Backup export and import: the import/export screen with the Drive stand-in (its folder under the app's files) and external storage. */
@RunWith(RobolectricTestRunner.class)
public class ImportExportTest {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private Application app;
    private ImportExport screen;
    /**
     * dir is the app-named folder on external storage that holds the local zip and the photos.
     * drive is the account's Drive folder under the app's files.
     */
    private File dir, zip, drive;

    @Before
    public void setUp() throws Exception {
        // The adapters and DB helpers are singletons that would keep the previous test's context.
        TestDb.resetSingletons();
        // FileProvider keeps the first test's storage roots.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // sCache is a private static map, so it is made accessible and read with a null instance.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // The tests pick this account in the chooser, and its name also names the Drive folder.
        shadowOf(AccountManager.get(app)).addAccount(new Account("driver@example.com", "com.google"));
        dir = new File(Environment.getExternalStorageDirectory(), app.getString(R.string.app_name));
        zip = new File(dir, "MyCars_Backup.zip");
        drive = new File(app.getFilesDir(), "drive-standin/driver@example.com");
    }

    @After
    public void tearDown() {
        // The helper is closed so the next test, after resetSingletons, opens a fresh database.
        DBHelper.getInstance(app).close();
    }

    /**
     * Polls up to 300 times. Each pass sleeps 50 ms of real time for the background work and idles
     * 50 ms of main-looper time for posted UI work, about 15 s of each in all. The final assertion
     * fails the test if the condition never held.
     */
    private void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); // lets the snackbars come and go
        }
        assertTrue(done.getAsBoolean());
    }

    /** Opens the screen and answers the account chooser (Android 8+), as the user does. */
    private void open() {
        open(new Intent(app, ImportExport.class));
    }

    private void open(Intent intent) {
        screen = Robolectric.buildActivity(ImportExport.class, intent).setup().get();
        // The screen asks for an account as soon as it starts. The test checks the chooser's
        // action and replies with the account name, as the user would.
        Intent chooser = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("com.google.android.gms.common.account.CHOOSE_ACCOUNT", chooser.getAction());
        shadowOf(screen).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "driver@example.com"));
        // Idling lets the screen handle the chosen account before the test continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Button button(int id) { return screen.findViewById(id); }

    /** The text of the newest snackbar on the screen. */
    private String snackbar() {
        ViewGroup coordinator = screen.findViewById(R.id.coordinator);
        // The scan goes from the last child to the first, so the most recently added snackbar
        // wins. Children without a snackbar text are skipped, and null means none is shown.
        for (int i = coordinator.getChildCount() - 1; i >= 0; i--) {
            TextView text = coordinator.getChildAt(i).findViewById(com.google.android.material.R.id.snackbar_text);
            if (text != null) return text.getText().toString();
        }
        return null;
    }

    private String lastBackup() { return ((TextView) screen.findViewById(R.id.lastBackup)).getText().toString(); }

    /**
     * Only files ending in .data count as backups in the Drive folder.
     */
    private File[] driveFiles() { return drive.listFiles((d, name) -> name.endsWith(".data")); }

    private Vehicle vehicle(String model, String image) {
        Vehicle vehicle = new Vehicle(null, image, "Fiat", model, 1, 1, "AB123CD", null, null, null, null, null, 40f, null, null, null, 0f, null, null, null);
        DBAdapterVehicle.getInstance(app).create(vehicle);
        return vehicle;
    }

    private Vehicle enterData() throws Exception {
        dir.mkdirs();
        // A three-byte photo inside dir, referenced by the vehicle's image URI, gives the export a
        // photo to zip.
        File photo = new File(dir, "car.jpg");
        Files.write(photo.toPath(), new byte[]{1, 2, 3});
        Vehicle vehicle = vehicle("Panda", FileUtils.getUri(app, photo.getPath()).toString());
        // The charge is one day old. Its notes hold a comma and a newline, which the dump must
        // escape.
        Charge charge = new Charge(null, 1, null, vehicle.getId(), null, System.currentTimeMillis() - DAY, 54f, 1000f, false, "Full, at last\nnew tyres");
        charge.setChild(new ChargeRefuel(null, 1, 30f, 1.8f, null));
        DBAdapterCharge.getInstance(app).create(charge);
        // The document is due in 30 days and the deadline in 20, both in the future. enterData
        // therefore yields the two scheduled alarms asserted in the import test.
        Document document = new Document(null, 10, null, null, null, null, System.currentTimeMillis() + 30 * DAY, null);
        document.setChild(new DocumentOther(null, "Passport"));
        DBAdapterDocument.getInstance(app).create(document);
        Deadline deadline = new Deadline(null, 4, null, vehicle.getId(), null, null, null, System.currentTimeMillis() + 20 * DAY, null);
        deadline.setChild(new DeadlineOther(null, "Tax"));
        DBAdapterDeadline.getInstance(app).create(deadline);
        return vehicle;
    }

    private void export() throws Exception {
        // The export button is usable only once the account has been handled, so the helper waits
        // before clicking.
        waitFor(button(R.id.buttonExport)::isEnabled);
        button(R.id.buttonExport).performClick();
        waitUntilDone(app.getString(R.string.backupCompleted));
        // A finished export leaves a backup, so the import button becomes enabled.
        assertTrue(button(R.id.buttonImport).isEnabled());
    }

    private void waitUntilDone(String message) throws Exception {
        View busy = screen.findViewById(R.id.barBusy);
        // Waiting for the bar to appear first stops the next wait from passing on the bar's
        // initial GONE state before work starts.
        waitFor(() -> busy.getVisibility() == View.VISIBLE);
        waitFor(() -> busy.getVisibility() == View.GONE && button(R.id.buttonExport).isEnabled());
        // The snackbar text doubles as the failure message. startsWith lets error snackbars such
        // as "Error E1" carry more text.
        assertTrue(snackbar(), snackbar().startsWith(message));
        // The message runs out (2.75 s and its exit): one still shown would queue the next behind the snackbar
        // manager's weak reference, which a garbage collection can drop.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
    }

    private void confirmImport(String message) throws Exception {
        waitFor(button(R.id.buttonImport)::isEnabled);
        button(R.id.buttonImport).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntilDone(message);
    }

    /**
     * Counts the alarms the shadow AlarmManager holds.
     */
    private int scheduledAlarms() { return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size(); }

    @Test
    public void googleAccountsFillTheSpinnerAndPickingOneShowsThatThereIsNoBackup() throws Exception {
        // With the account from setUp, the device now has three accounts, one of them named
        // "Phone".
        shadowOf(AccountManager.get(app)).addAccount(new Account("other@example.com", "com.google"));
        shadowOf(AccountManager.get(app)).addAccount(new Account("Phone", "com.google"));
        Activity home = Robolectric.buildActivity(Home.class).setup().get();
        ((NavigationView) home.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.dr_import_export, 0);
        // Opening through Home's drawer item also checks that the item starts this screen.
        open(shadowOf(home).getNextStartedActivity());
        MaterialSpinner spinner = screen.findViewById(R.id.spinnerAccount);
        // Three entries means "Phone" is left out of the spinner.
        assertEquals(3, spinner.getAdapter().getCount()); // the hint and the two e-mail accounts
        // The actions card stays hidden until an account is picked in the spinner.
        assertEquals(View.GONE, screen.findViewById(R.id.cardActions).getVisibility());

        // Index 0 is the hint, so position 2 is the second e-mail account.
        spinner.setSelection(2);
        waitFor(button(R.id.buttonExport)::isEnabled);
        assertEquals("other@example.com", spinner.getSelectedItem().toString());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.cardActions).getVisibility());
        // "-" stands in the label when the picked account has no backup, and import stays
        // disabled.
        assertEquals(app.getString(R.string.lastBackup, "-"), lastBackup());
        assertFalse(button(R.id.buttonImport).isEnabled());
    }

    @Test
    public void exportZipsTheDatabaseAndPhotosAndReplacesTheBackupOnDrive() throws Exception {
        enterData();
        open();
        // A second export must replace the first backup on Drive, not add another.
        export();
        export();

        assertEquals(1, driveFiles().length);
        // The temporary folder used to build the zip is removed after the export.
        assertFalse(new File(dir, "tmpBackup").exists());
        // The label shows today's date in dd/MM/yyyy.
        assertEquals(app.getString(R.string.lastBackup, new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(new Date())), lastBackup());
        String conf = null, dump = null;
        byte[] photo = null;
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(zip))) {
            for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
                // readAllBytes reads only the current entry, up to its end.
                String text = new String(in.readAllBytes());
                // Entry names start with a slash.
                if (entry.getName().equals("/Db.conf")) conf = text;
                else if (entry.getName().equals("/Dump.sql")) dump = text;
                else if (entry.getName().startsWith("/Photos/")) photo = text.getBytes();
            }
        }
        // The whole content of Db.conf is checked exactly, including its newline.
        assertEquals("64\n", conf);
        assertTrue(dump.contains("INSERT INTO vehicles_offline"));
        // In the dump, the comma becomes a backslash and a comma, and the newline becomes a
        // backslash followed by n.
        assertTrue(dump.contains("'Full\\, at last\\nnew tyres'"));
        assertArrayEquals(new byte[]{1, 2, 3}, photo);
    }

    @Test
    public void bypassExportUploadsTheExistingZipWithoutRebuildingIt() throws Exception {
        open();
        Files.createDirectories(dir.toPath());
        // Three bytes that are not a zip prove that the upload sends the file as it is, without
        // rebuilding it.
        Files.write(zip.toPath(), new byte[]{9, 8, 7});
        // This menu item makes the export upload the existing local zip.
        shadowOf(screen).clickMenuItem(R.id.action_bypassExport);
        export();
        assertEquals(1, driveFiles().length);
        // The bytes on Drive match the local file exactly.
        assertArrayEquals(new byte[]{9, 8, 7}, Files.readAllBytes(driveFiles()[0].toPath()));

        // without the local zip the upload fails, and the backup on Drive stays
        assertTrue(zip.delete());
        waitFor(button(R.id.buttonExport)::isEnabled);
        button(R.id.buttonExport).performClick();
        // The failed upload reports "Error E1" and leaves the Drive backup as it was.
        waitUntilDone("Error E1");
        assertEquals(1, driveFiles().length);
        assertArrayEquals(new byte[]{9, 8, 7}, Files.readAllBytes(driveFiles()[0].toPath()));
    }

    @Test
    public void denyingTheStoragePermissionLetsTheUserLeave() throws Exception {
        open();
        waitFor(button(R.id.buttonExport)::isEnabled);
        // The permission is denied before the click, so the screen has to request it.
        shadowOf(app).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        button(R.id.buttonExport).performClick();
        // The result handler is called directly, as the system would after the dialog, with a
        // denial.
        screen.onRequestPermissionsResult(4, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        screen.onBackPressed();
        // Even after a denial, going back still finishes the screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void importRestoresTheDataPhotosAndAlarmsOfTheBackupOnDrive() throws Exception {
        Vehicle vehicle = enterData();
        // One alarm comes from the document and one from the deadline.
        assertEquals(2, scheduledAlarms());
        open();
        export();
        // wipe: the vehicle (with its charge and deadline), the document and the local zip; a vehicle added since goes
        DBAdapterVehicle.getInstance(app).delete(vehicle.getId());
        // The import must replace this newer vehicle, so only the restored Panda remains.
        vehicle("Punto", null);
        DBAdapterDocument.getInstance(app).delete(DBAdapterDocument.getInstance(app).getAll().get(0).getId());
        // With the local zip gone, the restore has to download from Drive.
        assertTrue(zip.delete());
        // Deleting the records also removed both alarms.
        assertEquals(0, scheduledAlarms());
        ActivityController<Home> home = Robolectric.buildActivity(Home.class).setup();
        RecyclerView vehicles = home.get().findViewById(R.id.listVehicles);
        // Home first shows the single Punto, then is paused so the import runs while Home is in
        // the background.
        waitFor(() -> vehicles.getAdapter() != null && vehicles.getAdapter().getItemCount() == 1);
        home.pause();

        confirmImport(app.getString(R.string.backupRestored));
        home.resume(); // the user goes back to Home, which shows the restored vehicle
        // Home's list must show the restored vehicle once it resumes.
        waitFor(() -> "Panda".equals(((Vehicle) ((ModelAdapter<?, ?>) vehicles.getAdapter()).getItems().get(0)).getModel()));

        assertEquals(1, DBAdapterVehicle.getInstance(app).getAll().size());
        Vehicle restored = DBAdapterVehicle.getInstance(app).getAll().get(0);
        assertEquals("Panda", restored.getModel());
        // The restored image is a provider content URI under the Photos folder of dir.
        assertTrue(restored.getImage(), restored.getImage().startsWith("content://it.fenbetra.mycars.provider/external/MyCars/Photos/"));
        // The file name is the last path segment of the URI, and the photo file must hold the
        // original three bytes.
        String name = restored.getImage().substring(restored.getImage().lastIndexOf('/') + 1);
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(dir, "Photos/" + name).toPath()));
        Charge charge = DBAdapterCharge.getInstance(app).getVehicleCharges(restored.getId()).get(0);
        assertEquals("Full, at last\nnew tyres", charge.getNotes());
        assertEquals(30f, ((ChargeRefuel) charge.getChild()).getLiters(), 0);
        assertEquals("Tax", ((DeadlineOther) DBAdapterDeadline.getInstance(app).getVehicleDeadlines(restored.getId()).get(0).getChild()).getDescription());
        assertEquals("Passport", ((DocumentOther) DBAdapterDocument.getInstance(app).getAll().get(0).getChild()).getDescription());
        // The restore schedules the document's alarm and the deadline's alarm again.
        assertEquals(2, scheduledAlarms());
        assertFalse(new File(dir, "tmpBackup").exists());
    }

    @Test
    public void bypassDownloadRestoresTheLocalZipAndABadZipLeavesTheDataAlone() throws Exception {
        Vehicle vehicle = enterData();
        open();
        export();
        // The good backup is kept so it can be restored at the end.
        byte[] backup = Files.readAllBytes(zip.toPath());
        Files.write(zip.toPath(), new byte[]{1, 2, 3});
        // This menu item makes the import read the local zip instead of Drive.
        shadowOf(screen).clickMenuItem(R.id.action_bypassDownload);

        confirmImport("Error I9"); // no Db.conf in the local zip, though Drive holds a good backup
        // The failed import left the existing vehicle in place.
        assertEquals(1, DBAdapterVehicle.getInstance(app).getAll().size());
        // The rebuilt zip holds only Db.conf, so the import now fails at the next check.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("/Db.conf"));
            out.write("64\n".getBytes());
        }
        confirmImport("Error I11"); // no Dump.sql
        assertEquals(1, DBAdapterVehicle.getInstance(app).getAll().size());

        // The vehicle is deleted, so the restored Panda can only come from the zip.
        DBAdapterVehicle.getInstance(app).delete(vehicle.getId());
        Files.write(zip.toPath(), backup);
        confirmImport(app.getString(R.string.backupRestored));
        assertEquals("Panda", DBAdapterVehicle.getInstance(app).getAll().get(0).getModel());
    }

    @Test
    public void networkCardShowsWhenTheDeviceIsNotOnWifi() throws Exception {
        open();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        View card = screen.findViewById(R.id.cardNetwork);
        // The broadcast only reports a connectivity change; the screen recomputes its card on
        // receipt.
        Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
        app.sendBroadcast(change);
        // Idling runs the broadcast receiver on the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, card.getVisibility()); // Robolectric's device is on mobile data

        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        // Wi-Fi is set both as the active network info and as an entry for the active network, so
        // the device reports Wi-Fi either way it is asked.
        shadowOf(connectivity).setActiveNetworkInfo(wifi);
        shadowOf(connectivity).addNetwork(connectivity.getActiveNetwork(), wifi);
        app.sendBroadcast(change);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, card.getVisibility());
    }
}
