/*
 * Backs up the app's database and photos as one zip file on the chosen Google account's Drive, and
 * restores them from that file. The user picks a Google account, and connectToAccount builds a
 * Drive client for it. Once the client connects, findBackupFile runs on a worker thread to find
 * the newest backup and set the button states. Export builds the zip under external storage and
 * uploads it. Import downloads the zip, unpacks it and rebuilds the database from the dump inside.
 * The busy flag is shared by the UI thread and the worker threads: setIdle changes it on the UI
 * thread, and while it is set navigation is blocked and the Drive client is neither swapped nor
 * dropped.
 */
package it.fenbetra.mycars.Activities.Backup;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Parcelable;
import android.util.Log;
import android.util.Patterns;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.Scope;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.internal.Preconditions;
import com.google.android.gms.drive.Drive;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.metadata.SortableMetadataField;
import com.google.android.gms.drive.query.Filter;
import com.google.android.gms.drive.query.Filters;
import com.google.android.gms.drive.query.Query;
import com.google.android.gms.drive.query.SearchableField;
import com.google.android.gms.drive.query.SortOrder;
import com.google.android.gms.drive.query.SortableField;
import com.google.android.material.snackbar.Snackbar;

import fr.ganfra.materialspinner.MaterialSpinner;

import it.fenbetra.mycars.Database.DBAdapterAlarm;
import it.fenbetra.mycars.Database.DBAdapterCharge;
import it.fenbetra.mycars.Database.DBAdapterDeadline;
import it.fenbetra.mycars.Database.DBAdapterDocument;
import it.fenbetra.mycars.Database.DBAdapterVehicle;
import it.fenbetra.mycars.Database.DBHelper;
import it.fenbetra.mycars.Database.DBRestoreHelper;
import it.fenbetra.mycars.Layout.SpinnerItem;
import it.fenbetra.mycars.R;
import it.fenbetra.mycars.Utils.FileUtils;
import it.fenbetra.mycars.Utils.Logger;
import it.fenbetra.mycars.Utils.NetworkReceiver;
import it.fenbetra.mycars.ConfirmDialog;
import it.fenbetra.mycars.LicenseManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Acts as its own listener for Drive client events, connectivity changes and confirm-dialog
 * results. Most of these callbacks are synchronized on the activity. The request codes are 1 for
 * the account picker, 2 for the accounts permission, 3 for a connection resolution, 4 and 5 for
 * storage permission before a backup or a restore, and 6 for the import confirmation.
 */
public final class ImportExport extends AppCompatActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, NetworkReceiver.ConnectivityListener, ConfirmDialog.DialogCallback {

    private CoordinatorLayout coordinator;

    /**
     * True while a permission request or a backup or restore is running. While it is set,
     * connectToAccount returns at once, onPause keeps the client connected, and the back and home
     * actions do not leave the screen.
     */
    private boolean busy = false;
    /**
     * When set, startBackup uploads the zip already at backupZipPath without building a new one.
     * When Drive is not connected, this flag also decides whether the export button is enabled.
     */
    private boolean bypassExport = false;
    /**
     * When set, startRestore rebuilds from the zip already on disk instead of downloading it. When
     * Drive is not connected, this flag also decides whether the import button is enabled.
     */
    private boolean bypassDownload = false;

    private GoogleApiClient driveClient;

    private NetworkReceiver connectivityReceiver;
    private MaterialSpinner accountSpinner;
    private TextView lastBackupText;
    private Button exportButton;
    private ProgressBar progressBar;
    private Button importButton;

    private CardView networkCard;
    private CardView actionsCard;

    private String storageDir;
    private String tempBackupDir;
    private String photosDir;
    private String backupFileName;
    private String backupZipPath;

