/*
 * Maps gas station rows to GasStation objects and back, and adds three lookups on top of the base
 * adapter's query: by trimmed name, nearest within a radius, and how many refuels reference a
 * station id. getInstance keeps one shared adapter and builds a new one when the held adapter has
 * lost its context. The column list, class, table and REST_URL are all handed to the BaseDBAdapter
 * constructor.
 */
package it.fenbetra.mycars.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;

import it.fenbetra.mycars.Models.GasStation;

import java.util.List;

/**
 * Adapter for the gas stations that refuels point at through place_id. Names are unique (the v63
 * upgrade merged stations by name).
 */
public class DBAdapterGasStation extends BaseDBAdapter<GasStation> {

    public static final String DATABASE_TABLE = "gas_stations";

    public static final String KEY_NAME = "name";
    public static final String KEY_LATITUDE = "latitude";
    public static final String KEY_LONGITUDE = "longitude";
    public static final String KEY_ACCURACY = "accuracy";

    /**
     * Data columns passed to the base adapter; id and origin_table are read by name in
     * cursorToObject, apart from this list.
     */
    public static final String[] columns = new String[]{KEY_NAME, KEY_LATITUDE, KEY_LONGITUDE, KEY_ACCURACY};

    protected static final String REST_URL = "/gas_stations";

    private static DBAdapterGasStation sInstance = null;

    private DBAdapterGasStation(Context context) {
        super(context, GasStation.class, DATABASE_TABLE, columns, REST_URL);
    }

    /**
     * Synchronized so two callers can't both see null and build two adapters; an adapter whose
     * getContext() returns null is replaced by one built on the given context.
     */
    public static synchronized DBAdapterGasStation getInstance(Context context) {
        if (sInstance == null || sInstance.getContext() == null)
            sInstance = new DBAdapterGasStation(context);
        return sInstance;
    }

    @Override
    protected GasStation cursorToObject(Cursor cursor) {
        GasStation gasStation = new GasStation();
        gasStation.setId(cursorFieldToObject(cursor, "id", Long.class));
        gasStation.setOriginTable(cursorFieldToObject(cursor, "origin_table", String.class));
        gasStation.setName(cursorFieldToObject(cursor, KEY_NAME, String.class));
        gasStation.setLatitude(cursorFieldToObject(cursor, KEY_LATITUDE, Double.class));
        gasStation.setLongitude(cursorFieldToObject(cursor, KEY_LONGITUDE, Double.class));
        gasStation.setAccuracy(cursorFieldToObject(cursor, KEY_ACCURACY, Float.class));
        return gasStation;
    }

    @Override
    protected ContentValues objectToContentValues(GasStation gasStation) {
        ContentValues values = super.objectToContentValues(gasStation);
        insertValue(values, KEY_NAME, gasStation.getName());
        insertValue(values, KEY_LATITUDE, gasStation.getLatitude());
        insertValue(values, KEY_LONGITUDE, gasStation.getLongitude());
        insertValue(values, KEY_ACCURACY, gasStation.getAccuracy());
        return values;
    }

    /**
     * The station with exactly this (trimmed) name, or null.
     */
    public GasStation getByName(String name) {
        if (name == null) return null;
        // The name is trimmed before the exact match, and only the first returned row is used.
        List<GasStation> stations = query(KEY_NAME + "=?", new String[]{name.trim()}, null, null, null, "1");
        return stations.isEmpty() ? null : stations.get(0);
    }

    /**
     * The station nearest the location among those with coordinates, if it is within radius
     * metres; otherwise null.
     */
    public GasStation getNearest(Location location, int radius) {
        GasStation nearest = null;
        // Starting the best distance at radius means a station is kept only if it lies within
        // radius metres; each closer match then tightens the bound, and on a tie the later station
        // wins because of <=. E.g. radius 500 with stations at 620 m and 480 m returns the 480 m
        // one; with only the 620 m one it returns null.
        float nearestDistance = radius;
        float[] results = new float[1];
        // Stations lacking either coordinate are filtered in SQL, so distanceBetween always gets
        // both values.
        for (GasStation station : query(KEY_LATITUDE + " IS NOT NULL AND " + KEY_LONGITUDE + " IS NOT NULL", null, null, null, null, null)) {
            Location.distanceBetween(location.getLatitude(), location.getLongitude(), station.getLatitude(), station.getLongitude(), results);
            if (results[0] <= nearestDistance) {
                nearest = station;
                nearestDistance = results[0];
            }
        }
        return nearest;
    }

    /**
     * Number of refuels that point at the station.
     */
    public int countInCharges(Long placeId) {
        // A null id counts as zero without querying.
        if (placeId == null) return 0;
        Cursor cursor = DBAdapterChargeRefuel.getInstance(getContext()).query(new String[]{"COUNT(id) AS count"},
                DBAdapterChargeRefuel.KEY_PLACE_ID + "=?", new String[]{placeId.toString()}, null, null, null, null);
        // No cursor or no rows both count as zero refuels.
        if (cursor == null) return 0;
        int count = cursor.getCount() == 0 ? 0 : cursor.getInt(cursor.getColumnIndex("count"));
        cursor.close();
        return count;
    }
}
