/*
 * Maps rows of the "charges" table to Charge objects and back, and adds per-vehicle queries that
 * count, list and sum charges. The constructor links each charge type to the adapter class that
 * stores that type's details, and each row carries a details_id that is read and written with the
 * common fields. Create, update and delete first run the parent's logic. Then, for refuel charges
 * only, they ask the vehicle adapter to run calcRealEfficiency with the vehicle id and the
 * refuel's tank.
 */
package it.fenbetra.mycars.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import it.fenbetra.mycars.Models.Charge;
import it.fenbetra.mycars.Models.ChargeRefuel;

import java.util.List;

public class DBAdapterCharge extends ParentDBAdapter<Charge> {

    /**
     * Private, so getInstance is the only way to get an adapter. It hands the table name, the
     * column list and the REST path to the parent.
     */
    private DBAdapterCharge(Context context)
    {
        super(context, Charge.class, DATABASE_TABLE, columns, REST_URL);
        // charge type -> adapter of the type-specific details
        associations.put(Charge.ChargeType.REFUEL, DBAdapterChargeRefuel.class);
        associations.put(Charge.ChargeType.MAINTENANCE, DBAdapterChargeMaintenance.class);
        associations.put(Charge.ChargeType.REPAIR, DBAdapterChargeRepair.class);
        associations.put(Charge.ChargeType.PARKING, DBAdapterChargeParking.class);
        associations.put(Charge.ChargeType.TOLL, DBAdapterChargeToll.class);
        associations.put(Charge.ChargeType.CONTRAVENTION, DBAdapterChargeContravention.class);
        associations.put(Charge.ChargeType.WASH, DBAdapterChargeWash.class);
        associations.put(Charge.ChargeType.TYRES, DBAdapterChargeTyres.class);
        associations.put(Charge.ChargeType.INSURANCE, DBAdapterChargeInsurance.class);
        associations.put(Charge.ChargeType.INSPECTION, DBAdapterChargeInspection.class);
        associations.put(Charge.ChargeType.VED, DBAdapterChargeVed.class);
        associations.put(Charge.ChargeType.OTHER, DBAdapterChargeOther.class);
    }

    /**
     * Synchronized so that concurrent callers share one instance. A new adapter is built only when
     * none exists or the stored one reports a null context; otherwise the context argument is
     * ignored.
     */
    public static synchronized DBAdapterCharge getInstance(Context context)
    {
        if(sInstance == null || sInstance.getContext() == null)
            sInstance = new DBAdapterCharge(context);
        return sInstance;
    }
    private static DBAdapterCharge sInstance = null;



    public static final String DATABASE_TABLE = "charges";

    public static final String KEY_VEHICLE_ID = "vehicle_id";
    public static final String KEY_IMAGE = "image"; //string
    public static final String KEY_DATE = "date";
    public static final String KEY_TYPE = "type";
    public static final String KEY_COST = "cost";
    public static final String KEY_DISTANCE = "distance";
    public static final String KEY_PARTIAL = "partial"; //partial charge
    public static final String KEY_NOTES = "notes";

    /**
     * The id, origin_table and details_id columns are not in this list, but cursorToObject still
     * reads them and objectToContentValues writes details_id.
     */
    public static final String[] columns = new String[] {KEY_VEHICLE_ID, KEY_IMAGE, KEY_DATE, KEY_TYPE, KEY_COST, KEY_DISTANCE, KEY_PARTIAL, KEY_NOTES};

    protected static final String REST_URL = "/charges";


    /**
     * Builds a Charge from the current cursor row. The partial flag is stored as an integer and
     * any non-zero value becomes true: 1 gives true and 0 gives false.
     */
    @Override
    protected Charge cursorToObject(Cursor cursor) {
        Charge ch = new Charge();
        ch.setId(cursorFieldToObject(cursor, "id", Long.class));
        ch.setOriginTable(cursorFieldToObject(cursor, "origin_table", String.class));
        ch.setVehicleId(cursorFieldToObject(cursor, KEY_VEHICLE_ID, Long.class));
        ch.setImage(cursorFieldToObject(cursor, KEY_IMAGE, String.class));
        ch.setDate(cursorFieldToObject(cursor, KEY_DATE, Long.class));
        ch.setType(cursorFieldToObject(cursor, KEY_TYPE, Integer.class));
        ch.setCost(cursorFieldToObject(cursor, KEY_COST, Float.class));
        ch.setDistance(cursorFieldToObject(cursor, KEY_DISTANCE, Float.class));
        ch.setPartial(cursorFieldToObject(cursor,KEY_PARTIAL, Integer.class) == 0 ? false : true);
        ch.setNotes(cursorFieldToObject(cursor, KEY_NOTES, String.class));
        ch.setDetailsId(cursorFieldToObject(cursor, "details_id", Long.class));
        return ch;
    }