    @Override
    public final void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.import_export);

        // Full screen UI
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        assert getSupportActionBar() != null;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);

        // With external root R and app name N, this gives R/N/ as storageDir and R/N/tmpBackup/ as
        // tempBackupDir. It gives R/N/tmpBackup/Photos/ as photosDir and R/N/MyCars_Backup.zip as
        // backupZipPath. photosDir sits inside the temp folder so that its files end up in the
        // zip.
        storageDir = Environment.getExternalStorageDirectory() +
                File.separator + getString(R.string.app_name) + File.separator;
        tempBackupDir = storageDir + "tmpBackup" + File.separator;
        photosDir = tempBackupDir + "Photos" + File.separator;
        // The same name is used for the local zip, for the Drive file title on upload, and in the
        // title filter of the Drive query, so uploads and lookups match.
        backupFileName = "MyCars_Backup.zip";
        backupZipPath = storageDir + backupFileName;

        coordinator = findViewById(R.id.coordinator);
        networkCard = findViewById(R.id.cardNetwork);
        actionsCard = findViewById(R.id.cardActions);

        // Registro connection_receiver.
        connectivityReceiver = new NetworkReceiver();
        // The receiver reports network changes through onConnected() and onDisconnected(). It is
        // unregistered in onDestroy.
        connectivityReceiver.addListener(this);
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        accountSpinner = findViewById(R.id.spinnerAccount);

        // On Android O and later, accounts come from the system picker (request 1), and its return
        // leads to loadAccounts. Earlier versions must hold GET_ACCOUNTS before the list can be
        // read, so busy stays set until onRequestPermissionsResult answers request 2.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String[] accountTypes = new String[]{"com.google"};
            Intent intent = AccountPicker.newChooseAccountIntent(null, null, accountTypes, true, null, null, null, null);
            startActivityForResult(intent, 1);
        } else if (ContextCompat.checkSelfPermission(this, Manifest.permission.GET_ACCOUNTS) != PackageManager.PERMISSION_GRANTED) {
            busy = true;
            ActivityCompat.requestPermissions(this,
                    new String[]{ Manifest.permission.GET_ACCOUNTS },
                    2);
        } else {
            loadAccounts();
        }

        accountSpinner.setHint(getString(R.string.account));
        accountSpinner.setFloatingLabelText(getString(R.string.account));
        accountSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

                Object item = accountSpinner.getSelectedItem();
                // A selection that is not a SpinnerItem gives a null account. The null branch
                // drops the connection and hides the backup controls.
                String accountName = (item instanceof SpinnerItem) ? ((String) ((SpinnerItem) item).value) : null;

                if (accountName == null) {
                    if (driveClient != null && driveClient.isConnected())
                        driveClient.disconnect();
                    actionsCard.setVisibility(View.GONE);
                    lastBackupText.setVisibility(View.GONE);
                    return;
                }

                // Shows a "-" placeholder until findBackupFile posts the real date for the newly
                // chosen account.
                lastBackupText.setText(getString(R.string.lastBackup, "-"));
                connectToAccount(accountName);
            }
            @Override
            public final void onNothingSelected(AdapterView<?> parent) {
            }
        });

        lastBackupText = findViewById(R.id.lastBackup);

        progressBar = findViewById(R.id.barBusy);

        exportButton = findViewById(R.id.buttonExport);
        // Writing the zip needs storage permission. If it is missing, request 4 is made, and
        // onRequestPermissionsResult starts the backup once it is granted.
        exportButton.setOnClickListener((View v) -> {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                busy = true;
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, 4);
                return;
            }
            startBackup();
        });

        importButton = findViewById(R.id.buttonImport);
        // Import overwrites the current database, so the user is asked first. The answer arrives
        // in onResult under id 6.
        importButton.setOnClickListener((View v) -> {
            new ConfirmDialog(this, this, getString(R.string.confirm),
                    getString(R.string.importConfirmDialog), 6, null);
        });
    }

    /**
     * Reconnects the selected account only when a network is active, undoing the disconnect done
     * in onPause. connectToAccount itself does nothing while busy.
     */
    @Override
    public final synchronized void onResume() {
        boolean isConnected = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
            isConnected = activeNetwork != null && activeNetwork.isConnected();
        }
        if (isConnected) {
            Object item = accountSpinner.getSelectedItem();
            if (item != null && item instanceof SpinnerItem)
                connectToAccount((String)((SpinnerItem) item).value);
        }
        super.onResume();
    }

    @Override
    public final synchronized void onPause() {
        // A running backup or restore needs the client on its worker thread, so the client is only
        // dropped when the screen is idle.
        if (driveClient != null && driveClient.isConnected() && !busy) {
            lastBackupText.setVisibility(View.GONE);
            actionsCard.setVisibility(View.GONE);
            driveClient.disconnect();
        }
        super.onPause();
    }

    @Override
    public final void onDestroy() {
        connectivityReceiver.removeListener(this);
        unregisterReceiver(connectivityReceiver);
        super.onDestroy();
    }

    @Override
    public final void onBackPressed() {
        // Back is ignored while busy, so the screen cannot be left in the middle of a transfer.
        if (!busy)
            super.onBackPressed();
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.import_export, menu);
        // The check marks mirror the fields, because onOptionsItemSelected flips a field and its
        // item together.
        menu.findItem(R.id.action_bypassExport).setChecked(bypassExport);
        menu.findItem(R.id.action_bypassDownload).setChecked(bypassDownload);
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_bypassExport:
                bypassExport = !bypassExport;
                item.setChecked(bypassExport);
                return true;
            case R.id.action_bypassDownload:
                bypassDownload = !bypassDownload;
                item.setChecked(bypassDownload);
                return true;
            case android.R.id.home:
                if (!busy) finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final synchronized void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Request 3 comes from a connection resolution, and the client retries only if the user
        // completed it. The account picker (request 1) reloads the list whatever its result code.
        if (requestCode != 1) {
            if (requestCode == 3 && resultCode == RESULT_OK)
                driveClient.connect();
            return;
        }

        loadAccounts();
    }

    @Override
    public final synchronized void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // busy was set before every permission request, so it is cleared for any answer. An empty
        // result means the request was cancelled and is treated as a denial.
        busy = false;
        if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) return;
        // Code 2 reloads accounts, code 4 resumes a backup and code 5 resumes a restore.
        switch (requestCode) {
            case 2:
                loadAccounts();
                break;
            case 4:
                startBackup();
                break;
            case 5:
                startRestore();
                break;
        }
    }

    /**
     * Called by the receiver when the network returns. It reconnects the selected account and
     * re-enables the controls. The network card is shown only when no connected Wi-Fi network is
     * found.
     */
    @Override
    public final synchronized void onConnected() {
        Object item = accountSpinner.getSelectedItem();
        // This runs before setIdle(true), so connectToAccount still sees the earlier busy value.
        if (item != null && item instanceof SpinnerItem)
            connectToAccount((String)((SpinnerItem) item).value);
        accountSpinner.setEnabled(true);
        setIdle(true);

        boolean isWifiConnected = false;
        ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            // From Lollipop on, every network is checked for a connected Wi-Fi one. Earlier
            // versions ask for the Wi-Fi network type directly.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Network[] networks = connectivityManager.getAllNetworks();
                for (Network network : networks) {
                    NetworkInfo nInfo = connectivityManager.getNetworkInfo(network);
                    if (nInfo != null && nInfo.getType() == ConnectivityManager.TYPE_WIFI && nInfo.isConnected()) {
                        isWifiConnected = true;
                        break;
                    }
                }
            } else {
                NetworkInfo nInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                isWifiConnected = nInfo != null && nInfo.isConnected();
            }
        }
        networkCard.setVisibility(isWifiConnected ? View.GONE : View.VISIBLE);
    }

    @Override
    public final synchronized void onDisconnected() {
        accountSpinner.setEnabled(false);
        exportButton.setEnabled(false);
        importButton.setEnabled(false);
        networkCard.setVisibility(View.GONE);
    }

    @Override
    public final synchronized void onConnected(Bundle connectionHint) {
        Logger.logDebug("ImportExport", "API client connected.");

        new Thread() {
            @Override
            public final void run() {
                findBackupFile(true);
            }
        }.start();

        lastBackupText.setVisibility(View.VISIBLE);
        actionsCard.setVisibility(View.VISIBLE);
    }

    @Override
    public final synchronized void onConnectionSuspended(int cause) {
        Logger.logDebug("ImportExport", "GoogleApiClient connection suspended");
        actionsCard.setVisibility(View.GONE);
    }

    @Override
    public final synchronized void onConnectionFailed(ConnectionResult result) {
        Logger.logDebug("ImportExport", "GoogleApiClient connection failed: " + result.toString());
        actionsCard.setVisibility(View.GONE);
        // Without a resolution, a Play Services error dialog is shown. Otherwise the resolution
        // starts under request 3, and onActivityResult reconnects when it succeeds.
        if (!result.hasResolution()) {
            GoogleApiAvailability.getInstance()
                    .getErrorDialog(this, result.getErrorCode(), 0, null)
                    .show();
            return;
        }
        try {
            if (result.hasResolution())
                result.startResolutionForResult(this, 3);
        } catch (IntentSender.SendIntentException e) {
            Log.e("ImportExport", "Exception while starting resolution activity", e);
        }
    }

    @Override
    public final synchronized void onResult(int requestId, int resultCode, Bundle params) {
        // Only the import confirmation (id 6) is handled, and only result code 10 leads on.
        // Storage permission is then checked, with request 5 resuming startRestore on grant.
        if (requestId != 6) return;
        if (resultCode == 10) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                busy = true;
                ActivityCompat.requestPermissions(this,
                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, 5);
                return;
            }
            startRestore();
        }
    }

    /**
     * Builds a new Drive client with file scope for the named account each time, after
     * disconnecting a connected earlier one. Results arrive in onConnected(Bundle) or
     * onConnectionFailed. It returns early while busy, so the client used by a running worker
     * thread is never replaced.
     */
    private synchronized void connectToAccount(String accountName) {

        if (busy) return;

        if (driveClient != null && driveClient.isConnected())
            driveClient.disconnect();

        GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this);
        builder.setAccountName(accountName);

        builder = builder.addApi(Drive.API);
        builder.addScope(Drive.SCOPE_FILE);

        driveClient = builder
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        driveClient.connect();
    }

    /**
     * Fills the spinner with Google accounts whose names look like email addresses, each item
     * using the name as both label and value.
     */
    private void loadAccounts() {

        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
        Account[] accounts = AccountManager.get(this).getAccountsByType("com.google");
        ArrayList<SpinnerItem> items = new ArrayList<>();
        for (Account account : accounts) {
            if (emailPattern.matcher(account.name).matches())
                items.add(new SpinnerItem(account.name, account.name));
        }

        ArrayAdapter<SpinnerItem> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, items);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        accountSpinner.setAdapter(adapter);

        // With no accounts the selection is set to position 0, and with one account to position 1.
        // With two or more, nothing is preselected and the user chooses.
        int count =  adapter.getCount();
        if (count <= 1)
            accountSpinner.setSelection(count);
    }

    /**
     * Blocks on Drive calls, so it must not run on the UI thread. Returns the DriveId of the
     * newest matching root file that is neither a folder nor trashed, or null. With updateUI set,
     * it also posts the date and button states. Without a connected client it returns null and
     * leaves the UI unchanged.
     */
    private DriveId findBackupFile(boolean updateUI) {

        if (driveClient == null || !driveClient.isConnected())
            return null;

        Query.Builder queryBuilder = new Query.Builder();
        Filter titleFilter = Filters.eq(SearchableField.TITLE, backupFileName);
        Filter[] additionalFilters = new Filter[]{ Filters.eq(SearchableField.MIME_TYPE, "application/zip") };
        // The title and zip MIME filters are combined with AND. The results are sorted newest
        // first by modified date, so the first usable entry is the latest backup.
        queryBuilder = queryBuilder.addFilter(Filters.and(titleFilter, additionalFilters));
        SortOrder.Builder sortBuilder = new SortOrder.Builder();
        sortBuilder.addSortDescending(SortableField.MODIFIED_DATE);
        queryBuilder.setSortOrder(sortBuilder.build());
        Query query = queryBuilder.build();
        DriveApi.MetadataBufferResult result = Drive.DriveApi.getRootFolder(driveClient).queryChildren(driveClient, query).await();
        if (!result.getStatus().isSuccess()) {
            Logger.logError("ImportExport", "checkBackupExistence: query failed");
            if (updateUI) updateBackupUi(false);
            // On failure the result is released here, because the finally block below covers only
            // the success path.
            result.release();
            return null;
        }

        MetadataBuffer metadataBuffer = result.getMetadataBuffer();
        try {
            for (Metadata metadata : metadataBuffer) {
                String mime = metadata.getMimeType();
                if (!"application/vnd.google-apps.folder".equals(mime)) {
                    if (!metadata.isTrashed()) {
                        Logger.logDebug("ImportExport", "Backup found");

                        Date modifiedDate = metadata.getModifiedDate();
                        // The date appears as two-digit day and month and a four-digit year,
                        // separated by slashes.
                        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                        if (updateUI) {
                            String date = dateFormat.format(modifiedDate);
                            runOnUiThread(() -> showLastBackup(date));
                            // A backup was found, so both export and import are enabled.
                            updateBackupUi(true);
                        }
                        return metadata.getDriveId();
                    }
                }
            }

            Logger.logDebug("ImportExport", "Backup not found");
            // No backup exists, so export stays enabled and import is disabled.
            if (updateUI) updateBackupUi(false);

            return null;

        } catch (Exception e) {
            Log.e("ImportExport", "checkBackupExistence: " + e.getMessage());
            com.crashlytics.android.Crashlytics.logException(e);
            return null;
        } finally {
            metadataBuffer.release();
        }
    }

    /**
     * Runs the export on a worker thread. It marks the screen busy, builds the zip unless
     * bypassExport is set, uploads it and refreshes the last-backup date. Any exception ends the
     * run and its message is shown in a snackbar. setIdle(true) in finally clears busy and starts
     * one more lookup when connected.
     */
    private synchronized void startBackup() {

        new Thread() {
            @Override
            public final void run() {
                try {
                    setIdle(false);
                    sleep(1000);
                    if (!bypassExport) createLocalBackup();
                    uploadBackup();
                    String message = getString(R.string.backupCompleted);
                    showSnackbar(message);
                    findBackupFile(true);

                } catch (Exception e) {
                    Log.e("ImportExport", String.valueOf(e.getMessage()));
                    com.crashlytics.android.Crashlytics.logException(e);
                    showSnackbar(e.getMessage());
                } finally {
                    setIdle(true);
                }
            }
        }.start();
    }

    /**
     * Builds the zip from a temp folder holding three things. Db.conf holds the schema version
     * line, Dump.sql holds the database dump, and Photos/ holds the copied images. The folder is
     * then zipped to backupZipPath and removed. Failing to create a folder or to delete the old
     * zip throws IOException, which startBackup reports.
     */
    private void createLocalBackup() throws IOException {

        File backupDirFile = new File(storageDir);
        if (!backupDirFile.exists()) {
            if (!backupDirFile.mkdirs()) throw new IOException("Can't create path");
        }

        File tmpBackupDirFile = new File(tempBackupDir);
        if (!tmpBackupDirFile.exists()) {
            if (!tmpBackupDirFile.mkdirs()) throw new IOException("Can't create path");
        }

        File photosDirFile = new File(photosDir);
        if (!photosDirFile.exists()) {
            if (!photosDirFile.mkdirs()) throw new IOException("Can't create path");
        }

        FileWriter fileWriter;

        String dbVersionFilePath = tempBackupDir + "Db.conf";
        fileWriter = new FileWriter(dbVersionFilePath);
        // restoreBackup reads this first line back as an integer to choose the DBRestoreHelper
        // version.
        fileWriter.append(DBHelper.DATABASE_VERSION + "\n");
        fileWriter.close();

        DBHelper dbHelper = DBHelper.getInstance(this);
        String dump = dbHelper.getDump();
        String dumpFilePath = tempBackupDir + "Dump.sql";
        fileWriter = new FileWriter(dumpFilePath);
        fileWriter.append(dump);
        fileWriter.close();

        // Each entry maps an image source (key) to its file name inside Photos/ (value). An entry
        // with a null name is skipped. If an image cannot be resolved or copied, the error is
        // printed and the backup goes on without that image.
        Map<String,String> imageNames = BackupImageNames.getInstance().names;
        if (imageNames != null) {
            for (Map.Entry<String,String> entry : imageNames.entrySet()) {
                if (entry.getValue() == null) continue;
                String imagePath = photosDir + entry.getValue();
                Uri srcImage;
                Uri dstImage;
                try {
                    srcImage = FileUtils.getUri(this, entry.getKey());
                    dstImage = FileUtils.getUri(this, imagePath);
                } catch (Exception e) {
                    e.printStackTrace();
                    continue;
                }
                try {
                    FileUtils.copyUri(this, srcImage, dstImage);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // The zip is written to the same path each time, so the previous one is deleted first. If
        // it cannot be removed, the export stops.
        File zipFile = new File(backupZipPath);
        if (zipFile.exists()) {
            if (!zipFile.delete()) throw new IOException("Can't delete old backup");
        }
        FileUtils.zip(tempBackupDir, backupZipPath);

        File tmpBackupDir = new File(tempBackupDir);
        FileUtils.deleteRecursively(tmpBackupDir);
    }

    /**
     * Writes the local zip into new Drive contents and creates a file in the Drive root with the
     * backup title and the zip MIME type. The earlier copy is looked up before the upload, so the
     * file created here is never the one deleted. If the upload fails, the old copy is left in
     * place.
     */
    private void uploadBackup() throws Exception {

        // Returns null when no backup exists or the client is not connected. Either way, no
        // deletion follows.
        DriveId backupDriveId = findBackupFile(false);

        DriveContents driveContents = Drive.DriveApi
                .newDriveContents(driveClient).await().getDriveContents();
        OutputStream outputStream = driveContents.getOutputStream();
        try {
            // On a copy failure the unsent contents are discarded, and E1 reports the cause.
            FileUtils.copyStream(new FileInputStream(backupZipPath), outputStream);
        } catch (IOException e) {
            e.printStackTrace();
            driveContents.discard(driveClient);
            throw new Exception("Error E1: " + e.getMessage());
        }

        MetadataChangeSet.Builder metadataBuilder = new MetadataChangeSet.Builder();
        metadataBuilder.setTitle(backupFileName);
        String mimeType = "application/zip";
        metadataBuilder.setMimeType(mimeType);
        MetadataChangeSet changeSet = metadataBuilder.build();

        DriveFolder.DriveFileResult result = Drive.DriveApi.getRootFolder(driveClient)
                .createFile(driveClient, changeSet, driveContents)
                .await();

        if (!result.getStatus().isSuccess()) {
            // Drive refused to create the file; the earlier copy has not been touched yet.
            throw new Exception("Error E2");
        }

        // The old backup goes only once the new one is stored.
        if (backupDriveId != null) {
            backupDriveId.asDriveFile().delete(driveClient).await();
        }
    }

    /**
     * Runs the import on a worker thread with the same busy handling as startBackup. It downloads
     * the zip unless bypassDownload is set, rebuilds the data, and sets backupRestored on the
     * LicenseManager singleton only after the rebuild finishes without error.
     */
    private synchronized void startRestore() {

        new Thread() {
            @Override
            public final void run() {
                try {
                    setIdle(false);
                    sleep(1000);
                    if (!bypassDownload) downloadBackup();
                    restoreBackup();
                    LicenseManager.getInstance().backupRestored = true;
                    String message = getString(R.string.backupRestored);
                    showSnackbar(message);

                } catch (Exception e) {
                    Log.e("ImportExport", String.valueOf(e.getMessage()));
                    com.crashlytics.android.Crashlytics.logException(e);
                    showSnackbar(e.getMessage());
                } finally {
                    setIdle(true);
                }
            }
        }.start();

    }

    /**
     * Replaces the local zip with the newest Drive backup. I1 means no backup was found, I2 that
     * opening failed, I3 that storageDir could not be created, I4 that the old zip could not be
     * deleted, and I5 that the copy failed. After a successful open, every path discards the
     * contents.
     */
    private void downloadBackup() throws Exception {

        DriveId backupDriveId = findBackupFile(false);
        if (backupDriveId == null)
            throw new Exception("Error I1");

        DriveApi.DriveContentsResult driveContentsResult =
                backupDriveId.asDriveFile().open(driveClient, DriveFile.MODE_READ_ONLY, null).await();
        if (!driveContentsResult.getStatus().isSuccess())
            throw new Exception("Error I2");

        DriveContents driveContents = driveContentsResult.getDriveContents();
        InputStream inputStream = driveContents.getInputStream();

        File backupDirFile = new File(storageDir);
        if (!backupDirFile.exists()) {
            if (!backupDirFile.mkdirs()) {
                driveContents.discard(driveClient);
                throw new Exception("Error I3");
            }
        }

        File zipFile = new File(backupZipPath);
        if (zipFile.exists()) {
            if (!zipFile.delete()) {
                driveContents.discard(driveClient);
                throw new Exception("Error I4");
            }
        }

        try {
            FileUtils.copyStream(inputStream, new FileOutputStream(backupZipPath));
        } catch (IOException e) {
            e.printStackTrace();
            throw new Exception("Error I5: " + e.getMessage());
        } finally {
            driveContents.discard(driveClient);
        }

    }

    /**
     * Unpacks the zip into a freshly emptied temp folder, so files from an earlier run cannot mix
     * in. It reads the version and the dump before the current database is deleted, so failures I6
     * to I11 leave that database untouched. It then restores the dump and calls fixImagesPaths on
     * four adapters, from the temp Photos folder to the permanent one. Finally it recreates the
     * alarms and removes the temp folder.
     */
    private void restoreBackup() throws Exception {

        File tmpBackupDirFile = new File(tempBackupDir);
        if (tmpBackupDirFile.exists()) {
            if (!FileUtils.deleteRecursively(tmpBackupDirFile))
                throw new Exception("Error I6");
        }

        // Creo la directory di appoggio.
        tmpBackupDirFile = new File(tempBackupDir);
        if (!tmpBackupDirFile.exists()) {
            if (!tmpBackupDirFile.mkdirs())
                throw new Exception("Error I7");
        }

        // Estraggo gli asset dall'archivio.
        try {
            FileUtils.unzip(backupZipPath, tempBackupDir);
        } catch (IOException e) {
            e.printStackTrace();
            throw new Exception("Error I8: " + e.getMessage());
        }

        // Leggo la versione del database.
        FileReader fReader;
        try {
            fReader = new FileReader(tempBackupDir + "Db.conf");
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            throw new Exception("Error I9: " + e.getMessage());
        }
        String versionString;
        BufferedReader reader = new BufferedReader(fReader);
        try {
            versionString = reader.readLine();
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
            throw new Exception("Error I10: " + e.getMessage());
        }
        // A missing first line (null) or a non-numeric one throws NumberFormatException. That
        // happens before the database is deleted, and startRestore shows its message.
        int apiVersion = Integer.valueOf(versionString);

        // Leggo il dump dbController.
        String dump;
        try {
            String dumpFilePath = tempBackupDir + "Dump.sql";
            Logger.logVerbose("FileUtils", "readTextFromFile - filePath: ".concat(String.valueOf(dumpFilePath)));
            File dumpFile = new File(dumpFilePath);
            FileInputStream dumpStream = new FileInputStream(dumpFile);
            dump = FileUtils.readText(dumpStream);
            dumpStream.close();
        } catch (IOException e) {
            e.printStackTrace();
            throw new Exception("Error I11: " + e.getMessage());
        }

        // Cancello il database attuale.
        DBHelper.getInstance(this).deleteDb();

        // Recupero il database dal dump.
        DBRestoreHelper dbHelper = DBRestoreHelper.getInstance(this, apiVersion);
        dbHelper.restoreDump(dump);

        // Permanent photo folder beside the zip, for example R/N/Photos/. It is created if missing
        // before the path fixes refer to it.
        String dbPhotosDir = storageDir + "Photos" + File.separator;
        new File(dbPhotosDir).mkdirs();
        DBAdapterVehicle.getInstance(this).fixImagesPaths(photosDir, dbPhotosDir);
        DBAdapterCharge.getInstance(this).fixImagesPaths(photosDir, dbPhotosDir);
        DBAdapterDeadline.getInstance(this).fixImagesPaths(photosDir, dbPhotosDir);
        DBAdapterDocument.getInstance(this).fixImagesPaths(photosDir, dbPhotosDir);

        // Recreating alarms
        DBAdapterAlarm.recreateAllAlarms(this);

        FileUtils.deleteRecursively(tmpBackupDirFile);
    }

    /**
     * Worker threads call this, so the change is posted to the UI thread. As a result, busy
     * changes slightly after the call returns, not at once.
     */
    private synchronized void setIdle(boolean idle) {
        runOnUiThread(() -> updateBusyUi(idle));
    }

    /**
     * When idle, re-enables the spinner and hides the progress bar. If Drive is connected, the
     * button states then come from a fresh lookup on a new thread. When busy, every control is
     * disabled and the progress bar is shown.
     */
    private void updateBusyUi(boolean idle) {
        this.busy = !idle;
        if (idle) {
            accountSpinner.setEnabled(true);
            progressBar.setVisibility(View.GONE);
            if (driveClient != null && driveClient.isConnected()) {
                new Thread() {
                    @Override
                    public final void run() {
                        findBackupFile(true);
                    }
                }.start();
            } else {
                // For example, with bypassExport set, bypassDownload clear and no Drive
                // connection, export is enabled and import disabled.
                exportButton.setEnabled(bypassExport);
                importButton.setEnabled(bypassDownload);
            }
        } else {
            accountSpinner.setEnabled(false);
            progressBar.setVisibility(View.VISIBLE);
            exportButton.setEnabled(false);
            importButton.setEnabled(false);
        }
    }

    /**
     * findBackupFile calls this from worker threads, so the change is posted to the UI thread.
     * Export is enabled every time, and import only when a backup was found.
     */
    private synchronized void updateBackupUi(boolean backupFound) {
        runOnUiThread(() -> setButtonsEnabled(true, backupFound));
    }

    private void setButtonsEnabled(boolean exportEnabled, boolean importEnabled) {
        exportButton.setEnabled(exportEnabled);
        importButton.setEnabled(importEnabled);
    }

    /**
     * Fills the lastBackup format string with the given date text.
     */
    private void showLastBackup(String date) {
        lastBackupText.setText(getString(R.string.lastBackup, date));
    }

    /**
     * Does nothing when the coordinator view is missing. Otherwise it shows the text, which may be
     * an exception message passed from a worker thread.
     */
    private void showSnackbar(String text) {
        if (coordinator != null)
            Snackbar.make(coordinator, text, Snackbar.LENGTH_LONG).show();
    }
}
