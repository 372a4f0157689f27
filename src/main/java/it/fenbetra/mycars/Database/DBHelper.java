/*
 * Opens, creates and upgrades the app's local SQLite database through one shared helper per
 * process. getInstance builds that helper on the application context and stores the context before
 * anything reads it, because onCreate, onUpgrade and getDump all need it. getDb opens the writable
 * connection on first use, and that call is what makes the framework run onCreate or onUpgrade.
 * Schema creation and text dumps are handed to the per-table DBAdapter singletons. onUpgrade is a
 * chain of blocks, each guarded by a test on oldVersion, so an old database passes through every
 * later step in a single call. The static insertValue overloads turn null boxed values into SQL
 * NULL when filling ContentValues.
 */
package it.fenbetra.mycars.Database;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;

import androidx.core.util.Pair;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * PreferenceManager from android.preference is deprecated, and onUpgrade uses it to read
 * notification settings; this annotation hides that warning for the whole class.
 */
@SuppressWarnings("deprecation")
public class DBHelper extends SQLiteOpenHelper {
	/**
	 * Package-private so other classes in this package can refer to the same file name; deleteDb
	 * passes it to Context.deleteDatabase.
	 */
	static final String DATABASE_NAME = "dbMyCars";
	/**
	 * SQLiteOpenHelper compares this value with the version stored in the file when a connection
	 * first opens. If no file exists, onCreate runs. If the stored version is lower, onUpgrade
	 * runs with that stored value as oldVersion and this value as newVersion. Raising the number
	 * means adding a matching guarded block at the end of onUpgrade.
	 */
	public static final int DATABASE_VERSION = 64;

	/**
	 * The shared helper. close clears it only when it actually shut an open connection, and
	 * deleteInstance clears it unconditionally, so the next getInstance builds a fresh helper.
	 */
	private static DBHelper sInstance;
	/**
	 * Holds the application context set by setContext. getContext dereferences this field
	 * directly, so it must be set before onCreate, getDump or deleteDb run.
	 */
	private WeakReference<Context> context;
	/**
	 * The cached connection. getDb fills it lazily and reopens it when it has been closed; close
	 * sets it back to null.
	 */
	private SQLiteDatabase db;

	/**
	 * Builds a helper with any file name and version, and does not set the context field. Until
	 * setContext is called, getContext and onCreate would dereference a null field and throw a
	 * NullPointerException.
	 */
	DBHelper(Context context, String name, int version) {
		super(context, name, null, version);
	}

	/**
	 * Used only by getInstance, with the fixed name and current version.
	 */
	private DBHelper(Context context) {
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
	}

	/**
	 * Get an instance of the database. Internally, a Singleton is used to make sure only one open instance of the connection is used by the application.
	 */
	public static synchronized DBHelper getInstance(Context context) {
		// The method is synchronized on the class, so two threads can't both see null here and
		// each build a helper. Passing the application context means the helper does not keep an
		// Activity alive. The context has to be stored right after construction because onCreate
		// reads it on the first open.
		if (sInstance == null) {
			sInstance = new DBHelper(context.getApplicationContext());
			sInstance.setContext(context.getApplicationContext());
		}
		return sInstance;
	}

	@Override
	public synchronized void close() {
		// Only an open connection is closed. Clearing sInstance is inside this branch, so calling
		// close on a helper that never opened a connection keeps the singleton registered.
		if (db != null && db.isOpen()) {
			db.close();
			db = null;
			sInstance = null;
		}
	}

	/**
	 * Drops the shared reference without closing db, so a connection this helper still holds stays
	 * open.
	 */
	void deleteInstance() {
		sInstance = null;
	}

	protected Context getContext() {
		return context.get();
	}

	protected synchronized void setContext(Context context) {
		this.context = new WeakReference<>(context);
	}

	/**
	 * Opens lazily and reopens after close. The first getWritableDatabase on a file runs onCreate
	 * or onUpgrade inside that call, so any migration cost lands on whichever thread calls this
	 * first.
	 */
	synchronized SQLiteDatabase getDb() {
		if (db == null || !db.isOpen())
			db = this.getWritableDatabase();
		return db;
	}

	/**
	 * Closes first so the connection no longer holds the file, then returns
	 * Context.deleteDatabase's result, which is true when the file was removed. This instance
	 * keeps its own context field, so getContext still works after close has cleared sInstance.
	 */
	public synchronized boolean deleteDb(){
		close();
		return getContext().deleteDatabase(DATABASE_NAME);
	}

	/**
	 * Concatenates each adapter's dump in the fixed order below, starting from an empty string.
	 * The result is the empty string only if every adapter returns an empty dump. Each adapter is
	 * fetched with this helper's context, so that context must be set.
	 */
	public synchronized String getDump(){
		String save_db = "";
		save_db += DBAdapterAlarm.getInstance(getContext()).dump();
		save_db += DBAdapterCharge.getInstance(getContext()).dump();
		save_db += DBAdapterChargeContravention.getInstance(getContext()).dump();
		save_db += DBAdapterChargeInspection.getInstance(getContext()).dump();
		save_db += DBAdapterChargeInsurance.getInstance(getContext()).dump();
		save_db += DBAdapterChargeMaintenance.getInstance(getContext()).dump();
		save_db += DBAdapterChargeOther.getInstance(getContext()).dump();
		save_db += DBAdapterChargeParking.getInstance(getContext()).dump();
		save_db += DBAdapterChargeRefuel.getInstance(getContext()).dump();
		save_db += DBAdapterChargeRepair.getInstance(getContext()).dump();
		save_db += DBAdapterChargeToll.getInstance(getContext()).dump();
		save_db += DBAdapterChargeTyres.getInstance(getContext()).dump();
		save_db += DBAdapterChargeVed.getInstance(getContext()).dump();
		save_db += DBAdapterChargeWash.getInstance(getContext()).dump();
		save_db += DBAdapterDbLog.getInstance(getContext()).dump();
		save_db += DBAdapterDeadline.getInstance(getContext()).dump();
		save_db += DBAdapterDeadlineInspection.getInstance(getContext()).dump();
		save_db += DBAdapterDeadlineInsurance.getInstance(getContext()).dump();
		save_db += DBAdapterDeadlineOther.getInstance(getContext()).dump();
		save_db += DBAdapterDeadlineVed.getInstance(getContext()).dump();
		save_db += DBAdapterDocument.getInstance(getContext()).dump();
		save_db += DBAdapterDocumentDrivingLicense.getInstance(getContext()).dump();
		save_db += DBAdapterDocumentIcc.getInstance(getContext()).dump();
		save_db += DBAdapterDocumentOther.getInstance(getContext()).dump();
		save_db += DBAdapterGasStation.getInstance(getContext()).dump();
		save_db += DBAdapterVehicle.getInstance(getContext()).dump();
		return save_db;
	}

	/**
	 * The boxed overloads map null to putNull and otherwise store the value. The primitive
	 * overloads store directly. Java picks the primitive overload for an int argument and the
	 * boxed one for an Integer argument, so a nullable field keeps its NULL.
	 */
	static void insertValue(ContentValues values, String field, Integer value) {
		if (value == null)
			values.putNull(field);
		else
			values.put(field, value);
	}

	/**
	 * Chosen for plain int arguments, which can't be null, so no null check is needed.
	 */
	static void insertValue(ContentValues values, String field, int value) {
		values.put(field, value);
	}

	/**
	 * Long counterpart of the Integer overload; a null id or timestamp becomes SQL NULL.
	 */
	static void insertValue(ContentValues values, String field, Long value) {
		if (value == null)
			values.putNull(field);
		else
			values.put(field, value);
	}

	/**
	 * Also reached from the Calendar overload, which passes getTimeInMillis as a long.
	 */
	static void insertValue(ContentValues values, String field, long value) {
		values.put(field, value);
	}

	/**
	 * Float counterpart: null becomes SQL NULL, otherwise the value is stored as REAL.
	 */
	static void insertValue(ContentValues values, String field, Float value) {
		if (value == null)
			values.putNull(field);
		else
			values.put(field, value);
	}

	/**
	 * Primitive float arguments arrive here and are stored as they are.
	 */
	static void insertValue(ContentValues values, String field, float value) {
		values.put(field, value);
	}

	/**
	 * There is no primitive double overload, so a plain double argument is boxed to Double and
	 * ends up here as well.
	 */
	static void insertValue(ContentValues values, String field, Double value) {
		if (value == null)
			values.putNull(field);
		else
			values.put(field, value);
	}

	/**
	 * A null String is written as SQL NULL, while an empty string is stored as it is; the two stay
	 * distinct in the table.
	 */
	static void insertValue(ContentValues values, String field, String value) {
		if (value == null)
			values.putNull(field);
		else
			values.put(field, value);
	}

	/**
	 * Stores a Calendar as epoch milliseconds through the long overload. For example, a Calendar
	 * set one day after the epoch is stored as 86400000, and a null Calendar is stored as SQL
	 * NULL.
	 */
	static void insertValue(ContentValues values, String field, Calendar value) {
		if (value == null)
            values.putNull(field);
		else
            insertValue(values, field, value.getTimeInMillis());
	}

	/**
	 * Runs the statements in list order. If one throws, the rest are not run, and the exception
	 * reaches the caller.
	 */
	private void execSQL(SQLiteDatabase db, ArrayList<String> script) {
		for (String sql : script)
			db.execSQL(sql);
	}

	/**
	 * The framework calls this only when the file has no schema yet. Each adapter supplies its own
	 * CREATE statements and they run in this order. context.get() requires setContext to have run
	 * first, which getInstance guarantees.
	 */
	@Override
	public synchronized void onCreate(SQLiteDatabase db) {
		execSQL(db, DBAdapterAlarm.getInstance(context.get()).getCreateTablesSQLList());
		execSQL(db, DBAdapterCharge.getInstance(context.get()).getCreateTablesSQLList());
		execSQL(db, DBAdapterChargeContravention.getInstance(context.get()).getCreateTablesSQLList());
		execSQL(db, DBAdapterChargeInspection.getInstance(context.get()).getCreateTablesSQLList());
		execSQL(db, DBAdapterChargeInsurance.getInstance(context.get()).getCreateTablesSQLList());
		execSQL(db, DBAdapterChargeMaintenance.getInstance(context.get()).getCreateTablesSQLList());
		execSQL(db, DBAdapterChargeOther.getInstance(context.get()).getCreateTablesSQLList());
		execSQL(db, DBAdapterChargeParking.getInstance(context.get()).getCreateTablesSQLList());
		execSQL(db, DBAdapterChargeRefuel.getInstance(context.get()).getCreateTablesSQLList());
		execSQL(db, DBAdapterChargeRepair.getInstance(context.get()).getCreateTablesSQLList());
		execSQL(db, DBAdapterChargeToll.getInstance(context.get()).getCreateTablesSQLList());
		execSQL(db, DBAdapterChargeTyres.getInstance(context.get()).getCreateTablesSQLList());
		execSQL(db, DBAdapterChargeVed.getInstance(context.get()).getCreateTablesSQLList());
		execSQL(db, DBAdapterChargeWash.getInstance(context.get()).getCreateTablesSQLList());
		execSQL(db, DBAdapterDeadline.getInstance(context.get()).getCreateTablesSQLList());
		execSQL(db, DBAdapterDeadlineInspection.getInstance(context.get()).getCreateTablesSQLList());
		execSQL(db, DBAdapterDeadlineInsurance.getInstance(context.get()).getCreateTablesSQLList());
		execSQL(db, DBAdapterDeadlineOther.getInstance(context.get()).getCreateTablesSQLList());
		execSQL(db, DBAdapterDeadlineVed.getInstance(context.get()).getCreateTablesSQLList());
		execSQL(db, DBAdapterDbLog.getInstance(context.get()).getCreateTablesSQLList());
		execSQL(db, DBAdapterDocument.getInstance(context.get()).getCreateTablesSQLList());
		execSQL(db, DBAdapterDocumentDrivingLicense.getInstance(context.get()).getCreateTablesSQLList());
		execSQL(db, DBAdapterDocumentIcc.getInstance(context.get()).getCreateTablesSQLList());
		execSQL(db, DBAdapterDocumentOther.getInstance(context.get()).getCreateTablesSQLList());
		execSQL(db, DBAdapterGasStation.getInstance(context.get()).getCreateTablesSQLList());
		execSQL(db, DBAdapterVehicle.getInstance(context.get()).getCreateTablesSQLList());
	}

	/**
	 * Each block below is guarded by its own test on oldVersion and runs in source order, not in
	 * version order; for example, the block for versions below 41 comes after several blocks for
	 * versions below 42. The framework calls this only when oldVersion is lower than newVersion,
	 * so a test of the form "oldVersion < newVersion && oldVersion <= 55" reduces to oldVersion <=
	 * 55. Many steps first check existsColumnInTable, so a column that is already there is not
	 * added again.
	 */
	@Override
	public synchronized void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Adds the two text columns to Charges only when they are missing, so a database that
		// already has them passes through unchanged.
		if (oldVersion < newVersion && oldVersion <= 55) {
			if (!existsColumnInTable(db, "Charges", "verbal"))
				db.execSQL("ALTER TABLE Charges ADD COLUMN verbal TEXT");
			if (!existsColumnInTable(db, "Charges", "register"))
				db.execSQL("ALTER TABLE Charges ADD COLUMN register TEXT");
		}

		// Early columns use -1 to mean "no value". Later passes in this method turn -1 into NULL.
		// The new tank column on Charges defaults to 1 instead.
		if (oldVersion < newVersion && oldVersion <= 55) {
			if (!existsColumnInTable(db, "Vehicles", "tank1"))
				db.execSQL("ALTER TABLE Vehicles ADD COLUMN tank1 REAL DEFAULT (-1)");
			if (!existsColumnInTable(db, "Vehicles", "tank2"))
				db.execSQL("ALTER TABLE Vehicles ADD COLUMN tank2 REAL DEFAULT (-1)");
			if (!existsColumnInTable(db, "Charges", "tank"))
				db.execSQL("ALTER TABLE Charges ADD COLUMN tank INTEGER DEFAULT (1)");
		}

