/*
 * Robolectric tests of the data layer that go through DBHelper and the DBAdapter singletons
 * against a real SQLite file in the application's database directory. Each test calls
 * TestDb.resetSingletons() and takes the application context before any getInstance call, and
 * closes the helper afterwards. The upgrade tests write an older database file by hand before the
 * helper first opens it, so the upgrade runs on that first open. The other tests check creation at
 * version 64, cascades from vehicles to charges and refuel details, alarms scheduled with
 * AlarmManager for documents, gas station lookups, enabling disabled rows and the sync log.
 */
package it.fenbetra.mycars.Database;

import it.fenbetra.mycars.TestDb;

import android.app.AlarmManager;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import it.fenbetra.mycars.Models.Alarm;
import it.fenbetra.mycars.Models.Charge;
import it.fenbetra.mycars.Models.ChargeOther;
import it.fenbetra.mycars.Models.ChargeRefuel;
import it.fenbetra.mycars.Models.DbLog;
import it.fenbetra.mycars.Models.Document;
import it.fenbetra.mycars.Models.DocumentOther;
import it.fenbetra.mycars.Models.GasStation;
import it.fenbetra.mycars.Models.Vehicle;
import it.fenbetra.mycars.Notifications.NotificationJobService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPendingIntent;

import java.io.File;
import java.util.Calendar;
import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DataLayerTest {
    /**
     * Milliseconds in a day: 86,400,000. The 24L keeps the arithmetic in long, which matters once
     * it is multiplied, since 30 * DAY = 2,592,000,000 is past the int range.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private Context context;

    @Before
    public void setUp() throws Exception {
        // Called before any adapter's getInstance in the test, so the singletons it resets are not
        // reused from an earlier test.
        TestDb.resetSingletons();
        context = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        // Closes the helper so that no connection to the file stays open into the next test, whose
        // upgrade tests open the same file directly.
        DBHelper.getInstance(context).close();
    }

    /**
     * Looks the name up in sqlite_master, where = compares names exactly. A count of 1 means the
     * table exists and 0 means it is missing. The try-with-resources closes the cursor on both
     * paths.
     */
    private static boolean hasTable(SQLiteDatabase db, String table) {
        try (Cursor c = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name=?", new String[]{table})) {
            return c.getCount() == 1;
        }
    }

    @Test
    public void newDatabaseIsCreatedAtVersion64WithItsTables() {
        // On a fresh file getDb creates the schema, so the version must already be the latest one.
        SQLiteDatabase db = DBHelper.getInstance(context).getDb();
        assertEquals(64, db.getVersion());
        // Each of these seven tables has a twin with the _offline suffix, while db_log has no such
        // twin.
        for (String table : new String[]{"vehicles", "charges", "charges_refuels", "documents", "deadlines", "alarms", "gas_stations"}) {
            assertTrue(table, hasTable(db, table));
            assertTrue(table + "_offline", hasTable(db, table + "_offline"));
        }
        assertTrue(hasTable(db, "db_log"));
        assertFalse(hasTable(db, "db_log_offline"));
    }

    @Test
    public void olderDatabaseIsUpgradedMergingStationsAndConvertingTheYear() {
        File file = context.getDatabasePath(DBHelper.DATABASE_NAME);
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        // onCreate is called on a database the helper does not hold, only to lay out the tables in
        // the file.
        DBHelper.getInstance(context).onCreate(old); // the v62 tables are those of v64
        old.execSQL("INSERT INTO vehicles_offline (id, manufacturer, model, vehicle_type, fuel_type, year, km_initial) VALUES (1, 'Fiat', 'Panda', 1, 1, 2015, 0)");
        // Two stations share the name 'Eni': one has no coordinates and one is at 45.0, 9.0. The
        // upgrade must leave a single station that keeps the coordinates.
        old.execSQL("INSERT INTO gas_stations_offline (id, name, latitude, longitude, accuracy) VALUES (1, 'Eni', NULL, NULL, NULL), (2, 'Eni', 45.0, 9.0, 10)");
        // Refuel 1 points to station 1 and refuel 2 to station 2, so after the merge both must
        // point to the surviving station.
        old.execSQL("INSERT INTO charges_refuels_offline (id, tank, liters, price, place_id) VALUES (1, 1, 30, 1.5, 1), (2, 1, 20, 1.6, 2)");
        // Marks the file as version 62 and closes both handles, so that the next getInstance/getDb
        // opens it with the helper and upgrades it to 64.
        old.setVersion(62);
        old.close();
        DBHelper.getInstance(context).close();

        SQLiteDatabase db = DBHelper.getInstance(context).getDb();
        assertEquals(64, db.getVersion());
        // Only the year and month are compared, because the year column 2015 becomes a
        // matriculation timestamp whose day and time are not checked.
        Calendar year = Calendar.getInstance();
        year.setTimeInMillis(DBAdapterVehicle.getInstance(context).get(1L).getMatriculation());
        assertEquals(2015, year.get(Calendar.YEAR));
        assertEquals(Calendar.JANUARY, year.get(Calendar.MONTH));
        List<GasStation> stations = DBAdapterGasStation.getInstance(context).getAll();
        assertEquals(1, stations.size());
        assertEquals(45.0, stations.get(0).getLatitude(), 0);
        DBAdapterChargeRefuel refuels = DBAdapterChargeRefuel.getInstance(context);
        assertEquals(stations.get(0).getId(), refuels.get(1L).getPlaceId());
        assertEquals(stations.get(0).getId(), refuels.get(2L).getPlaceId());
    }

    /**
     * The tests rely on create filling in the object's id, since they read vehicle.getId()
     * afterwards.
     */
    private Vehicle newVehicle() {
        Vehicle vehicle = new Vehicle(null, null, "Fiat", "Panda", 1, 1, "AB123CD", null, null, null, null, null, 40f, null, null, null, 0f, null, null, null);
        DBAdapterVehicle.getInstance(context).create(vehicle);
        return vehicle;
    }

    /**
     * The cost is liters times the 1.8 price, so for example 30 l gives 54. The ChargeRefuel child
     * is stored with the charge by the single create call.
     */
    private Charge newRefuel(Long vehicleId, long date, float odometer, float liters, Long placeId) {
        Charge charge = new Charge(null, 1, null, vehicleId, null, date, liters * 1.8f, odometer, false, null);
        charge.setChild(new ChargeRefuel(null, 1, liters, 1.8f, placeId));
        DBAdapterCharge.getInstance(context).create(charge);
        return charge;
    }

    @Test
    public void vehicleWithRefuelsIsStoredUpdatedAndDeletedWithItsCharges() {
        DBAdapterVehicle vehicles = DBAdapterVehicle.getInstance(context);
        DBAdapterCharge charges = DBAdapterCharge.getInstance(context);
        Vehicle vehicle = newVehicle();
        long now = System.currentTimeMillis();
        newRefuel(vehicle.getId(), now - 10 * DAY, 1000f, 40f, null);
        // Second refuel at 1600 km with 30 l, five days after the first at 1000 km with 40 l.
        Charge second = newRefuel(vehicle.getId(), now - 5 * DAY, 1600f, 30f, null);

        Vehicle stored = vehicles.get(vehicle.getId());
        assertEquals("Panda", stored.getModel());
        // 600 km since the previous full refuel, which took 40 l
        assertEquals(15f, stored.getRealEfficiency1(), 0.001f);
        Charge read = charges.get(second.getId());
        assertEquals(30f, ((ChargeRefuel) read.getChild()).getLiters(), 0);

        // Moving the odometer to 1800 km makes the gap 800 km over the same 40 l, which is 20. The
        // update must therefore recompute the vehicle's efficiency.
        read.setDistance(1800f);
        assertNotNull(charges.update(read.getId(), read));
        assertEquals(20f, vehicles.get(vehicle.getId()).getRealEfficiency1(), 0.001f);

        // Deleting the vehicle must also remove its charges and their refuel detail rows.
        assertTrue(vehicles.delete(vehicle.getId()));
        assertNull(vehicles.get(vehicle.getId()));
        assertTrue(charges.getVehicleCharges(vehicle.getId()).isEmpty());
        assertTrue(DBAdapterChargeRefuel.getInstance(context).getAll().isEmpty());
    }

    @Test
    public void documentWithEndDateSchedulesItsAlarmAndDeletingItCancelsIt() {
        DBAdapterDocument documents = DBAdapterDocument.getInstance(context);
        // Type 10 document ending in 30 days. The end date is what makes create attach an alarm.
        Document document = new Document(null, 10, null, null, null, null, System.currentTimeMillis() + 30 * DAY, null);
        document.setChild(new DocumentOther(null, "Passport"));
        documents.create(document);

        // The alarm id is read from the stored document, not from the object passed to create.
        Alarm alarm = DBAdapterAlarm.getInstance(context).get(documents.get(document.getId()).getAlarmId());
        assertNotNull(alarm);
        assertEquals(Integer.valueOf(1), alarm.getType());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE));
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm scheduled = alarms.getScheduledAlarms().get(0);
        // A 2000 ms tolerance covers the time between computing the alarm date and scheduling it.
        assertEquals(alarm.getDate(), scheduled.getTriggerAtMs(), 2000);
        ShadowPendingIntent pending = shadowOf(scheduled.operation);
        // The scheduled PendingIntent must start NotificationJobService and carry the alarm's id.
        // The -1 default makes a missing extra fail the check.
        assertEquals(NotificationJobService.class.getName(), pending.getSavedIntent().getComponent().getClassName());
        assertEquals((long) alarm.getId(), pending.getSavedIntent().getLongExtra("alarmId", -1));

        assertTrue(documents.delete(document.getId()));
        assertNull(DBAdapterAlarm.getInstance(context).get(alarm.getId()));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    @Test
    public void gasStationsNearestWithinRadiusAndCountOfRefuelsUsingThem() {
        DBAdapterGasStation stations = DBAdapterGasStation.getInstance(context);
        GasStation near = new GasStation(null, "Eni", 45.0, 9.0, 10f);
        stations.create(near);
        stations.create(new GasStation(null, "Q8", 45.0002, 9.0, 10f)); // about 22 m north
        stations.create(new GasStation(null, "Shell", null, null, null));
        Location here = new Location("test");
        // 45.00005 is about 5.6 m from Eni and about 16.7 m from Q8. Both are inside 25 m, so the
        // nearer one, Eni, must win.
        here.setLatitude(45.00005);
        here.setLongitude(9.0);
        assertEquals("Eni", stations.getNearest(here, 25).getName());
        // 45.01 is about 1.1 km north, so no station is within 25 m and null is returned. Shell
        // has no coordinates and is not picked either.
        here.setLatitude(45.01);
        assertNull(stations.getNearest(here, 25));
        // The lookup must ignore the spaces around the name to find the stored 'Eni'.
        assertEquals(near.getId(), stations.getByName(" Eni ").getId());

        Vehicle vehicle = newVehicle();
        Charge first = newRefuel(vehicle.getId(), System.currentTimeMillis() - 2 * DAY, 100f, 10f, near.getId());
        Charge second = newRefuel(vehicle.getId(), System.currentTimeMillis() - DAY, 200f, 10f, near.getId());
        // Both refuels reference the same station.
        assertEquals(2, stations.countInCharges(near.getId()));
        // A station is removed with the last refuel that uses it.
        DBAdapterCharge.getInstance(context).delete(first.getId());
        assertEquals(1, stations.countInCharges(near.getId()));
        assertNotNull(stations.get(near.getId()));
        DBAdapterCharge.getInstance(context).delete(second.getId());
        assertNull(stations.get(near.getId()));
    }

    @Test
    public void chargesOfAVersion55DatabaseWithoutDescriptionKeepNoDetails() {
        File file = context.getDatabasePath(DBHelper.DATABASE_NAME);
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        // The remaining old tables get only an _id column, so that the upgrade finds every table
        // it expects.
        for (String table : new String[]{"Vehicles", "Deadlines", "Documents", "GasStations", "Alarms"})
            old.execSQL("CREATE TABLE " + table + " (_id INTEGER PRIMARY KEY)");
        old.execSQL("CREATE TABLE Charges (_id INTEGER PRIMARY KEY, vehicle INTEGER, cost REAL, type INTEGER, date INTEGER, place INTEGER, liters REAL, fuelprice REAL,"
                + " description TEXT, notes TEXT, verbal TEXT, register TEXT, tank INTEGER, kmpartial REAL, imagepath TEXT, mechanic TEXT)");
        // Two 'other' charges (type 12): the first one's empty description became NULL at version 42.
        old.execSQL("INSERT INTO Charges (_id, vehicle, cost, type, date, description) VALUES (1, 1, 10, 12, 1000, NULL), (2, 1, 20, 12, 2000, 'Bollo'), (3, 1, 30, 12, 3000, 'Multa')");
        // Unlike the version 62 test, there is no helper to close, because none has been opened
        // since setUp.
        old.setVersion(55);
        old.close();

        DBAdapterCharge charges = DBAdapterCharge.getInstance(context);
        // The charge whose description is NULL gets no details row. The other two get a
        // ChargeOther that keeps their description.
        assertNull(charges.get(1L).getDetailsId());
        assertEquals("Bollo", ((ChargeOther) charges.get(2L).getChild()).getDescription());
        assertEquals("Multa", ((ChargeOther) charges.get(3L).getChild()).getDescription());
    }

    @Test
    public void disabledSyncedRowIsReadAsDisabledAndEnableTurnsItBackOn() {
        // The insert goes straight into the synced table 'vehicles', not vehicles_offline, with
        // enabled = 0.
        DBHelper.getInstance(context).getDb().execSQL("INSERT INTO vehicles (id, manufacturer, model, vehicle_type, fuel_type, km_initial, enabled) VALUES (5, 'Fiat', 'Uno', 1, 1, 0, 0)");
        DBAdapterVehicle vehicles = DBAdapterVehicle.getInstance(context);
        // get still returns the disabled row, while getAll leaves it out.
        assertFalse(vehicles.get(5L).isEnabled());
        assertTrue(vehicles.getAll().isEmpty());

        assertTrue(vehicles.enable(5L, true));
        assertTrue(vehicles.get(5L).isEnabled());
        assertEquals(1, vehicles.getAll().size());
    }

    @Test
    public void updatingAChargeKeepsItsStoredDetailsAndMissingRowsAreNotDeleted() {
        DBAdapterCharge charges = DBAdapterCharge.getInstance(context);
        Vehicle vehicle = newVehicle();
        Charge charge = newRefuel(vehicle.getId(), System.currentTimeMillis() - DAY, 100f, 10f, null);
        // The id of the refuel row that create stored, kept to check that the update reuses it.
        Long detailsId = charge.getDetailsId();

        // The edited charge is built anew, without the stored details id.
        Charge edited = new Charge(null, 1, null, vehicle.getId(), null, charge.getDate(), 30f, 100f, false, null);
        edited.setChild(new ChargeRefuel(null, 1, 20f, 1.5f, null));
        // The update must write into the stored details row instead of adding a second one, so
        // exactly one refuel row remains.
        assertNotNull(charges.update(charge.getId(), edited));
        Charge read = charges.get(charge.getId());
        assertEquals(detailsId, read.getDetailsId());
        assertEquals(20f, ((ChargeRefuel) read.getChild()).getLiters(), 0);
        assertEquals(1, DBAdapterChargeRefuel.getInstance(context).getAll().size());

        // For an id with no row, both delete and enable return false instead of throwing.
        assertFalse(charges.delete(999L));
        assertFalse(charges.enable(999L, true));
    }

    @Test
    public void alarmsWithoutDateOrTypeAreCompared() {
        // Alarms whose date and type are null must compare without error: two empty alarms are
        // equal, and an empty one differs from a dated one.
        assertEquals(new Alarm(), new Alarm());
        assertNotEquals(new Alarm(), new Alarm(null, 1000L, Alarm.AlarmType.DOCUMENT));
    }

    @Test
    public void syncStopsTheRefreshAndKeepsEventsItCannotSend() {
        DBAdapterDbLog log = DBAdapterDbLog.getInstance(context);
        SwipeRefreshLayout refresh = new SwipeRefreshLayout(context);
        refresh.setRefreshing(true);
        log.sync(refresh);
        // Whatever the outcome of the sync, it must turn off the refresh indicator it was given.
        assertFalse(refresh.isRefreshing());

        // An event for an unknown table, then an update of a row that is gone: neither is sent.
        DbLog unknown = new DbLog(null, "create", "unknown", 1L, false, false);
        log.create(unknown);
        assertFalse(log.get(unknown.getId()).isSent());
        // An event that is never sent stays in the log and can still be deleted.
        assertTrue(log.delete(unknown.getId()));
        DbLog gone = new DbLog(null, "update", "vehicles", 99L, false, false);
        log.create(gone);
        assertFalse(log.get(gone.getId()).isSent());
    }
}