    /**
     * Starts from the values the parent builds for the shared fields, then adds every charge
     * column plus details_id, which points to the row in the type-specific table.
     */
    @Override
    protected ContentValues objectToContentValues(Charge charge) {
        ContentValues initialValues = super.objectToContentValues(charge);
        insertValue(initialValues, KEY_IMAGE, charge.getImage());
        insertValue(initialValues, KEY_VEHICLE_ID, charge.getVehicleId());
        insertValue(initialValues, KEY_IMAGE, charge.getImage());
        insertValue(initialValues, KEY_DATE, charge.getDate());
        insertValue(initialValues, KEY_TYPE, charge.getType());
        insertValue(initialValues, KEY_COST, charge.getCost());
        insertValue(initialValues, KEY_DISTANCE, charge.getDistance());
        insertValue(initialValues, KEY_PARTIAL, charge.isPartial());
        insertValue(initialValues, KEY_NOTES, charge.getNotes());
        insertValue(initialValues, "details_id", charge.getDetailsId());
        return initialValues;
    }

    /**
     * The parent create runs first, so the new refuel is already stored when efficiency is
     * recalculated. The tank comes from the ChargeRefuel child and is null when there is no child.
     * The parent's id is returned unchanged.
     */
    @Override
    public synchronized Long create(Charge value, boolean rest) {
        Long id = super.create(value,rest);
        if(value != null && value.getType() == Charge.ChargeType.REFUEL) {
            Integer tank = value.getChild() == null ? null : ((ChargeRefuel)value.getChild()).getTank();
            DBAdapterVehicle.getInstance(getContext()).calcRealEfficiency(value.getVehicleId(), tank);
        }
        return id;
    }

    /**
     * Same order as create: the row is updated first, then the vehicle's efficiency is
     * recalculated.
     */
    @Override
    public synchronized Long update(Long id, Charge value, boolean rest) {
        Long r = super.update(id, value, rest);
        if(value != null && value.getType() == Charge.ChargeType.REFUEL) {
            Integer tank = value.getChild() == null ? null : ((ChargeRefuel)value.getChild()).getTank();
            DBAdapterVehicle.getInstance(getContext()).calcRealEfficiency(value.getVehicleId(), tank);
        }
        return r;
    }

    @Override
    public synchronized boolean delete(Long id, boolean rest) {
        // The charge is loaded before the parent delete removes it, because its type, vehicle id
        // and tank are still needed afterwards. If no charge has this id, value is null and no
        // recalculation happens.
        Charge value = get(id);
        boolean r = super.delete(id, rest);
        if(value != null && value.getType() == Charge.ChargeType.REFUEL) {
            Integer tank = value.getChild() == null ? null : ((ChargeRefuel)value.getChild()).getTank();
            DBAdapterVehicle.getInstance(getContext()).calcRealEfficiency(value.getVehicleId(), tank);
        }
        return r;
    }

    /**
     * Counts one vehicle's charges with a COUNT query. A null vehicle id, a null cursor or an
     * empty cursor gives 0.
     */
    public int getCount(Long vehicleId)
    {
        if(vehicleId == null)
            return 0;
        Cursor cursor;
        cursor = query(new String[] {"COUNT(id) as count"}, KEY_VEHICLE_ID + "=?", new String[]{vehicleId.toString()}, null, null, null, null);
        if(cursor == null || cursor.getCount() == 0)
            return 0;
        int count = cursor.getInt(cursor.getColumnIndex("count"));
        cursor.close();
        return count;
    }

    public List<Charge> getVehicleCharges(Long vehicleId)
    {
        return getVehicleCharges(vehicleId, null, null, null);
    }

    /**
     * Always limits results to the given vehicle. A caller clause "cost > 50" becomes
     * "vehicle_id=? AND (cost > 50)", and the parentheses keep any OR inside the vehicle filter.
     * Returns null, not an empty list, when the vehicle id is null.
     */
    public List<Charge> getVehicleCharges(Long vehicleId, String whereClause, String orderBy, String limit)
    {
        if(vehicleId == null)
            return null;
        if(whereClause != null)
            whereClause = KEY_VEHICLE_ID + "=? AND (" + whereClause + ")";
        else
            whereClause = KEY_VEHICLE_ID + "=?";
        // The vehicle id is the only selection argument, so the caller's clause cannot bind
        // placeholders of its own.
        return query(whereClause, new String[]{vehicleId.toString()}, null, null, orderBy, limit);
    }

    public float getVehicleTotalCharges(Long vehicleId)
    {
        return getVehicleTotalCharges(vehicleId, null);
    }

    /**
     * Sums cost over the vehicle's charges and wraps the optional clause the same way as
     * getVehicleCharges. A null cursor or an empty cursor gives 0.
     */
    public float getVehicleTotalCharges(Long vehicleId, String whereClause)
    {
        if(whereClause != null)
            whereClause = KEY_VEHICLE_ID + "=? AND (" + whereClause + ")";
        else
            whereClause = KEY_VEHICLE_ID + "=?";
        Cursor cursor;
        cursor = query(new String[] {"SUM(" + KEY_COST  + ") as sum"}, whereClause, new String[]{vehicleId.toString()}, null, null, null, null);
        if(cursor == null || cursor.getCount() == 0)
            return 0;
        float sum = cursor.getFloat(cursor.getColumnIndex("sum"));
        cursor.close();
        return sum;
    }
}