		// trans records whether consumption2 was just added. Only in that case is Vehicles rebuilt
		// so the old consumption column becomes consumption1. A table that already has
		// consumption2 skips the rebuild, and its columns stay as they are.
		if (oldVersion < 42) {
			boolean trans = false;

			if (!existsColumnInTable(db, "Vehicles", "consumption2")) {
				db.execSQL("ALTER TABLE Vehicles ADD COLUMN consumption2 REAL DEFAULT (-1)");
				trans = true;
			}

			if (!existsColumnInTable(db, "Vehicles", "seats"))
				db.execSQL("ALTER TABLE Vehicles ADD COLUMN seats INTEGER DEFAULT (-1)");

			// SQLite can't rename a column in place here, so the table is renamed, recreated with
			// the new column list, refilled with INSERT ... SELECT, and the old copy dropped, all
			// inside an explicit transaction.
			if (trans) {
				db.execSQL("BEGIN TRANSACTION");

				db.execSQL("ALTER TABLE Vehicles RENAME TO oldVehicles");

				db.execSQL("CREATE TABLE  Vehicles  (_id INTEGER PRIMARY KEY, manufacturer TEXT NOT NULL, model TEXT NOT NULL, vehicletype INTEGER NOT NULL, fueltype INTEGER NOT NULL, numberplate TEXT, matriculation INTEGER, displacement INTEGER, power INTEGER, weight INTEGER, consumption1 REAL, tank1 REAL, tank2 REAL, consumption2 REAL, seats INTEGER);");

				// The INSERT column list and the SELECT list pair up by position: consumption1
				// takes consumption and seats takes seats. Reordering one list without the other
				// would shift data into the wrong columns.
				String sql = "INSERT INTO Vehicles(";
				sql += "_id, manufacturer, model, vehicletype, fueltype, numberplate, matriculation, displacement, power, seats, weight, tank1, consumption1, tank2, consumption2";
				sql += ") SELECT ";
				sql += "_id, manufacturer, model, vehicletype, fueltype, numberplate, matriculation, displacement, power, seats, weight, tank1, consumption, tank2, consumption2 ";
				sql += "FROM oldVehicles";
				db.execSQL(sql);

				db.execSQL("DROP TABLE oldVehicles");

				db.execSQL("COMMIT");
			}
		}

		// Builds GasStations from the distinct place strings in Charges. The table's existence is
		// checked, so a database that already has it skips the whole block, including the Charges
		// rebuild below.
		if (oldVersion < 42 && !isTableExists(db, "GasStations")) {
			db.execSQL("BEGIN TRANSACTION");

			db.execSQL("CREATE TABLE GasStations (_id INTEGER PRIMARY KEY, name TEXT, latitude REAL NOT NULL, longitude REAL NOT NULL, accuracy REAL NOT NULL);");

			//creazione
			Cursor cursorChargesGroup;
			String[] colsChargesGroup = new String[] {
					"_id", "place"
			};

            // Grouping by place gives one row per distinct place value. Null or empty places are
            // skipped when inserting, and each new station gets -1 as latitude, longitude and
            // accuracy because no position is known.
            cursorChargesGroup = db.query(true, "Charges", colsChargesGroup, null, null, "place"/*group by*/, null, null, null);

			if (cursorChargesGroup != null && cursorChargesGroup.getCount() > 0) {
				cursorChargesGroup.moveToFirst();
				while (!cursorChargesGroup.isAfterLast()) {
					String place = cursorChargesGroup.getString(cursorChargesGroup.getColumnIndex("place"));

					if (place != null && !place.equals("")) {
						ContentValues newGasStationValues = new ContentValues();
						newGasStationValues.put("name", place);
						newGasStationValues.put("latitude", -1);
						newGasStationValues.put("longitude", -1);
						newGasStationValues.put("accuracy", -1);

						db.insert("GasStations", null, newGasStationValues);
					}

					cursorChargesGroup.moveToNext();
				}
			}

			if (cursorChargesGroup != null)
				cursorChargesGroup.close();

			//modifica ricariche
			db.execSQL("ALTER TABLE Charges ADD COLUMN placeInt INTEGER DEFAULT (-1)");

			// For each charge, the station cursor is rewound and scanned for an equal name, so the
			// work grows with charges times stations. On a match the whole row is rewritten with
			// placeInt set; for example, a charge at a place matching station id 3 gets placeInt
			// 3.
			cursorChargesGroup = db.query(true, "Charges", new String[] {
					"_id", "vehicle", "cost", "type", "date", "place", "liters", "fuelprice", "description", "notes", "verbal", "register", "tank"
			}, null, null, null, null, null, null);

			if (cursorChargesGroup != null && cursorChargesGroup.getCount() > 0) {
				cursorChargesGroup.moveToFirst();
				// Queried once after all stations are inserted, then rewound per charge. If it is
				// empty, no charge is updated and every placeInt stays -1.
				Cursor cursorChargesGroupChild = db.query(true, "GasStations", new String[] {"_id", "name", "latitude", "longitude", "accuracy"}, null, null, null, null, null, null);
				if (cursorChargesGroupChild != null && cursorChargesGroupChild.getCount() > 0) {
					while (!cursorChargesGroup.isAfterLast()) {
						//Ricerca
						String place = cursorChargesGroup.getString(cursorChargesGroup.getColumnIndex("place"));

						if (place != null) {
							cursorChargesGroupChild.moveToFirst();
							while (!cursorChargesGroupChild.isAfterLast()) {
								//Ricerca
								if (place.equals(cursorChargesGroupChild.getString(cursorChargesGroupChild.getColumnIndex("name")))) {
									long lastIdOfInserGasStation = cursorChargesGroupChild.getLong(cursorChargesGroupChild.getColumnIndex("_id"));

									//Update
									String o_where = "_id=" + cursorChargesGroup.getLong(cursorChargesGroup.getColumnIndex("_id"));
									ContentValues newValues = new ContentValues();
									newValues.put("vehicle", cursorChargesGroup.getLong(cursorChargesGroup.getColumnIndex("vehicle")));
									newValues.put("cost", cursorChargesGroup.getFloat(cursorChargesGroup.getColumnIndex("cost")));
									newValues.put("type", cursorChargesGroup.getInt(cursorChargesGroup.getColumnIndex("type")));
									newValues.put("date", cursorChargesGroup.getString(cursorChargesGroup.getColumnIndex("date")));
									newValues.put("place", cursorChargesGroup.getString(cursorChargesGroup.getColumnIndex("place")));
									newValues.put("liters", cursorChargesGroup.getFloat(cursorChargesGroup.getColumnIndex("liters")));
									newValues.put("fuelprice", cursorChargesGroup.getFloat(cursorChargesGroup.getColumnIndex("fuelprice")));
									newValues.put("description", cursorChargesGroup.getString(cursorChargesGroup.getColumnIndex("description")));
									newValues.put("notes", cursorChargesGroup.getString(cursorChargesGroup.getColumnIndex("notes")));
									newValues.put("verbal", cursorChargesGroup.getString(cursorChargesGroup.getColumnIndex("verbal")));
									newValues.put("register", cursorChargesGroup.getString(cursorChargesGroup.getColumnIndex("register")));
									newValues.put("tank", cursorChargesGroup.getInt(cursorChargesGroup.getColumnIndex("tank")));
									newValues.put("placeInt", lastIdOfInserGasStation);
									db.update("Charges", newValues, o_where, null);
								}
								cursorChargesGroupChild.moveToNext();
							}
						}

						cursorChargesGroup.moveToNext();
					}
				}

				if (cursorChargesGroupChild != null)
                    cursorChargesGroupChild.close();

			}

			if (cursorChargesGroup != null)
                cursorChargesGroup.close();

			//cancellazione e spostamento
			String sql = "CREATE TABLE oldCharges (_id INTEGER PRIMARY KEY, vehicle INTEGER NOT NULL, cost REAL NOT NULL, type INTEGER NOT NULL, date TEXT NOT NULL, placeInt INTEGER, liters REAL, fuelprice REAL, description TEXT, notes TEXT, verbal TEXT, register TEXT, tank INTEGER);";
			// The copy keeps placeInt and leaves out the old text place column, so after the drop
			// and recreate below, place holds the station id instead of a name.
			db.execSQL(sql);

			sql = "INSERT INTO oldCharges SELECT ";
			sql += "_id, vehicle, cost, type, date, placeInt, liters, fuelprice, description, notes, verbal, register, tank ";
			sql += "FROM Charges";
			// INSERT without a column list fills oldCharges by position, so the SELECT order must
			// match its CREATE order exactly.
			db.execSQL(sql);

			db.execSQL("DROP TABLE Charges");

			// Recreated with place as INTEGER; the INSERT below moves placeInt into place, which
			// completes the switch from name to id.
			sql = "CREATE TABLE Charges (_id INTEGER PRIMARY KEY, vehicle INTEGER NOT NULL, cost REAL NOT NULL, type INTEGER NOT NULL, date TEXT NOT NULL, place INTEGER, liters REAL, fuelprice REAL, description TEXT, notes TEXT, verbal TEXT, register TEXT, tank INTEGER);";
			db.execSQL(sql);

			sql = "INSERT INTO Charges(";
			sql += "_id, vehicle, cost, type, date, place, liters, fuelprice, description, notes, verbal, register, tank";
			sql += ") SELECT ";
			sql += "_id, vehicle, cost, type, date, placeInt, liters, fuelprice, description, notes, verbal, register, tank ";
			sql += "FROM oldCharges";
			db.execSQL(sql);

			// Dropping the staging copy leaves only the rebuilt Charges, and the transaction
			// opened before GasStations was created is committed next.
			db.execSQL("DROP TABLE oldCharges");

			db.execSQL("COMMIT");
		}

		// kminitial and kmpartial default to -1 as "unset", while kmtotal starts at 0. The block
		// for versions below 41 later copies kmtotal and kminitial into NOT NULL columns, so they
		// must exist by then.
		if (oldVersion < newVersion && oldVersion <= 55) {
			if (!existsColumnInTable(db, "Vehicles", "kminitial"))
				db.execSQL("ALTER TABLE Vehicles ADD COLUMN kminitial REAL DEFAULT (-1)");
			if (!existsColumnInTable(db, "Vehicles", "kmtotal"))
				db.execSQL("ALTER TABLE Vehicles ADD COLUMN kmtotal REAL DEFAULT (0)");
			if (!existsColumnInTable(db, "Charges", "kmpartial"))
				db.execSQL("ALTER TABLE Charges ADD COLUMN kmpartial REAL DEFAULT (-1)");
		}

		/**
		 * Riabilitazione notifiche scadenza DELLA VERSIONE 42
		 * Per niente elegante, però efficace
		 */
		if (oldVersion < 42) {
			// Reads the notification preferences once. calendar supplies only the preferred hour
			// and minute, and it falls back to the current time when no preference is stored.
			// notificationsDays falls back to 7.
			final SharedPreferences appPreferences = PreferenceManager.getDefaultSharedPreferences(this.getContext());
			final Calendar calendar = Calendar.getInstance();

			final boolean proLicense = appPreferences.getBoolean("proLicense", false);
			final int notificationsDays = appPreferences.getInt("notificationsDays", 7);
			final long notificationsTime = appPreferences.getLong("notificationsTime", calendar.getTimeInMillis());
			calendar.setTimeInMillis(notificationsTime);

			// The column is filled only when this block adds it. A database that already has
			// notificationdatetime keeps its stored values.
			if (!existsColumnInTable(db, "Alarms", "notificationdatetime")) {
				db.execSQL("ALTER TABLE Alarms ADD COLUMN notificationdatetime INTEGER");

				String[] colsDeadlinesSelect = new String[] {
						"_id", "alarm", "vehicle", "startdate", "enddate", "type", "cost", "rcacompany", "rcanumber", "description"
				};
				String[] colsAlarmsSelect = new String[] {
						"_id", "vehicle", "notificationdatetime"
				};

				Cursor cursor = db.query(true, "Alarms", colsAlarmsSelect, null, null, null, null, null, null);

				if (cursor != null) {
					if (cursor.getCount() > 0) {
						cursor.moveToFirst();
						while (!cursor.isAfterLast()) {

							// Finds deadlines whose alarm column equals this alarm's id. Only the
							// first matching row is used, and alarms with no matching deadline are
							// left with a NULL notificationdatetime.
							Cursor cursorChild = db.query(true, "Deadlines", colsDeadlinesSelect, "alarm=" + cursor.getLong(cursor.getColumnIndex("_id")), null, null, null, null, null);

							if (cursorChild != null) {
								if (cursorChild.getCount() > 0) {
									cursorChild.moveToFirst();

									//salvo la scadenza
									SimpleDateFormat simpleDateFormatInput = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
									final Calendar cal = Calendar.getInstance();

									String enddateString = cursorChild.getString(cursorChild.getColumnIndex("enddate"));
									Date date = null;
									try {
										date = simpleDateFormatInput.parse(enddateString);
									} catch (Exception e) {
										e.printStackTrace();
									}
									if (date != null) {
										cal.setTime(date);
										cal.set(Calendar.SECOND, 0);
									}

									// Pro users get their stored time and day offset, others get
									// 12:00 seven days early. For example, with notificationsDays
									// 3 and a stored time of 09:30, an end date becomes 09:30
									// three days before it.
									if (proLicense) {
										cal.set(Calendar.HOUR_OF_DAY, calendar.get(Calendar.HOUR_OF_DAY));
										cal.set(Calendar.MINUTE, calendar.get(Calendar.MINUTE));
										cal.add(Calendar.DATE, notificationsDays * -1);
									} else {
										cal.set(Calendar.HOUR_OF_DAY, 12);
										cal.set(Calendar.MINUTE, 0);
										cal.add(Calendar.DATE, -7);
									}

									//Update
									String o_where = "_id=" + cursor.getLong(cursor.getColumnIndex("_id"));
									ContentValues newValues = new ContentValues();
									newValues.put("vehicle", cursor.getLong(cursor.getColumnIndex("vehicle")));
									newValues.put("notificationdatetime", cal.getTimeInMillis());
									db.update("Alarms", newValues, o_where, null);
								}

								cursorChild.close();
							}

							cursor.moveToNext();
						}
					}

					cursor.close();
				}
			}
		}

		/**
		 * Conversione latitude e longitude DELLA VERSIONE 41
		 * Per niente elegante, però efficace
		 */
		if (oldVersion < 41) {
			// Rebuilds GasStations with nullable coordinates so that -1 can become NULL. On a
			// database below 41, this runs after the block above has already created GasStations
			// with NOT NULL coordinates filled with -1.
			db.execSQL("BEGIN TRANSACTION");

			db.execSQL("ALTER TABLE GasStations RENAME TO gasOld;");
			db.execSQL("CREATE TABLE GasStations (_id INTEGER PRIMARY KEY, name TEXT NOT NULL, latitude REAL, longitude REAL, accuracy REAL);");
			db.execSQL("INSERT INTO GasStations(_id, name, latitude, longitude, accuracy) SELECT _id, name, latitude, longitude, accuracy FROM gasOld");
			db.execSQL("DROP TABLE gasOld");

			// Only latitude is tested. When it equals -1, latitude, longitude and accuracy are all
			// set to NULL together; otherwise all three are copied as stored.
			Cursor cursor = db.query(true, "GasStations", new String[] {"_id", "name", "latitude", "longitude", "accuracy"}, null, null, null, null, null, null);

			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						ContentValues newValues = new ContentValues();
						newValues.put("name", cursor.getString(cursor.getColumnIndex("name")));
						double lat = cursor.getDouble(cursor.getColumnIndex("latitude"));
						if (lat == -1) {
							newValues.putNull("latitude");
							newValues.putNull("longitude");
							newValues.putNull("accuracy");
						} else {
							double lng = cursor.getDouble(cursor.getColumnIndex("longitude"));
							float acc = cursor.getFloat(cursor.getColumnIndex("accuracy"));
							newValues.put("latitude", lat);
							newValues.put("longitude", lng);
							newValues.put("accuracy", acc);
						}

						String o_where = "_id=" + cursor.getLong(cursor.getColumnIndex("_id"));
						db.update("GasStations", newValues, o_where, null);
						cursor.moveToNext();
					}
				}
				cursor.close();
			}

			// TABLE -- Vehicles

			db.execSQL("ALTER TABLE Vehicles RENAME TO vehiclesOld;");
			db.execSQL("CREATE TABLE Vehicles (_id INTEGER PRIMARY KEY, manufacturer TEXT NOT NULL, model TEXT NOT NULL, vehicletype INTEGER NOT NULL, fueltype INTEGER NOT NULL, numberplate TEXT, matriculation INTEGER, displacement INTEGER, power INTEGER, weight INTEGER, consumption1 REAL, tank1 REAL, tank2 REAL, consumption2 REAL, seats INTEGER, kmtotal REAL NOT NULL, kminitial REAL NOT NULL);");
			db.execSQL("INSERT INTO Vehicles(_id, manufacturer, model, vehicletype, fueltype, numberplate, matriculation, displacement, power, weight, seats, consumption1, tank1, tank2, consumption2, kmtotal, kminitial) SELECT _id, manufacturer, model, vehicletype, fueltype, numberplate, matriculation, displacement, power, weight, seats, consumption1, tank1, tank2, consumption2, kmtotal, kminitial FROM vehiclesOld");
			db.execSQL("DROP TABLE vehiclesOld");

			// Rewrites each vehicle so that -1 in the numeric columns and "" in numberplate become
			// NULL. Comparing a float with -1 is exact because -1 is exactly representable.
			cursor = db.query(true, "Vehicles", new String[] {"_id", "manufacturer", "model", "vehicletype", "fueltype", "numberplate", "matriculation", "displacement", "power", "weight", "seats", "tank1", "consumption1", "tank2", "consumption2", "kmtotal", "kminitial"}, null, null, null, null, null, null);

			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						ContentValues newValues = new ContentValues();
						newValues.put("manufacturer", cursor.getString(cursor.getColumnIndex("manufacturer")));
						newValues.put("model", cursor.getString(cursor.getColumnIndex("model")));
						newValues.put("vehicletype", cursor.getInt(cursor.getColumnIndex("vehicletype")));
						newValues.put("fueltype", cursor.getInt(cursor.getColumnIndex("fueltype")));
						String numberplate = cursor.getString(cursor.getColumnIndex("numberplate"));
						if (numberplate.equals(""))
							newValues.putNull("numberplate");
						else
							newValues.put("numberplate", numberplate);
						int matriculation = cursor.getInt(cursor.getColumnIndex("matriculation"));
						if (matriculation == -1)
							newValues.putNull("matriculation");
						else
							newValues.put("matriculation", matriculation);
						int displacement = cursor.getInt(cursor.getColumnIndex("displacement"));
						if (displacement == -1)
							newValues.putNull("displacement");
						else
							newValues.put("displacement", displacement);
						int power = cursor.getInt(cursor.getColumnIndex("power"));
						if (power == -1)
							newValues.putNull("power");
						else
							newValues.put("power", power);
						int weight = cursor.getInt(cursor.getColumnIndex("weight"));
						if (weight == -1)
							newValues.putNull("weight");
						else
							newValues.put("weight", weight);

						// The same -1 test is used for both consumption columns and both tank
						// columns, so a real value of exactly -1 would also become NULL.
						float consumption1 = cursor.getFloat(cursor.getColumnIndex("consumption1"));
						if (consumption1 == -1)
							newValues.putNull("consumption1");
						else
							newValues.put("consumption1", consumption1);

						float tank1 = cursor.getFloat(cursor.getColumnIndex("tank1"));
						if (tank1 == -1)
							newValues.putNull("tank1");
						else
							newValues.put("tank1", tank1);
						float tank2 = cursor.getFloat(cursor.getColumnIndex("tank2"));
						if (tank2 == -1)
							newValues.putNull("tank2");
						else
							newValues.put("tank2", tank2);

						float consumption2 = cursor.getFloat(cursor.getColumnIndex("consumption2"));
						if (consumption2 == -1)
							newValues.putNull("consumption2");
						else
							newValues.put("consumption2", consumption2);

						int seats = cursor.getInt(cursor.getColumnIndex("seats"));
						if (seats == -1)
							newValues.putNull("seats");
						else
							newValues.put("seats", seats);

						// kmtotal and kminitial are copied as stored because their new columns are
						// NOT NULL and can't take the NULL used elsewhere.
						newValues.put("kmtotal", cursor.getFloat(cursor.getColumnIndex("kmtotal")));
						newValues.put("kminitial", cursor.getFloat(cursor.getColumnIndex("kminitial")));


						String o_where = "_id=" + cursor.getLong(cursor.getColumnIndex("_id"));
						db.update("Vehicles", newValues, o_where, null);
						cursor.moveToNext();
					}
				}
				cursor.close();
			}

			db.execSQL("COMMIT");
		}

		/**
		 * Conversione charges DELLA VERSIONE 42
		 */
		if (oldVersion < 42) {
			// Normalises every charge: -1 numbers and empty strings become NULL. Any exception is
			// printed and ends the pass at that row; rows already updated keep their changes, and
			// the upgrade goes on with the next block.
			try {
				Cursor cursor;
				String[] colsChargesSelect = new String[] {
						"_id", "vehicle", "cost", "type", "date", "place", "liters", "fuelprice", "description", "notes", "verbal", "register", "tank", "kmpartial"
				};
				cursor = db.query(true, "Charges", colsChargesSelect, null, null, null, null, null, null);
				if (cursor != null) {
					if (cursor.getCount() > 0) {
						cursor.moveToFirst();
						while (!cursor.isAfterLast()) {
							//newValues vehicle COMMON
							ContentValues newValues = new ContentValues();
							newValues.put("vehicle", cursor.getLong(cursor.getColumnIndex("vehicle")));
							newValues.put("cost", cursor.getFloat(cursor.getColumnIndex("cost")));
							int chargeType = cursor.getInt(cursor.getColumnIndex("type"));

							newValues.put("type", chargeType);
							//newValues date
							newValues.put("date", cursor.getString(cursor.getColumnIndex("date")));

							//newValues place COMMON
							long place = cursor.getLong(cursor.getColumnIndex("place"));
							if (cursor.isNull(cursor.getColumnIndex("place")) || place == -1)
								newValues.putNull("place");
							else
								newValues.put("place", place);

							//newValues liters COMMON
							float liters = cursor.getFloat(cursor.getColumnIndex("liters"));
							if (cursor.isNull(cursor.getColumnIndex("liters")) || liters == -1)
								newValues.putNull("liters");
							else
								newValues.put("liters", liters);

							//newValues FuelPrice COMMON
							float fuelPrice = cursor.getFloat(cursor.getColumnIndex("fuelprice"));
							if (cursor.isNull(cursor.getColumnIndex("fuelprice")) || fuelPrice == -1)
								newValues.putNull("fuelprice");
							else
								newValues.put("fuelprice", fuelPrice);

							//description
							String description = cursor.getString(cursor.getColumnIndex("description"));
							// Text fields treat NULL, null and "" alike, so an empty description
							// becomes SQL NULL. The case 12 branch of the version 56 block depends
							// on that.
							if (cursor.isNull(cursor.getColumnIndex("description")) || description == null || description.equals(""))
								newValues.putNull("description");
							else
								newValues.put("description", description);

							//notes
							String notes = cursor.getString(cursor.getColumnIndex("notes"));
							if (cursor.isNull(cursor.getColumnIndex("notes")) || notes == null || notes.equals(""))
								newValues.putNull("notes");
							else
								newValues.put("notes", notes);

							//verbal
							String verbal = cursor.getString(cursor.getColumnIndex("verbal"));
							if (cursor.isNull(cursor.getColumnIndex("verbal")) || verbal == null || verbal.equals(""))
								newValues.putNull("verbal");
							else
								newValues.put("verbal", verbal);

							//register
							String register = cursor.getString(cursor.getColumnIndex("register"));
							if (cursor.isNull(cursor.getColumnIndex("register")) || register == null || register.equals(""))
								newValues.putNull("register");
							else
								newValues.put("register", register);

							//tank
							int tank = cursor.getInt(cursor.getColumnIndex("tank"));
							if (cursor.isNull(cursor.getColumnIndex("tank")) || tank == -1)
								newValues.putNull("tank");
							else
								newValues.put("tank", tank);

							//kmpartial
							float kmpartial = cursor.getFloat(cursor.getColumnIndex("kmpartial"));
							if (cursor.isNull(cursor.getColumnIndex("kmpartial")) || kmpartial == -1)
								newValues.putNull("kmpartial");
							else
								newValues.put("kmpartial", kmpartial);

							String o_where = "_id=" + cursor.getLong(cursor.getColumnIndex("_id"));
							db.update("Charges", newValues, o_where, null);
							cursor.moveToNext();
						}
					}
					cursor.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Introduzione campo imagepath nei rifornimenti
		 */
		if (oldVersion < newVersion && oldVersion <= 55)
			if (!existsColumnInTable(db, "Charges", "imagepath"))
				db.execSQL("ALTER TABLE Charges ADD COLUMN imagepath TEXT DEFAULT NULL");

		/**
		 * Introduzione campo imagepath nei mezzi
		 */
		if (oldVersion < newVersion && oldVersion <= 55)
			if (!existsColumnInTable(db, "Vehicles", "imagepath"))
				db.execSQL("ALTER TABLE Vehicles ADD COLUMN imagepath TEXT DEFAULT NULL");

		/**
		 * Introduzione campo notes nei mezzi
		 */
		if (oldVersion < newVersion && oldVersion <= 55)
			if (!existsColumnInTable(db, "Vehicles", "notes"))
				db.execSQL("ALTER TABLE Vehicles ADD COLUMN notes TEXT DEFAULT NULL");

		/**
		 * Introduzione campo imagepath nelle scadenze
		 */
		if (oldVersion < newVersion && oldVersion <= 55)
			if (!existsColumnInTable(db, "Deadlines", "imagepath"))
				db.execSQL("ALTER TABLE Deadlines ADD COLUMN imagepath TEXT DEFAULT NULL");

		/**
		 * Aggiornamento enddate
		 */
		if (oldVersion < 47) {
			// The same normalisation for Deadlines. vehicle, alarm, type and enddate are copied as
			// they are, while cost, startdate and the text fields go from -1 or "" to NULL.
			try {
				Cursor cursor;
				String[] colsDeadlinesSelect = new String[] {
						"_id", "alarm", "vehicle", "startdate", "enddate", "type", "cost", "rcacompany", "rcanumber", "description", "imagepath"
				};
				cursor = db.query(true, "Deadlines", colsDeadlinesSelect, null, null, null, null, null, null);
				if (cursor != null) {
					if (cursor.getCount() > 0) {
						cursor.moveToFirst();
						while (!cursor.isAfterLast()) {
							//newValues vehicle COMMON
							ContentValues newValues = new ContentValues();
							newValues.put("vehicle", cursor.getLong(cursor.getColumnIndex("vehicle")));
							newValues.put("alarm", cursor.getLong(cursor.getColumnIndex("alarm")));
							newValues.put("type", cursor.getInt(cursor.getColumnIndex("type")));
							newValues.put("enddate", cursor.getString(cursor.getColumnIndex("enddate")));

							//cost
							float cost = cursor.getFloat(cursor.getColumnIndex("cost"));
							if (cursor.isNull(cursor.getColumnIndex("cost")) || cost == -1)
                                newValues.putNull("cost");
							else
                                newValues.put("cost", cost);

							//startdate
							String startdate = cursor.getString(cursor.getColumnIndex("startdate"));
							if (cursor.isNull(cursor.getColumnIndex("startdate")) || startdate == null || startdate.equals(""))
                                newValues.putNull("startdate");
							else
                                newValues.put("startdate", startdate);

							//rcacompany
							String rcacompany = cursor.getString(cursor.getColumnIndex("rcacompany"));
							if (cursor.isNull(cursor.getColumnIndex("rcacompany")) || rcacompany == null || rcacompany.equals(""))
                                newValues.putNull("rcacompany");
							else
                                newValues.put("rcacompany", rcacompany);

							//rcanumber
							String rcanumber = cursor.getString(cursor.getColumnIndex("rcanumber"));
							if (cursor.isNull(cursor.getColumnIndex("rcanumber")) || rcanumber == null || rcanumber.equals(""))
                                newValues.putNull("rcanumber");
							else
                                newValues.put("rcanumber", rcanumber);

							//description
							String description = cursor.getString(cursor.getColumnIndex("description"));
							if (cursor.isNull(cursor.getColumnIndex("description")) || description == null || description.equals(""))
                                newValues.putNull("description");
							else
                                newValues.put("description", description);

							String o_where = "_id=" + cursor.getLong(cursor.getColumnIndex("_id"));
							db.update("Deadlines", newValues, o_where, null);
							cursor.moveToNext();
						}
					}
					cursor.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Conversione dell'enum LOCAL_CHARGE_TYPE_PRE_VERSION_48
		 * CROSS_PLATFORM_VERSION_48
		 */
		if (oldVersion < 48) {
			// Renumbers charge types to the new numbering. For example, old 4 becomes 8 and old 5
			// becomes 6, while 1 to 3 keep their values. A type outside 1 to 8 gets no type key,
			// so the update leaves its stored type unchanged.
			try {
				Cursor cursor;
				String[] colsChargesSelect = new String[] {
						"_id", "vehicle", "cost", "type", "date", "place", "liters", "fuelprice", "description", "notes", "verbal", "register", "tank", "kmpartial", "imagepath"
				};
				cursor = db.query(true, "Charges", colsChargesSelect, null, null, null, null, null, null);
				if (cursor != null) {
					if (cursor.getCount() > 0) {
						cursor.moveToFirst();
						while (!cursor.isAfterLast()) {
							//newValues vehicle COMMON
							ContentValues newValues = new ContentValues();
							// All the other columns are normalised the same way as in the version
							// 42 pass, so running both passes leaves the same NULLs.
							newValues.put("vehicle", cursor.getLong(cursor.getColumnIndex("vehicle")));
							newValues.put("cost", cursor.getFloat(cursor.getColumnIndex("cost")));
							//type COMMON
							int chargeType = cursor.getInt(cursor.getColumnIndex("type"));
							if (chargeType == 1)//LOCAL_CHARGE_TYPE_PRE_VERSION_48.REFUEL
								newValues.put("type", 1);//CROSS_PLATFORM_VERSION_48.REFUEL
							else if (chargeType == 2)//LOCAL_CHARGE_TYPE_PRE_VERSION_48.MAINTENANCE
								newValues.put("type", 2);//CROSS_PLATFORM_VERSION_48.MAINTENANCE
							else if (chargeType == 3)//LOCAL_CHARGE_TYPE_PRE_VERSION_48.REPAIR
								newValues.put("type", 3);//CROSS_PLATFORM_VERSION_48.REPAIR
							else if (chargeType == 4)//LOCAL_CHARGE_TYPE_PRE_VERSION_48.WASH
								newValues.put("type", 8);//CROSS_PLATFORM_VERSION_48.WASH
							else if (chargeType == 5)//LOCAL_CHARGE_TYPE_PRE_VERSION_48.SITUATED
								newValues.put("type", 6);//CROSS_PLATFORM_VERSION_48.SITUATED
							else if (chargeType == 6)//LOCAL_CHARGE_TYPE_PRE_VERSION_48.INSURANCE
								newValues.put("type", 4);//CROSS_PLATFORM_VERSION_48.INSURANCE
							else if (chargeType == 7)//LOCAL_CHARGE_TYPE_PRE_VERSION_48.TAX
								newValues.put("type", 5);//CROSS_PLATFORM_VERSION_48.TAX
							else if (chargeType == 8)//LOCAL_CHARGE_TYPE_PRE_VERSION_48.OTHER
								newValues.put("type", 7);//CROSS_PLATFORM_VERSION_48.OTHER
							//newValues date
							newValues.put("date", cursor.getString(cursor.getColumnIndex("date")));

							//newValues place COMMON
							long place = cursor.getLong(cursor.getColumnIndex("place"));
							if (cursor.isNull(cursor.getColumnIndex("place")) || place == -1)
                                newValues.putNull("place");
							else
                                newValues.put("place", place);

							//newValues liters COMMON
							float liters = cursor.getFloat(cursor.getColumnIndex("liters"));
							if (cursor.isNull(cursor.getColumnIndex("liters")) || liters == -1)
                                newValues.putNull("liters");
							else
                                newValues.put("liters", liters);

							//newValues FuelPrice COMMON
							float fuelPrice = cursor.getFloat(cursor.getColumnIndex("fuelprice"));
							if (cursor.isNull(cursor.getColumnIndex("fuelprice")) || fuelPrice == -1)
                                newValues.putNull("fuelprice");
							else
                                newValues.put("fuelprice", fuelPrice);

							//description COMMON
							String description = cursor.getString(cursor.getColumnIndex("description"));
							if (cursor.isNull(cursor.getColumnIndex("description")) || description == null || description.equals(""))
                                newValues.putNull("description");
							else
                                newValues.put("description", description);

							//notes COMMON
							String notes = cursor.getString(cursor.getColumnIndex("notes"));
							if (cursor.isNull(cursor.getColumnIndex("notes")) || notes == null || notes.equals(""))
                                newValues.putNull("notes");
							else
                                newValues.put("notes", notes);

							//verbal SOLO contravention
							String verbal = cursor.getString(cursor.getColumnIndex("verbal"));
							if (cursor.isNull(cursor.getColumnIndex("verbal")) || verbal == null || verbal.equals(""))
                                newValues.putNull("verbal");
							else
                                newValues.put("verbal", verbal);

							//register SOLO contravention
							String register = cursor.getString(cursor.getColumnIndex("register"));
							if (cursor.isNull(cursor.getColumnIndex("register")) || register == null || register.equals(""))
                                newValues.putNull("register");
							else
                                newValues.put("register", register);

							//tank SOLO refuel
							int tank = cursor.getInt(cursor.getColumnIndex("tank"));
							if (cursor.isNull(cursor.getColumnIndex("tank")) || tank == -1)
                                newValues.putNull("tank");
							else
                                newValues.put("tank", tank);

							//kmpartial SOLO insurance, parking, toll, ved, wash
							float kmpartial = cursor.getFloat(cursor.getColumnIndex("kmpartial"));
							if (cursor.isNull(cursor.getColumnIndex("kmpartial")) || kmpartial == -1)
                                newValues.putNull("kmpartial");
							else
                                newValues.put("kmpartial", kmpartial);

							//imagepath non serve

							String o_where = "_id=" + cursor.getLong(cursor.getColumnIndex("_id"));
							db.update("Charges", newValues, o_where, null);
							cursor.moveToNext();
						}
					}
					cursor.close();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Conversione dei dati per il nuovo modo di salvare le date e le ore
		 * CROSS_PLATFORM_VERSION_49
		 */
		if (oldVersion < 49) {
			// Turns the date text into milliseconds. A staging column dateNumber is added, filled
			// row by row, and then copied into the INTEGER date column of a recreated Charges.
			db.execSQL("BEGIN TRANSACTION");

			db.execSQL("ALTER TABLE Charges RENAME TO oldCharges");

			String sql;
            sql = "ALTER TABLE oldCharges ADD COLUMN dateNumber INTEGER NOT NULL DEFAULT (-1)";
            db.execSQL(sql);

			sql = "CREATE TABLE Charges (_id INTEGER PRIMARY KEY, vehicle INTEGER NOT NULL, cost REAL NOT NULL, type INTEGER NOT NULL, date INTEGER NOT NULL, place INTEGER, liters REAL, fuelprice REAL, description TEXT, notes TEXT, verbal TEXT, register TEXT, tank INTEGER, kmpartial REAL, imagepath TEXT);";
			db.execSQL(sql);

			// Convert data
			Cursor cursor = db.query(true, "oldCharges", new String[] {"_id", "vehicle", "cost", "type", "date", "place", "liters", "fuelprice", "description", "notes", "verbal", "register", "tank", "kmpartial", "imagepath", "dateNumber"}, null, null, null, null, null, null);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						ContentValues values = new ContentValues();

						// vehicle
						values.put("vehicle", cursor.getLong(cursor.getColumnIndex("vehicle")));
						// cost
						values.put("cost", cursor.getFloat(cursor.getColumnIndex("cost")));
						// type
						values.put("type", cursor.getInt(cursor.getColumnIndex("type")));
						// date
						String dateString = cursor.getString(cursor.getColumnIndex("date"));
                        // The original string is written back unchanged; only dateNumber carries
                        // the converted value.
                        values.put("date", dateString);
						// A "yyyy-MM-dd" string parses to local midnight, and the time is then set
						// to 12:00:00, with milliseconds already 0 after parsing. If parsing
						// fails, the current time, milliseconds included, is stored instead.
						final Calendar calendar = Calendar.getInstance();
						try {
							final SimpleDateFormat simpleDateFormatInput = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
							final Date date = simpleDateFormatInput.parse(dateString);
							calendar.setTime(date);
							calendar.set(Calendar.HOUR_OF_DAY, 12);
							calendar.set(Calendar.MINUTE, 0);
							calendar.set(Calendar.SECOND, 0);
						} catch (Exception e) {
							e.printStackTrace();
						}
                        values.put("dateNumber", calendar.getTimeInMillis());
						// place
						long place = cursor.getLong(cursor.getColumnIndex("place"));
						if (cursor.isNull(cursor.getColumnIndex("place")) || place == -1)
                            values.putNull("place");
						else
                            values.put("place", place);
						// liters
						float liters = cursor.getFloat(cursor.getColumnIndex("liters"));
						if (cursor.isNull(cursor.getColumnIndex("liters")) || liters == -1)
                            values.putNull("liters");
						else
                            values.put("liters", liters);
						// fuelprice
						float fuelprice = cursor.getFloat(cursor.getColumnIndex("fuelprice"));
						if (cursor.isNull(cursor.getColumnIndex("fuelprice")) || fuelprice == -1)
                            values.putNull("fuelprice");
						else
                            values.put("fuelprice", fuelprice);
						// description
						String description = cursor.getString(cursor.getColumnIndex("description"));
						if (cursor.isNull(cursor.getColumnIndex("description")) || description == null || description.equals(""))
                            values.putNull("description");
						else
                            values.put("description", description);
						// notes
						String notes = cursor.getString(cursor.getColumnIndex("notes"));
						if (cursor.isNull(cursor.getColumnIndex("notes")) || notes == null || notes.equals(""))
                            values.putNull("notes");
						else
                            values.put("notes", notes);
						// verbal
						String verbal = cursor.getString(cursor.getColumnIndex("verbal"));
						if (cursor.isNull(cursor.getColumnIndex("verbal")) || verbal == null || verbal.equals(""))
                            values.putNull("verbal");
						else
                            values.put("verbal", verbal);
						// register
						String register = cursor.getString(cursor.getColumnIndex("register"));
						if (cursor.isNull(cursor.getColumnIndex("register")) || register == null || register.equals(""))
                            values.putNull("register");
						else
                            values.put("register", register);
						// tank
						int tank = cursor.getInt(cursor.getColumnIndex("tank"));
						if (cursor.isNull(cursor.getColumnIndex("tank")) || tank == -1)
                            values.putNull("tank");
						else
                            values.put("tank", tank);

						// kmpartial
						float kmpartial = cursor.getFloat(cursor.getColumnIndex("kmpartial"));
						if (cursor.isNull(cursor.getColumnIndex("kmpartial")) || kmpartial == -1)
                            values.putNull("kmpartial");
						else
                            values.put("kmpartial", kmpartial);

						String o_where = "_id=" + cursor.getLong(cursor.getColumnIndex("_id"));
                        db.update("oldCharges", values, o_where, null);
						cursor.moveToNext();
					}
				}
				cursor.close();
			}

			// dateNumber lands in date by position in the column lists. The original text dates
			// are discarded when oldCharges is dropped.
			sql = "INSERT INTO Charges(_id, vehicle, cost, type, date, place, liters, fuelprice, description, notes, verbal, register, tank, kmpartial, imagepath) SELECT _id, vehicle, cost, type, dateNumber, place, liters, fuelprice, description, notes, verbal, register, tank, kmpartial, imagepath FROM oldCharges";
            db.execSQL(sql);

            db.execSQL("DROP TABLE oldCharges");

            db.execSQL("COMMIT");
		}

		/**
		 * Conversione dei dati per il nuovo modo di salvare le date e le ore
		 * CROSS_PLATFORM_VERSION_50
		 */
		if (oldVersion < 50) {
			// Does the same for Deadlines. enddate always gets a noon timestamp, while an empty or
			// NULL startdate stays NULL through startdateNumber.
			db.execSQL("BEGIN TRANSACTION");

			db.execSQL("ALTER TABLE Deadlines RENAME TO oldDeadlines");

			String sql;
            sql = "ALTER TABLE oldDeadlines ADD COLUMN startdateNumber INTEGER DEFAULT NULL";
            db.execSQL(sql);

            // NOT NULL with a default of -1 lets the column be added to a table that already has
            // rows; every row is overwritten by the loop below.
            sql = "ALTER TABLE oldDeadlines ADD COLUMN enddateNumber INTEGER NOT NULL DEFAULT (-1)";
            db.execSQL(sql);

			sql = "CREATE TABLE Deadlines (_id INTEGER PRIMARY KEY, vehicle INTEGER NOT NULL, alarm INTEGER NOT NULL, startdate INTEGER, enddate INTEGER NOT NULL, type INTEGER NOT NULL, cost REAL, rcacompany TEXT, rcanumber TEXT, description TEXT, imagepath TEXT);";
			db.execSQL(sql);

			// Convert data DA ESAMINARE
			Cursor cursor = db.query(true, "oldDeadlines", new String[] {"_id", "alarm", "vehicle", "startdate", "enddate", "type", "cost", "rcacompany", "rcanumber", "description", "imagepath"}, null, null, null, null, null, null);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						ContentValues values = new ContentValues();

						// vehicle
						values.put("vehicle", cursor.getLong(cursor.getColumnIndex("vehicle")));
						// alarm
						values.put("alarm", cursor.getLong(cursor.getColumnIndex("alarm")));
						// type
						values.put("type", cursor.getInt(cursor.getColumnIndex("type")));
						// cost
						float cost = cursor.getFloat(cursor.getColumnIndex("cost"));
						if (cursor.isNull(cursor.getColumnIndex("cost")) || cost == -1)
                            values.putNull("cost");
						else
                            values.put("cost", cost);
						// rcacompany
						String rcacompany = cursor.getString(cursor.getColumnIndex("rcacompany"));
						if (cursor.isNull(cursor.getColumnIndex("rcacompany")) || rcacompany == null || rcacompany.equals(""))
                            values.putNull("rcacompany");
						else
                            values.put("rcacompany", rcacompany);
						// rcanumber
						String rcanumber = cursor.getString(cursor.getColumnIndex("rcanumber"));
						if (cursor.isNull(cursor.getColumnIndex("rcanumber")) || rcanumber == null || rcanumber.equals(""))
                            values.putNull("rcanumber");
						else
                            values.put("rcanumber", rcanumber);
						// description
						String description = cursor.getString(cursor.getColumnIndex("description"));
						if (cursor.isNull(cursor.getColumnIndex("description")) || description == null || description.equals(""))
                            values.putNull("description");
						else
                            values.put("description", description);
						// imagepath
						String imagepath = cursor.getString(cursor.getColumnIndex("imagepath"));
						if (cursor.isNull(cursor.getColumnIndex("imagepath")) || imagepath == null || imagepath.equals(""))
                            values.putNull("imagepath");
						else
                            values.put("imagepath", imagepath);

						// enddate
						String enddateString = cursor.getString(cursor.getColumnIndex("enddate"));
						final Calendar calendar = Calendar.getInstance();
						try {
							final SimpleDateFormat simpleDateFormatInput = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
							final Date date = simpleDateFormatInput.parse(enddateString);
							calendar.setTime(date);
							calendar.set(Calendar.HOUR_OF_DAY, 12);
							calendar.set(Calendar.MINUTE, 0);
							calendar.set(Calendar.SECOND, 0);
						} catch (Exception e) {
							e.printStackTrace();
						}
                        values.put("enddateNumber", calendar.getTimeInMillis());
						// startdate
						String startdateString = cursor.getString(cursor.getColumnIndex("startdate"));
						// Each date gets its own Calendar and formatter. A failed start date parse
						// stores the current time, just as a failed end date does.
						if (cursor.isNull(cursor.getColumnIndex("startdate")) || startdateString == null || startdateString.equals(""))
                            values.putNull("startdateNumber");
						else {
							final Calendar calendarStart = Calendar.getInstance();
							try {
								final SimpleDateFormat simpleDateFormatInput = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
								final Date date = simpleDateFormatInput.parse(startdateString);
								calendarStart.setTime(date);
								calendarStart.set(Calendar.HOUR_OF_DAY, 12);
								calendarStart.set(Calendar.MINUTE, 0);
								calendarStart.set(Calendar.SECOND, 0);
							} catch (Exception e) {
								e.printStackTrace();
							}
                            values.put("startdateNumber", calendarStart.getTimeInMillis());
						}

						String o_where = "_id=" + cursor.getLong(cursor.getColumnIndex("_id"));
                        db.update("oldDeadlines", values, o_where, null);
						cursor.moveToNext();
					}
				}
				cursor.close();
			}

			// startdateNumber and enddateNumber become startdate and enddate by position. Any
			// leftover -1 in enddateNumber would be copied as is.
			sql = "INSERT INTO Deadlines(_id, vehicle, alarm, startdate, enddate, type, cost, rcacompany, rcanumber, description, imagepath) SELECT _id, vehicle, alarm, startdateNumber, enddateNumber, type, cost, rcacompany, rcanumber, description, imagepath FROM oldDeadlines";
            db.execSQL(sql);

            db.execSQL("DROP TABLE oldDeadlines");

            db.execSQL("COMMIT");
		}

		/**
		 * Creazione tabella documenti
		 * CROSS_PLATFORM_VERSION_51
		 */
		if (oldVersion < 51) {
			// Creates the Documents table that the version 56 block later splits into detail
			// tables.
			db.execSQL("BEGIN TRANSACTION");
			db.execSQL("CREATE TABLE Documents (_id INTEGER PRIMARY KEY, alarm INTEGER, type INTEGER NOT NULL, startdate INTEGER, enddate INTEGER, owner TEXT, number TEXT, category TEXT, description TEXT, notes TEXT, imagepath TEXT);");
			db.execSQL("COMMIT");
		}

		if (oldVersion < 51) {
			//riorganizzo la tabella alarmi
			db.execSQL("BEGIN TRANSACTION"); //start transaction
			db.execSQL("ALTER TABLE Alarms RENAME TO tmpAlarms;"); //rename the table to a temp table
			db.execSQL("CREATE TABLE Alarms (_id INTEGER PRIMARY KEY, type INTEGER NOT NULL, notificationdatetime INTEGER);"); //create the new table
			// The old vehicle value fills the new NOT NULL type column only for the moment; the
			// next block overwrites it.
			db.execSQL("INSERT INTO Alarms(_id, type, notificationdatetime) SELECT _id, vehicle, notificationdatetime FROM tmpAlarms;"); //copy the data
			db.execSQL("DROP TABLE tmpAlarms;"); //delete the old table
			db.execSQL("COMMIT");//finish the transaction and commit the changes
		}

		if (oldVersion < 51) {
			db.execSQL("BEGIN TRANSACTION");
			// Sets every alarm's type to 1. The version 56 block later swaps 1 and 2, so these
			// alarms end up with type 2.
			db.execSQL("UPDATE Alarms SET type=1;");
			db.execSQL("COMMIT");
		}

		/**
		 * Rinserimento del campo notes per le deadlines
		 * Pare che gli altri campi rimangono invariati, quindi non serve fare cose strane
		 * CROSS_PLATFORM_VERSION_52
		 */
		if (oldVersion < 52)
			if (!existsColumnInTable(db, "Deadlines", "notes"))
				db.execSQL("ALTER TABLE Deadlines ADD COLUMN notes TEXT DEFAULT NULL");

		/**
		 * Rinserimento del campo mechanic per i rifornimenti
		 * Pare che gli altri campi rimangono invariati, quindi non serve fare cose strane
		 * CROSS_PLATFORM_VERSION_53
		 */
		if (oldVersion < 53)
			if (!existsColumnInTable(db, "Charges", "mechanic"))
				db.execSQL("ALTER TABLE Charges ADD COLUMN mechanic TEXT DEFAULT NULL");

		/*
		#       Correzione parcheggi
		*/
		if (oldVersion < 54)
			db.execSQL("UPDATE Charges SET type=9 WHERE type=8");


		/**
		 * Spostamento delle spese di tipo 9 nel tipo 12
		 * CROSS_PLATFORM_VERSION_55
		 */
		if (oldVersion < 55)
			db.execSQL("UPDATE Charges SET type=12 WHERE type=9");

		/**
		 * Rivisitazione completa per la versione 56
		 */
		if (oldVersion < 56) {
			// Captured once at the start; it gives the current time to any alarm in this block
			// that has no stored notification time.
			final Calendar calendar = Calendar.getInstance();
			db.execSQL("BEGIN TRANSACTION");

			//vehicle
			db.execSQL("ALTER TABLE Vehicles RENAME TO vehicles_old;");
			// SQLite table names ignore case, so Vehicles has to be renamed first to free the name
			// vehicles. Every table in this block moves to a lowercase name with an id primary
			// key.
			db.execSQL("CREATE TABLE vehicles (id INTEGER PRIMARY KEY, image TEXT, manufacturer TEXT NOT NULL, model TEXT NOT NULL, vehicle_type INTEGER NOT NULL, fuel_type INTEGER NOT NULL, numberplate TEXT, year INTEGER, displacement INTEGER, power INTEGER, weight INTEGER, seats INTEGER, tank1 REAL, declared_efficiency_1 REAL, real_efficiency_1 REAL, tank2 REAL, declared_efficiency_2 REAL, real_efficiency_2 REAL, km_initial REAL NOT NULL, notes TEXT);");

			// Querying with null columns returns every column of the old table, and each value is
			// read by name.
			Cursor cursor = db.query(true, "vehicles_old", null, null, null, null, null, null, null);

			if (cursor != null && cursor.getCount() > 0) {
				cursor.moveToFirst();
				while (!cursor.isAfterLast()) {
					ContentValues values = new ContentValues();
					// id
					values.put("id", cursor.getLong(cursor.getColumnIndex("_id")));
					// image
					if (cursor.isNull(cursor.getColumnIndex("imagepath")))
						values.putNull("image");
					else
						values.put("image", cursor.getString(cursor.getColumnIndex("imagepath")));
					// manufacturer
					values.put("manufacturer", cursor.getString(cursor.getColumnIndex("manufacturer")));
					// model
					values.put("model", cursor.getString(cursor.getColumnIndex("model")));
					// vehicle_type
					values.put("vehicle_type", cursor.getInt(cursor.getColumnIndex("vehicletype")));
					// fuel_type
					values.put("fuel_type", cursor.getInt(cursor.getColumnIndex("fueltype")));
					// numberplate
					if (cursor.isNull(cursor.getColumnIndex("numberplate")))
						values.putNull("numberplate");
					else
						values.put("numberplate", cursor.getString(cursor.getColumnIndex("numberplate")));
					// year
					if (cursor.isNull(cursor.getColumnIndex("year")))
						values.putNull("year");
					else
						values.put("year", cursor.getInt(cursor.getColumnIndex("year")));
					// displacement
					if (cursor.isNull(cursor.getColumnIndex("displacement")))
						values.putNull("displacement");
					else
						values.put("displacement", cursor.getInt(cursor.getColumnIndex("displacement")));
					// power
					if (cursor.isNull(cursor.getColumnIndex("power")))
						values.putNull("power");
					else
						values.put("power", cursor.getInt(cursor.getColumnIndex("power")));
					// weight
					if (cursor.isNull(cursor.getColumnIndex("weight")))
						values.putNull("weight");
					else
						values.put("weight", cursor.getInt(cursor.getColumnIndex("weight")));
					// seats
					if (cursor.isNull(cursor.getColumnIndex("seats")))
						values.putNull("seats");
					else
						values.put("seats", cursor.getInt(cursor.getColumnIndex("seats")));
					// tank1
					if (cursor.isNull(cursor.getColumnIndex("tank1")))
						values.putNull("tank1");
					else
						values.put("tank1", cursor.getFloat(cursor.getColumnIndex("tank1")));
					// declared_efficiency_1
					if (cursor.isNull(cursor.getColumnIndex("consumption1")))
						values.putNull("declared_efficiency_1");
					else
						values.put("declared_efficiency_1", cursor.getFloat(cursor.getColumnIndex("consumption1")));
					// real_efficiency_1
					values.putNull("real_efficiency_1");

					// tank2
					if (cursor.isNull(cursor.getColumnIndex("tank2")))
						values.putNull("tank2");
					else
						values.put("tank2", cursor.getFloat(cursor.getColumnIndex("tank2")));
					// declared_efficiency_2
					if (cursor.isNull(cursor.getColumnIndex("consumption2")))
						values.putNull("declared_efficiency_2");
					else
						values.put("declared_efficiency_2", cursor.getFloat(cursor.getColumnIndex("consumption2")));
					// real_efficiency_2
					values.putNull("real_efficiency_2");

					// km_initial
					values.put("km_initial", cursor.getFloat(cursor.getColumnIndex("kminitial")));
					// notes
					if (cursor.isNull(cursor.getColumnIndex("notes")))
						values.putNull("notes");
					else
						values.put("notes", cursor.getString(cursor.getColumnIndex("notes")));

					db.insert("vehicles", null, values);
					cursor.moveToNext();
				}
			}

			cursor.close();
			db.execSQL("DROP TABLE vehicles_old;");

			//charges & details
			db.execSQL("ALTER TABLE Charges RENAME TO charges_old;");
			// Each charge becomes a base row plus, for some types, a row in the detail table that
			// matches its type. details_id holds that detail row's id, and the type decides which
			// table it refers to.
			db.execSQL("CREATE TABLE charges (id INTEGER PRIMARY KEY, vehicle_id INTEGER NOT NULL, image TEXT, date INTEGER NOT NULL, type INTEGER NOT NULL, cost REAL NOT NULL, distance REAL, partial INTEGER NOT NULL, notes TEXT, details_id INTEGER);");

			db.execSQL("CREATE TABLE charges_contraventions (id INTEGER PRIMARY KEY, reason TEXT, verbal TEXT, register TEXT);");
			db.execSQL("CREATE TABLE charges_inspections (id INTEGER PRIMARY KEY);");
			db.execSQL("CREATE TABLE charges_insurances (id INTEGER PRIMARY KEY);");
			db.execSQL("CREATE TABLE charges_maintenances (id INTEGER PRIMARY KEY, description TEXT);");
			db.execSQL("CREATE TABLE charges_others (id INTEGER PRIMARY KEY, description TEXT NOT NULL);");
			db.execSQL("CREATE TABLE charges_parkings (id INTEGER PRIMARY KEY);");
			db.execSQL("CREATE TABLE charges_refuels (id INTEGER PRIMARY KEY, tank INTEGER NOT NULL, liters REAL, price REAL, place_id INTEGER);");
			db.execSQL("CREATE TABLE charges_repairs (id INTEGER PRIMARY KEY, description TEXT, mechanic TEXT);");
			db.execSQL("CREATE TABLE charges_tolls (id INTEGER PRIMARY KEY);");
			db.execSQL("CREATE TABLE charges_tyres (id INTEGER PRIMARY KEY);");
			db.execSQL("CREATE TABLE charges_veds (id INTEGER PRIMARY KEY);");
			db.execSQL("CREATE TABLE charges_washes (id INTEGER PRIMARY KEY);");

			// the next detail id is the last inserted row id + 1
			long lastId_charges_contraventions = 1;
			long lastId_charges_maintenances = 1;
			long lastId_charges_others = 1;
			long lastId_charges_refuels = 1;
			long lastId_charges_repairs = 1;

			cursor = db.query(true, "charges_old", null, null, null, null, null, null, null);

			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						ContentValues values = new ContentValues();
						//id,vehicle,image,date,type,cost,kmpartial,partial,notes,details_id
						//reason,verbal,register
						//description
						//description=justification
						//tank,liters,price,place_id
						//description,mechanic
						//description
						Long detailsId = null;
						final int type = cursor.getInt(cursor.getColumnIndex("type"));
						switch (type) {
							case 1://refuel
								ContentValues values_refuel = new ContentValues();
								// id
								values_refuel.put("id", lastId_charges_refuels);
								// tank
								if (cursor.isNull(cursor.getColumnIndex("tank")))
									values_refuel.put("tank", 1);
								else
									values_refuel.put("tank", cursor.getInt(cursor.getColumnIndex("tank")));
								// liters
								if (cursor.isNull(cursor.getColumnIndex("liters")))
									values_refuel.putNull("liters");
								else
									values_refuel.put("liters", cursor.getFloat(cursor.getColumnIndex("liters")));
								// price
								if (cursor.isNull(cursor.getColumnIndex("fuelprice")))
									values_refuel.putNull("price");
								else
									values_refuel.put("price", cursor.getFloat(cursor.getColumnIndex("fuelprice")));
								// place_id
								if (cursor.isNull(cursor.getColumnIndex("place")))
									values_refuel.putNull("place_id");
								else
									values_refuel.put("place_id", cursor.getLong(cursor.getColumnIndex("place")));

								detailsId = lastId_charges_refuels;
								lastId_charges_refuels = db.insert("charges_refuels", null, values_refuel) + 1;
								values.put("partial", 1);
								break;
							case 2://maintenance
								ContentValues values_maintenance = new ContentValues();
								// id
								values_maintenance.put("id", lastId_charges_maintenances);
								// description
								if (cursor.isNull(cursor.getColumnIndex("description")))
									values_maintenance.putNull("description");
								else
									values_maintenance.put("description", cursor.getString(cursor.getColumnIndex("description")));

								detailsId = lastId_charges_maintenances;
								lastId_charges_maintenances = db.insert("charges_maintenances", null, values_maintenance) + 1;
								values.put("partial", 0);
								break;
							case 3://repair
								ContentValues values_repair = new ContentValues();
								// id
								values_repair.put("id", lastId_charges_repairs);
								// description
								if (cursor.isNull(cursor.getColumnIndex("description")))
									values_repair.putNull("description");
								else
									values_repair.put("description", cursor.getString(cursor.getColumnIndex("description")));
								// mechanic
								if (cursor.isNull(cursor.getColumnIndex("mechanic")))
									values_repair.putNull("mechanic");
								else
									values_repair.put("mechanic", cursor.getString(cursor.getColumnIndex("mechanic")));

								detailsId = lastId_charges_repairs;
								lastId_charges_repairs = db.insert("charges_repairs", null, values_repair) + 1;
								values.put("partial", 0);
								break;
							// These types have no detail data to keep, so details_id stays NULL
							// and only partial is set.
							case 4://insurance
							case 5://tax
							case 7://parking
							case 8://wash
							case 9://toll
							case 10://ved
							case 11://tyre
								detailsId = null;
								values.put("partial", 0);
								break;
							case 6://contravention
								final ContentValues values_contravention = new ContentValues();
								// id
								values_contravention.put("id", lastId_charges_contraventions);
								// reason
								if (cursor.isNull(cursor.getColumnIndex("description")))
									values_contravention.putNull("reason");
								else
									values_contravention.put("reason", cursor.getString(cursor.getColumnIndex("description")));
								// verbal
								if (cursor.isNull(cursor.getColumnIndex("verbal")))
									values_contravention.putNull("verbal");
								else
									values_contravention.put("verbal", cursor.getString(cursor.getColumnIndex("verbal")));
								// register
								if (cursor.isNull(cursor.getColumnIndex("register")))
									values_contravention.putNull("register");
								else
									values_contravention.put("register", cursor.getString(cursor.getColumnIndex("register")));

								detailsId = lastId_charges_contraventions;
								lastId_charges_contraventions = db.insert("charges_contraventions", null, values_contravention) + 1;
								values.put("partial", 0);
								break;
							// description is NOT NULL in charges_others, so a charge whose description
							// is NULL (an empty one became NULL in the version 42 pass) gets no row
							// there and keeps a NULL details_id, as the app stores such a charge.
							case 12://normal_charge
								if (cursor.isNull(cursor.getColumnIndex("description"))) {
									values.put("partial", 0);
									break;
								}
								ContentValues values_other = new ContentValues();
								// id
								values_other.put("id", lastId_charges_others);
								// description
								values_other.put("description", cursor.getString(cursor.getColumnIndex("description")));

								detailsId = lastId_charges_others;
								lastId_charges_others = db.insert("charges_others", null, values_other) + 1;
								values.put("partial", 0);
								break;
							default:
								break;
						}

						// details_id is set after the switch so that types without a detail row
						// get an explicit NULL.
						if (detailsId == null)
							values.putNull("details_id");
						else
							values.put("details_id", detailsId);
						// id
						values.put("id", cursor.getLong(cursor.getColumnIndex("_id")));
						// vehicle_id
						values.put("vehicle_id", cursor.getLong(cursor.getColumnIndex("vehicle")));
						// image
						if (cursor.isNull(cursor.getColumnIndex("imagepath")))
							values.putNull("image");
						else
							values.put("image", cursor.getString(cursor.getColumnIndex("imagepath")));
						// date
						values.put("date", cursor.getLong(cursor.getColumnIndex("date")));
						// type
						values.put("type", type);
						// cost
						values.put("cost", cursor.getFloat(cursor.getColumnIndex("cost")));
						// distance
						if (cursor.isNull(cursor.getColumnIndex("kmpartial")))
							values.putNull("distance");
						else
							values.put("distance", cursor.getFloat(cursor.getColumnIndex("kmpartial")));
						// notes
						if (cursor.isNull(cursor.getColumnIndex("notes")))
							values.putNull("notes");
						else
							values.put("notes", cursor.getString(cursor.getColumnIndex("notes")));

						// The base row keeps the old _id as id, so existing references to a charge
						// keep working.
						db.insert("charges", null, values);

						cursor.moveToNext();
					}
				}
				cursor.close();
			}

			//db_log
			db.execSQL("CREATE TABLE db_log (id INTEGER PRIMARY KEY, operation TEXT NOT NULL, table_name TEXT NOT NULL, row_id INTEGER NOT NULL);");

			//deadlines & details
			db.execSQL("ALTER TABLE Deadlines RENAME TO deadlines_old;");
			db.execSQL("CREATE TABLE deadlines (id INTEGER PRIMARY KEY, vehicle_id INTEGER NOT NULL, alarm_id INTEGER, image TEXT, start_date INTEGER, end_date INTEGER NOT NULL, type INTEGER NOT NULL, notes TEXT, details_id INTEGER);");

			db.execSQL("CREATE TABLE deadlines_inspections (id INTEGER PRIMARY KEY);");
			db.execSQL("CREATE TABLE deadlines_insurances (id INTEGER PRIMARY KEY, company TEXT, number TEXT, cost REAL);");
			db.execSQL("CREATE TABLE deadlines_others (id INTEGER PRIMARY KEY, description TEXT);");
			db.execSQL("CREATE TABLE deadlines_veds (id INTEGER PRIMARY KEY, cost REAL);");

			long lastId_deadlines_insurances = 1;
			long lastId_deadlines_veds = 1;
			long lastId_deadlines_others = 1;

			cursor = db.query(true, "deadlines_old", null, null, null, null, null, null, null);

			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						ContentValues values = new ContentValues();

						//id,vehicle_id,alarm,imagepath,startdate,enddate,type,notes,details_id
						//company,number,cost
						//cost
						//description
						Long detailsId = null;
						final int type = cursor.getInt(cursor.getColumnIndex("type"));
						// Detail rows go to deadlines_insurances for type 1, deadlines_veds for
						// type 3 and deadlines_others for type 4. Types 2 and 5, and any type not
						// listed, get a NULL details_id.
						switch (type) {
							case 1://RCA
								final ContentValues values_insurance = new ContentValues();
								// id
								values_insurance.put("id", lastId_deadlines_insurances);
								// company
								if (cursor.isNull(cursor.getColumnIndex("rcacompany")))
									values_insurance.putNull("company");
								else
									values_insurance.put("company", cursor.getString(cursor.getColumnIndex("rcacompany")));
								// number
								if (cursor.isNull(cursor.getColumnIndex("rcanumber")))
									values_insurance.putNull("number");
								else
									values_insurance.put("number", cursor.getString(cursor.getColumnIndex("rcanumber")));
								// cost
								if (cursor.isNull(cursor.getColumnIndex("cost")))
									values_insurance.putNull("cost");
								else
									values_insurance.put("cost", cursor.getFloat(cursor.getColumnIndex("cost")));

								detailsId = lastId_deadlines_insurances;
								lastId_deadlines_insurances = db.insert("deadlines_insurances", null, values_insurance) + 1;
								break;
							case 2://CVT
							case 5://other
								break;
							case 3://VED
								final ContentValues values_ved = new ContentValues();
								// id
								values_ved.put("id", lastId_deadlines_veds);
								// cost
								if (cursor.isNull(cursor.getColumnIndex("cost")))
									values_ved.putNull("cost");
								else
									values_ved.put("cost", cursor.getFloat(cursor.getColumnIndex("cost")));

								detailsId = lastId_deadlines_veds;
								lastId_deadlines_veds = db.insert("deadlines_veds", null, values_ved) + 1;
								break;
							case 4://OTHER
								final ContentValues values_other = new ContentValues();
								// id
								values_other.put("id", lastId_deadlines_others);
								// description
								values_other.put("description", cursor.getString(cursor.getColumnIndex("description")));

								detailsId = lastId_deadlines_others;
								lastId_deadlines_others = db.insert("deadlines_others", null, values_other) + 1;
								break;
						}

						// Base deadline fields are copied after the switch; start_date and
						// end_date are read as numbers because the version 50 block already
						// converted them.
						if (detailsId == null)
							values.putNull("details_id");
						else
							values.put("details_id", detailsId);
						// id
						values.put("id", cursor.getLong(cursor.getColumnIndex("_id")));
						// vehicle_id
						values.put("vehicle_id", cursor.getLong(cursor.getColumnIndex("vehicle")));
						// alarm_id
						if (cursor.isNull(cursor.getColumnIndex("alarm")))
							values.putNull("alarm_id");
						else
							values.put("alarm_id", cursor.getLong(cursor.getColumnIndex("alarm")));
						// image
						if (cursor.isNull(cursor.getColumnIndex("imagepath")))
							values.putNull("image");
						else
							values.put("image", cursor.getString(cursor.getColumnIndex("imagepath")));
						// start_date
						if (cursor.isNull(cursor.getColumnIndex("startdate")))
							values.putNull("start_date");
						else
							values.put("start_date", cursor.getLong(cursor.getColumnIndex("startdate")));
						// end_date
						values.put("end_date", cursor.getLong(cursor.getColumnIndex("enddate")));
						// type
						values.put("type", type);
						// notes
						if (cursor.isNull(cursor.getColumnIndex("notes")))
							values.putNull("notes");
						else
							values.put("notes", cursor.getString(cursor.getColumnIndex("notes")));

						db.insert("deadlines", null, values);

						cursor.moveToNext();
					}
				}
				cursor.close();
			}

			//documents & details
			db.execSQL("ALTER TABLE Documents RENAME TO documents_old;");
			db.execSQL("CREATE TABLE documents (id INTEGER PRIMARY KEY, alarm_id INTEGER, image TEXT, start_date INTEGER, end_date INTEGER, type INTEGER NOT NULL, notes TEXT, details_id INTEGER);");
			db.execSQL("CREATE TABLE documents_driving_licenses (id INTEGER PRIMARY KEY, owner TEXT, number TEXT, category TEXT);");
			db.execSQL("CREATE TABLE documents_iccs (id INTEGER PRIMARY KEY, owner TEXT, number TEXT, category TEXT);");
			db.execSQL("CREATE TABLE documents_others (id INTEGER PRIMARY KEY, description TEXT NOT NULL);");

			long lastId_documents_driving_licenses = 1;
			long lastId_documents_iccs = 1;
			long lastId_documents_others = 1;

			cursor = db.query(true, "documents_old", null, null, null, null, null, null, null);

			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						ContentValues values = new ContentValues();

						//_id,alarm,type,startdate,enddate,owner,number,category,description,notes,imagepath
						//owner,number,category
						//owner,number,category
						//description
						Long detailsId = null;
						final int type = cursor.getInt(cursor.getColumnIndex("type"));
						// Document types 1 and 2 move owner, number and category into their own
						// detail tables, and type 10 moves its description. Any other type keeps
						// only the base row.
						switch (type) {
							case 1://Driving License
								final ContentValues values_driving_licenses = new ContentValues();
								// id
								values_driving_licenses.put("id", lastId_documents_driving_licenses);
								// owner
								if (cursor.isNull(cursor.getColumnIndex("owner")))
									values_driving_licenses.putNull("owner");
								else
									values_driving_licenses.put("owner", cursor.getString(cursor.getColumnIndex("owner")));
								// number
								if (cursor.isNull(cursor.getColumnIndex("number")))
									values_driving_licenses.putNull("number");
								else
									values_driving_licenses.put("number", cursor.getString(cursor.getColumnIndex("number")));
								// category
								if (cursor.isNull(cursor.getColumnIndex("category")))
									values_driving_licenses.putNull("category");
								else
									values_driving_licenses.put("category", cursor.getString(cursor.getColumnIndex("category")));

								detailsId = lastId_documents_driving_licenses;
								lastId_documents_driving_licenses = db.insert("documents_driving_licenses", null, values_driving_licenses) + 1;
								break;
							case 2://ICC
								final ContentValues values_iccs = new ContentValues();
								// id
								values_iccs.put("id", lastId_documents_iccs);
								// owner
								if (cursor.isNull(cursor.getColumnIndex("owner")))
									values_iccs.putNull("owner");
								else
									values_iccs.put("owner", cursor.getString(cursor.getColumnIndex("owner")));
								// number
								if (cursor.isNull(cursor.getColumnIndex("number")))
									values_iccs.putNull("number");
								else
									values_iccs.put("number", cursor.getString(cursor.getColumnIndex("number")));
								// category
								if (cursor.isNull(cursor.getColumnIndex("category")))
									values_iccs.putNull("category");
								else
									values_iccs.put("category", cursor.getString(cursor.getColumnIndex("category")));

								detailsId = lastId_documents_iccs;
								lastId_documents_iccs = db.insert("documents_iccs", null, values_iccs) + 1;
								break;
							case 10://other
								final ContentValues values_other = new ContentValues();
								// id
								values_other.put("id", lastId_documents_others);
								// description
								values_other.put("description", cursor.getString(cursor.getColumnIndex("description")));

								detailsId = lastId_documents_others;
								lastId_documents_others = db.insert("documents_others", null, values_other) + 1;
								break;
						}

						if (detailsId == null)
							values.putNull("details_id");
						else
							values.put("details_id", detailsId);
						// id
						values.put("id", cursor.getLong(cursor.getColumnIndex("_id")));
						// alarm_id
						if (cursor.isNull(cursor.getColumnIndex("alarm")))
							values.putNull("alarm_id");
						else
							values.put("alarm_id", cursor.getLong(cursor.getColumnIndex("alarm")));
						// image
						if (cursor.isNull(cursor.getColumnIndex("imagepath")))
							values.putNull("image");
						else
							values.put("image", cursor.getString(cursor.getColumnIndex("imagepath")));
						// start_date
						if (cursor.isNull(cursor.getColumnIndex("startdate")))
							values.putNull("start_date");
						else
							values.put("start_date", cursor.getLong(cursor.getColumnIndex("startdate")));
						// end_date
						if (cursor.isNull(cursor.getColumnIndex("enddate")))
							values.putNull("end_date");
						else
							values.put("end_date", cursor.getLong(cursor.getColumnIndex("enddate")));
						// type
						values.put("type", type);
						// notes
						if (cursor.isNull(cursor.getColumnIndex("notes")))
							values.putNull("notes");
						else
							values.put("notes", cursor.getString(cursor.getColumnIndex("notes")));

						db.insert("documents", null, values);

						cursor.moveToNext();
					}
				}
				cursor.close();
			}

			// Dropped after the loop so the cursor over documents_old has been closed first.
			db.execSQL("DROP TABLE documents_old");

			//gas_stations
			db.execSQL("ALTER TABLE GasStations RENAME TO gas_stations_old;");
			// Stations keep their old _id as id, so place_id values in charges_refuels still
			// match.
			db.execSQL("CREATE TABLE gas_stations (id INTEGER PRIMARY KEY, name TEXT NOT NULL, latitude REAL, longitude REAL, accuracy REAL);");

			cursor = db.query(true, "gas_stations_old", null, null, null, null, null, null, null);

			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						final ContentValues values_gas_stations = new ContentValues();
						// id
						values_gas_stations.put("id", cursor.getLong(cursor.getColumnIndex("_id")));
						// name
						values_gas_stations.put("name", cursor.getString(cursor.getColumnIndex("name")));
						// latitude
						if (cursor.isNull(cursor.getColumnIndex("latitude")))
							values_gas_stations.putNull("latitude");
						else
							values_gas_stations.put("latitude", cursor.getDouble(cursor.getColumnIndex("latitude")));
						// longitude
						if (cursor.isNull(cursor.getColumnIndex("longitude")))
							values_gas_stations.putNull("longitude");
						else
							values_gas_stations.put("longitude", cursor.getDouble(cursor.getColumnIndex("longitude")));
						// accuracy
						if (cursor.isNull(cursor.getColumnIndex("accuracy")))
							values_gas_stations.putNull("accuracy");
						else
							values_gas_stations.put("accuracy", cursor.getFloat(cursor.getColumnIndex("accuracy")));

						db.insert("gas_stations", null, values_gas_stations);
						cursor.moveToNext();
					}
				}
				cursor.close();
			}

			db.execSQL("DROP TABLE gas_stations_old;");

			//alarms
			db.execSQL("AlTER TABLE Alarms RENAME TO alarms_old;");
			db.execSQL("CREATE TABLE alarms (id INTEGER PRIMARY KEY, date INTEGER NOT NULL, type INTEGER NOT NULL, shown INTEGER NOT NULL);");

			cursor = db.query(true, "alarms_old", null, null, null, null, null, null, null);

			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						final ContentValues values_alarms = new ContentValues();
						// id
						values_alarms.put("id", cursor.getLong(cursor.getColumnIndex("_id")));
						// type: 1 and 2 are swapped
						int alarmType = cursor.getInt(cursor.getColumnIndex("type"));
						if (alarmType == 1)
							alarmType = 2;
						else if (alarmType == 2)
							alarmType = 1;
						values_alarms.put("type", alarmType);
						// date, now if missing
						if (cursor.isNull(cursor.getColumnIndex("notificationdatetime")))
							values_alarms.put("date", calendar.getTimeInMillis());
						else
							values_alarms.put("date", cursor.getLong(cursor.getColumnIndex("notificationdatetime")));
						// shown
						values_alarms.put("shown", 0);

						db.insert("alarms", null, values_alarms);
						cursor.moveToNext();
					}
				}
				cursor.close();
			}

			db.execSQL("DROP TABLE alarms_old;");

			db.execSQL("COMMIT");
		}

		/**
		 * Aggiornamento versione 58: le tabelle esistenti diventano *_offline
		 */
		if (oldVersion < 58) {
			// Every table is renamed with an _offline suffix, and empty tables with the same
			// schemas are created under the old names. Existing data then lives only in the
			// offline tables, which is why the version 59, 63 and 64 blocks work on those.
			db.execSQL("BEGIN TRANSACTION");

			db.execSQL("ALTER TABLE alarms RENAME TO alarms_offline");
			db.execSQL("ALTER TABLE charges RENAME TO charges_offline");
			db.execSQL("ALTER TABLE charges_contraventions RENAME TO charges_contraventions_offline");
			db.execSQL("ALTER TABLE charges_inspections RENAME TO charges_inspections_offline");
			db.execSQL("ALTER TABLE charges_insurances RENAME TO charges_insurances_offline");
			db.execSQL("ALTER TABLE charges_maintenances RENAME TO charges_maintenances_offline");
			db.execSQL("ALTER TABLE charges_others RENAME TO charges_others_offline");
			db.execSQL("ALTER TABLE charges_parkings RENAME TO charges_parkings_offline");
			db.execSQL("ALTER TABLE charges_refuels RENAME TO charges_refuels_offline");
			db.execSQL("ALTER TABLE charges_repairs RENAME TO charges_repairs_offline");
			db.execSQL("ALTER TABLE charges_tolls RENAME TO charges_tolls_offline");
			db.execSQL("ALTER TABLE charges_tyres RENAME TO charges_tyres_offline");
			db.execSQL("ALTER TABLE charges_veds RENAME TO charges_veds_offline");
			db.execSQL("ALTER TABLE charges_washes RENAME TO charges_washes_offline");
			db.execSQL("ALTER TABLE deadlines RENAME TO deadlines_offline");
			db.execSQL("ALTER TABLE deadlines_inspections RENAME TO deadlines_inspections_offline");
			db.execSQL("ALTER TABLE deadlines_insurances RENAME TO deadlines_insurances_offline");
			db.execSQL("ALTER TABLE deadlines_others RENAME TO deadlines_others_offline");
			db.execSQL("ALTER TABLE deadlines_veds RENAME TO deadlines_veds_offline");
			db.execSQL("ALTER TABLE documents RENAME TO documents_offline");
			db.execSQL("ALTER TABLE documents_driving_licenses RENAME TO documents_driving_licenses_offline");
			db.execSQL("ALTER TABLE documents_iccs RENAME TO documents_iccs_offline");
			db.execSQL("ALTER TABLE documents_others RENAME TO documents_others_offline");
			db.execSQL("ALTER TABLE gas_stations RENAME TO gas_stations_offline");
			db.execSQL("ALTER TABLE vehicles RENAME TO vehicles_offline");

			db.execSQL("CREATE TABLE alarms (id INTEGER PRIMARY KEY, date INTEGER NOT NULL, type INTEGER NOT NULL, shown INTEGER NOT NULL);");
			db.execSQL("CREATE TABLE charges (id INTEGER PRIMARY KEY, vehicle_id INTEGER NOT NULL, image TEXT, date INTEGER NOT NULL, type INTEGER NOT NULL, cost REAL NOT NULL, distance REAL, partial INTEGER NOT NULL, notes TEXT, details_id INTEGER);");
			db.execSQL("CREATE TABLE charges_contraventions (id INTEGER PRIMARY KEY, reason TEXT, verbal TEXT, register TEXT);");
			db.execSQL("CREATE TABLE charges_inspections (id INTEGER PRIMARY KEY);");
			db.execSQL("CREATE TABLE charges_insurances (id INTEGER PRIMARY KEY);");
			db.execSQL("CREATE TABLE charges_maintenances (id INTEGER PRIMARY KEY, description TEXT);");
			db.execSQL("CREATE TABLE charges_others (id INTEGER PRIMARY KEY, description TEXT NOT NULL);");
			db.execSQL("CREATE TABLE charges_parkings (id INTEGER PRIMARY KEY);");
			db.execSQL("CREATE TABLE charges_refuels (id INTEGER PRIMARY KEY, tank INTEGER NOT NULL, liters REAL, price REAL, place_id INTEGER);");
			db.execSQL("CREATE TABLE charges_repairs (id INTEGER PRIMARY KEY, description TEXT, mechanic TEXT);");
			db.execSQL("CREATE TABLE charges_tolls (id INTEGER PRIMARY KEY);");
			db.execSQL("CREATE TABLE charges_tyres (id INTEGER PRIMARY KEY);");
			db.execSQL("CREATE TABLE charges_veds (id INTEGER PRIMARY KEY);");
			db.execSQL("CREATE TABLE charges_washes (id INTEGER PRIMARY KEY);");
			db.execSQL("CREATE TABLE deadlines (id INTEGER PRIMARY KEY, vehicle_id INTEGER NOT NULL, alarm_id INTEGER, image TEXT, start_date INTEGER, end_date INTEGER NOT NULL, type INTEGER NOT NULL, notes TEXT, details_id INTEGER);");
			db.execSQL("CREATE TABLE deadlines_inspections (id INTEGER PRIMARY KEY);");
			db.execSQL("CREATE TABLE deadlines_insurances (id INTEGER PRIMARY KEY, company TEXT, number TEXT, cost REAL);");
			db.execSQL("CREATE TABLE deadlines_others (id INTEGER PRIMARY KEY, description TEXT);");
			db.execSQL("CREATE TABLE deadlines_veds (id INTEGER PRIMARY KEY, cost REAL);");
			db.execSQL("CREATE TABLE documents (id INTEGER PRIMARY KEY, alarm_id INTEGER, image TEXT, start_date INTEGER, end_date INTEGER, type INTEGER NOT NULL, notes TEXT, details_id INTEGER);");
			db.execSQL("CREATE TABLE documents_driving_licenses (id INTEGER PRIMARY KEY, owner TEXT, number TEXT, category TEXT);");
			db.execSQL("CREATE TABLE documents_iccs (id INTEGER PRIMARY KEY, owner TEXT, number TEXT, category TEXT);");
			db.execSQL("CREATE TABLE documents_others (id INTEGER PRIMARY KEY, description TEXT NOT NULL);");
			db.execSQL("CREATE TABLE vehicles (id INTEGER PRIMARY KEY, image TEXT, manufacturer TEXT NOT NULL, model TEXT NOT NULL, vehicle_type INTEGER NOT NULL, fuel_type INTEGER NOT NULL, numberplate TEXT, year INTEGER, displacement INTEGER, power INTEGER, weight INTEGER, seats INTEGER, tank1 REAL, declared_efficiency_1 REAL, real_efficiency_1 REAL, tank2 REAL, declared_efficiency_2 REAL, real_efficiency_2 REAL, km_initial REAL NOT NULL, notes TEXT);");
			db.execSQL("CREATE TABLE gas_stations (id INTEGER PRIMARY KEY, name TEXT NOT NULL, latitude REAL, longitude REAL, accuracy REAL);");

			db.execSQL("COMMIT");
		}

		/**
		 * 	 CROSS_PLATFORM VERSION 59:
		 * 	 - Eliminazione del campo mechanic dai rifornimenti offline
		 */
		if (oldVersion < 59) {
			/* Controllo se esiste il campo mechanic nei rifornimenti offline */
			if (existsColumnInTable(db, "charges_offline", "mechanic")) {
				// Runs only when charges_offline still has mechanic. The rebuilt table has no such
				// column.
				db.execSQL("BEGIN TRANSACTION"); //start transaction

				db.execSQL("ALTER TABLE charges_offline RENAME TO charges_offline_old");
				db.execSQL("CREATE TABLE charges_offline (id INTEGER PRIMARY KEY, vehicle_id INTEGER NOT NULL, image TEXT, date INTEGER NOT NULL, type INTEGER NOT NULL, cost REAL NOT NULL, distance REAL, partial INTEGER NOT NULL, notes TEXT, details_id INTEGER);");
				// INSERT without a column list relies on the SELECT order matching the CREATE
				// order of the new charges_offline.
				db.execSQL("INSERT INTO charges_offline SELECT id, vehicle_id, image, date, type, cost, distance, partial, notes, details_id FROM charges_offline_old;");
				db.execSQL("DROP TABLE charges_offline_old");

				db.execSQL("COMMIT");//finish the transaction and commit the changes
			}
		}

		/**
		 * 	 CROSS_PLATFORM VERSION 60:
		 * 	 - Introdotto il campo remote con default 0
		 */
		if (oldVersion < 60) {
			/* Controllo se esiste il campo remote nel db_log */
			if (!existsColumnInTable(db, "db_log", "remote")) {
				// The default of 0 fills remote on existing log rows; the existence check keeps a
				// second run from adding the column again.
				db.execSQL("BEGIN TRANSACTION"); //start transaction

				db.execSQL("ALTER TABLE db_log ADD COLUMN remote INTEGER NOT NULL DEFAULT (0)");

				db.execSQL("COMMIT");//finish the transaction and commit the changes
			}
		}

		/**
		 * 	 CROSS_PLATFORM VERSION 61:
		 * 	 - Introdotto il campo sent con default 0
		 */
		if (oldVersion < 61) {
			/* Controllo se esiste il campo sent nel db_log */
			if (!existsColumnInTable(db, "db_log", "sent")) {
				// Like remote above, sent is added with a default of 0 and only when it is
				// missing.
				db.execSQL("BEGIN TRANSACTION"); //start transaction

				db.execSQL("ALTER TABLE db_log ADD COLUMN sent INTEGER NOT NULL DEFAULT (0)");

				db.execSQL("COMMIT");//finish the transaction and commit the changes
			}
		}

		/**
		 * 	 CROSS_PLATFORM VERSION 62:
		 * 	 - inserimento della colonna enabled
		 */
		if (oldVersion < 62) {
			// Only the tables without the _offline suffix get enabled here. addColumnInTable skips
			// a table that already has the column, and existing rows get 1.
			addColumnInTable(db, "alarms", "enabled", "INTEGER NOT NULL DEFAULT (1)");

			addColumnInTable(db, "charges", "enabled", "INTEGER NOT NULL DEFAULT (1)");
			addColumnInTable(db, "charges_contraventions", "enabled", "INTEGER NOT NULL DEFAULT (1)");
			addColumnInTable(db, "charges_inspections", "enabled", "INTEGER NOT NULL DEFAULT (1)");
			addColumnInTable(db, "charges_insurances", "enabled", "INTEGER NOT NULL DEFAULT (1)");
			addColumnInTable(db, "charges_maintenances", "enabled", "INTEGER NOT NULL DEFAULT (1)");
			addColumnInTable(db, "charges_others", "enabled", "INTEGER NOT NULL DEFAULT (1)");
			addColumnInTable(db, "charges_parkings", "enabled", "INTEGER NOT NULL DEFAULT (1)");
			addColumnInTable(db, "charges_refuels", "enabled", "INTEGER NOT NULL DEFAULT (1)");
			addColumnInTable(db, "charges_repairs", "enabled", "INTEGER NOT NULL DEFAULT (1)");
			addColumnInTable(db, "charges_tolls", "enabled", "INTEGER NOT NULL DEFAULT (1)");
			addColumnInTable(db, "charges_tyres", "enabled", "INTEGER NOT NULL DEFAULT (1)");
			addColumnInTable(db, "charges_veds", "enabled", "INTEGER NOT NULL DEFAULT (1)");
			addColumnInTable(db, "charges_washes", "enabled", "INTEGER NOT NULL DEFAULT (1)");

			addColumnInTable(db, "deadlines", "enabled", "INTEGER NOT NULL DEFAULT (1)");
			addColumnInTable(db, "deadlines_inspections", "enabled", "INTEGER NOT NULL DEFAULT (1)");
			addColumnInTable(db, "deadlines_insurances", "enabled", "INTEGER NOT NULL DEFAULT (1)");
			addColumnInTable(db, "deadlines_others", "enabled", "INTEGER NOT NULL DEFAULT (1)");
			addColumnInTable(db, "deadlines_veds", "enabled", "INTEGER NOT NULL DEFAULT (1)");

			addColumnInTable(db, "documents", "enabled", "INTEGER NOT NULL DEFAULT (1)");
			addColumnInTable(db, "documents_driving_licenses", "enabled", "INTEGER NOT NULL DEFAULT (1)");
			addColumnInTable(db, "documents_iccs", "enabled", "INTEGER NOT NULL DEFAULT (1)");
			addColumnInTable(db, "documents_others", "enabled", "INTEGER NOT NULL DEFAULT (1)");

			addColumnInTable(db, "gas_stations", "enabled", "INTEGER NOT NULL DEFAULT (1)");
			addColumnInTable(db, "vehicles", "enabled", "INTEGER NOT NULL DEFAULT (1)");
		}

		/**
		 * 	 CROSS_PLATFORM_VERSION 63:
		 * 	 - Ricreazione dei benzinai unendo quelli con il medesimo nome e aggiornamento dei rifornimenti
		 */
		if (oldVersion < 63) {
			// Merges offline stations that share a name. The first pass records old id to name,
			// plus the best position per name. The table is then emptied, and stations are
			// recreated only as the refuels below refer to them.
			db.execSQL("BEGIN TRANSACTION");

			Map<Long, String> map_old = new HashMap<>();
			Map<String, Pair<Pair<Double, Double>, Float>> map = new HashMap<>();//nome gasstation, latitude e longitude e accuracy
			Cursor cursor = db.query(true, "gas_stations_offline", null, null, null, null, null, null, null);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						// id vecchio
						final Long id = cursor.getLong(cursor.getColumnIndex("id"));
						// name
						final String name = cursor.getString(cursor.getColumnIndex("name"));
						map_old.put(id, name);
						// latitude
						final Double latitude;
						if (cursor.isNull(cursor.getColumnIndex("latitude")))
							latitude = null;
						else
							latitude = cursor.getDouble(cursor.getColumnIndex("latitude"));
						// longitude
						final Double longitude;
						if (cursor.isNull(cursor.getColumnIndex("longitude")))
							longitude = null;
						else
							longitude = cursor.getDouble(cursor.getColumnIndex("longitude"));
						// accuracy
						final Float accuracy;
						if (cursor.isNull(cursor.getColumnIndex("accuracy")))
							accuracy = null;
						else
							accuracy = cursor.getFloat(cursor.getColumnIndex("accuracy"));

						// For a name seen before, the stored entry is replaced when its latitude
						// is null, or when the new accuracy is non-null and smaller. For example,
						// entries with accuracy 20 and then 5 keep the second position.
						if (map.containsKey(name)) {
							final Pair<Pair<Double, Double>, Float> position = map.get(name);
							if (position.first.first == null)
								map.put(name, new Pair<>(new Pair<>(latitude, longitude), accuracy));
							else if (accuracy != null && accuracy < position.second)
								map.put(name, new Pair<>(new Pair<>(latitude, longitude), accuracy));
						} else
							map.put(name, new Pair<>(new Pair<>(latitude, longitude), accuracy));
						// success
						cursor.moveToNext();
					}
				}
				cursor.close();
			}
			// Every offline station is removed. Since id is an INTEGER PRIMARY KEY, the inserts
			// below get fresh ids starting from 1 in the order refuels are read.
			db.delete("gas_stations_offline", null, null);
			// rifornimenti
			final Map<String, Long> map_new_ids = new HashMap<>();
			cursor = db.query(true, "charges_refuels_offline", null, null, null, null, null, null, null);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					while (!cursor.isAfterLast()) {
						// place_id
						if (!cursor.isNull(cursor.getColumnIndex("place_id"))) {
							Long place_id_old = cursor.getLong(cursor.getColumnIndex("place_id"));
							// il distributore del rifornimento potrebbe non esistere più
							Long place_id_new = null;
							// A place_id with no old station leaves place_id_new null, so that
							// refuel's place_id is cleared. Each name is inserted once, and later
							// refuels reuse the id stored in map_new_ids.
							if (map_old.containsKey(place_id_old)) {
								final String place_name_old = map_old.get(place_id_old);
								if (map_new_ids.containsKey(place_name_old))
									place_id_new = map_new_ids.get(place_name_old);
								else {
									final ContentValues values = new ContentValues();
									// name
									values.put("name", place_name_old);
									// latitude
									if (map.get(place_name_old).first.first == null)
										values.putNull("latitude");
									else
										values.put("latitude", map.get(place_name_old).first.first);
									// longitude
									if (map.get(place_name_old).first.second == null)
										values.putNull("longitude");
									else
										values.put("longitude", map.get(place_name_old).first.second);
									// accuracy
									if (map.get(place_name_old).second == null)
										values.putNull("accuracy");
									else
										values.put("accuracy", map.get(place_name_old).second);

									place_id_new = db.insert("gas_stations_offline", null, values);

									map_new_ids.put(place_name_old, place_id_new);
								}
							}
							// Only refuels with a non-null place_id are rewritten. The others keep
							// their row unchanged, and stations no refuel refers to are not
							// recreated.
							final ContentValues values = new ContentValues();
							// id
							values.put("id", cursor.getLong(cursor.getColumnIndex("id")));
							// tank
							values.put("tank", cursor.getInt(cursor.getColumnIndex("tank")));
							// liters
							if (cursor.isNull(cursor.getColumnIndex("liters")))
								values.putNull("liters");
							else
								values.put("liters", cursor.getFloat(cursor.getColumnIndex("liters")));
							// price
							if (cursor.isNull(cursor.getColumnIndex("price")))
								values.putNull("price");
							else
								values.put("price", cursor.getFloat(cursor.getColumnIndex("price")));
							// place_id
							values.put("place_id", place_id_new);
							final String whereArgs = "id=" + cursor.getLong(cursor.getColumnIndex("id"));
							db.update("charges_refuels_offline", values, whereArgs, null);
						}
						// success
						cursor.moveToNext();
					}
				}
				cursor.close();
			}

			db.execSQL("COMMIT");
		}

		/**
		 * 	 CROSS_PLATFORM VERSION 64:
		 * 	 - Modifica del formato della data del vecchio mezzo in millisecondi
		 */
		if (oldVersion < 64) {
			db.execSQL("BEGIN TRANSACTION");

			Cursor cursor = db.query(true, "vehicles_offline", null, null, null, null, null, null, null);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					cursor.moveToFirst();
					// Built once with 1 January at 00:00:00.000 in the device time zone; only YEAR
					// changes per row. A stored year Y becomes the milliseconds of midnight
					// starting 1 January of Y.
					final Calendar calendar = Calendar.getInstance();
					calendar.set(Calendar.DAY_OF_MONTH, 1);
					calendar.set(Calendar.MONTH, Calendar.JANUARY);
					calendar.set(Calendar.HOUR_OF_DAY, 0);
					calendar.set(Calendar.MINUTE, 0);
					calendar.set(Calendar.SECOND, 0);
					calendar.set(Calendar.MILLISECOND, 0);
					while (!cursor.isAfterLast()) {
						// image is not put into these values, so the update leaves each vehicle's
						// image unchanged. Every other column is written back, with year converted
						// and the rest copied.
						final ContentValues values = new ContentValues(20);
						// id
						values.put("id", cursor.getLong(cursor.getColumnIndex("id")));
						// manufacturer
						values.put("manufacturer", cursor.getString(cursor.getColumnIndex("manufacturer")));
						// model
						values.put("model", cursor.getString(cursor.getColumnIndex("model")));
						// vehicle_type
						values.put("vehicle_type", cursor.getInt(cursor.getColumnIndex("vehicle_type")));
						// fuel_type
						values.put("fuel_type", cursor.getInt(cursor.getColumnIndex("fuel_type")));
						// year
						if (cursor.isNull(cursor.getColumnIndex("year")))
							values.putNull("year");
						else {
							calendar.set(Calendar.YEAR, cursor.getInt(cursor.getColumnIndex("year")));
							values.put("year", calendar.getTimeInMillis());
						}
						// numberplate
						if (cursor.isNull(cursor.getColumnIndex("numberplate")))
							values.putNull("numberplate");
						else
							values.put("numberplate", cursor.getString(cursor.getColumnIndex("numberplate")));
						// displacement
						if (cursor.isNull(cursor.getColumnIndex("displacement")))
							values.putNull("displacement");
						else
							values.put("displacement", cursor.getInt(cursor.getColumnIndex("displacement")));
						// power
						if (cursor.isNull(cursor.getColumnIndex("power")))
							values.putNull("power");
						else
							values.put("power", cursor.getInt(cursor.getColumnIndex("power")));
						// weight
						if (cursor.isNull(cursor.getColumnIndex("weight")))
							values.putNull("weight");
						else
							values.put("weight", cursor.getInt(cursor.getColumnIndex("weight")));
						// seats
						if (cursor.isNull(cursor.getColumnIndex("seats")))
							values.putNull("seats");
						else
							values.put("seats", cursor.getInt(cursor.getColumnIndex("seats")));
						// tank1
						if (cursor.isNull(cursor.getColumnIndex("tank1")))
							values.putNull("tank1");
						else
							values.put("tank1", cursor.getFloat(cursor.getColumnIndex("tank1")));
						// tank2
						if (cursor.isNull(cursor.getColumnIndex("tank2")))
							values.putNull("tank2");
						else
							values.put("tank2", cursor.getFloat(cursor.getColumnIndex("tank2")));
						// declared_efficiency_1
						if (cursor.isNull(cursor.getColumnIndex("declared_efficiency_1")))
							values.putNull("declared_efficiency_1");
						else
							values.put("declared_efficiency_1", cursor.getFloat(cursor.getColumnIndex("declared_efficiency_1")));
						// declared_efficiency_2
						if (cursor.isNull(cursor.getColumnIndex("declared_efficiency_2")))
							values.putNull("declared_efficiency_2");
						else
							values.put("declared_efficiency_2", cursor.getFloat(cursor.getColumnIndex("declared_efficiency_2")));
						// km_initial
						if (cursor.isNull(cursor.getColumnIndex("km_initial")))
							values.putNull("km_initial");
						else
							values.put("km_initial", cursor.getFloat(cursor.getColumnIndex("km_initial")));
						// real_efficiency_1
						if (cursor.isNull(cursor.getColumnIndex("real_efficiency_1")))
							values.putNull("real_efficiency_1");
						else
							values.put("real_efficiency_1", cursor.getFloat(cursor.getColumnIndex("real_efficiency_1")));
						// real_efficiency_2
						if (cursor.isNull(cursor.getColumnIndex("real_efficiency_2")))
							values.putNull("real_efficiency_2");
						else
							values.put("real_efficiency_2", cursor.getFloat(cursor.getColumnIndex("real_efficiency_2")));
						// notes
						if (cursor.isNull(cursor.getColumnIndex("notes")))
							values.putNull("notes");
						else
							values.put("notes", cursor.getString(cursor.getColumnIndex("notes")));
						final String whereArgs = "id=" + cursor.getLong(cursor.getColumnIndex("id"));
						db.update("vehicles_offline", values, whereArgs, null);
						// success
						cursor.moveToNext();
					}
				}
				cursor.close();
			}

			db.execSQL("COMMIT");
		}
	}

	/**
	 * Add a column to a table in the database.
	 */
	private static void addColumnInTable(SQLiteDatabase db, String tableName, String columnName, String attributes) {
		// Does nothing when the column already exists, so repeating an upgrade step is harmless.
		// The names and attributes go straight into the SQL text.
		if (!existsColumnInTable(db, tableName, columnName)) {
			db.execSQL("BEGIN TRANSACTION");
			db.execSQL("ALTER TABLE " + tableName + " ADD COLUMN " + columnName + " " + attributes);
			db.execSQL("COMMIT");
		}
	}

	/**
	 * Check if a column with the column name exists in the table.
	 * Uses an empty query instead of pragma table info.
	 */
	private static boolean existsColumnInTable(SQLiteDatabase db, String tableName, String columnNameToCheck) {
		Cursor cursor = null;
		try {
			// A LIMIT 0 query returns no rows, but its cursor still lists the table's column
			// names; getColumnIndex gives -1 for a missing name. Any exception, such as a missing
			// table, returns false.
			cursor = db.rawQuery("SELECT * FROM " + tableName + " LIMIT 0", null);
			return cursor.getColumnIndex(columnNameToCheck) != -1;
		} catch (Exception e) {
			return false;
		} finally {
			if (cursor != null) cursor.close();
		}
	}

	/**
	 * Check if a table already exists in the database.
	 */
	private static boolean isTableExists(SQLiteDatabase dataBase, String tableName) {
		if (tableName == null || dataBase == null || !dataBase.isOpen()) {
			return false;
		}
		// Counts entries of type table with the given name in sqlite_master, using bound
		// arguments. A null name, a null database or a closed database returns false without
		// querying.
		Cursor cursor = dataBase.rawQuery("SELECT COUNT(*) FROM sqlite_master WHERE type = ? AND name = ?", new String[] {"table", tableName});
		if (!cursor.moveToFirst()) {
			return false;
		}
		int count = cursor.getInt(0);
		cursor.close();
		return count > 0;
	}
}
