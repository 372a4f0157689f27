/*
 * Maps rows of the vehicles table to Vehicle objects and back. It also widens the base adapter's
 * delete and adds fuel-efficiency bookkeeping. cursorToObject and objectToContentValues are the
 * two halves of the column mapping, both keyed by the KEY_ constants. delete removes a vehicle's
 * charges and deadlines through their own adapters before the vehicle row goes. calcRealEfficiency
 * walks the vehicle's charges newest first in pages of 50 and pairs refuels of one tank. It turns
 * those pairs into a distance-per-liter ratio and writes it back onto the vehicle through update.
 */
package it.fenbetra.mycars.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import it.fenbetra.mycars.Exceptions.OperationNotAllowedException;
import it.fenbetra.mycars.Models.Charge;
import it.fenbetra.mycars.Models.ChargeRefuel;
import it.fenbetra.mycars.Models.Deadline;
import it.fenbetra.mycars.Models.Vehicle;
import it.fenbetra.mycars.Utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class DBAdapterVehicle extends BaseDBAdapter<Vehicle> {

    public static final String KEY_IMAGE = "image";
    public static final String KEY_MANUFACTURER = "manufacturer";
    public static final String KEY_MODEL = "model";
    public static final String KEY_VEHICLETYPE = "vehicle_type";
    public static final String KEY_FUELTYPE = "fuel_type";
    public static final String KEY_NUMBERPLATE = "numberplate";
    public static final String KEY_YEAR = "year";
    public static final String KEY_DISPLACEMENT = "displacement";
    public static final String KEY_POWER = "power";
    public static final String KEY_WEIGHT = "weight";
    public static final String KEY_SEATS = "seats";
    public static final String KEY_TANK1 = "tank1";
    public static final String KEY_TANK2 = "tank2";
    public static final String KEY_DEC_EFF_1 = "declared_efficiency_1";
    public static final String KEY_DEC_EFF_2 = "declared_efficiency_2";
    public static final String KEY_KMINITIAL = "km_initial";
    public static final String KEY_REAL_EFF_1 = "real_efficiency_1";
    public static final String KEY_REAL_EFF_2 = "real_efficiency_2";
    public static final String KEY_NOTES = "notes";

    protected static final String REST_URL = "/vehicles";
    public static final String DATABASE_TABLE = "vehicles";

    /**
     * Lists only this table's own fields. cursorToObject also reads id and origin_table, which are
     * not in this array.
     */
    public static final String[] columns = new String[]{
            KEY_IMAGE, KEY_MANUFACTURER, KEY_MODEL, KEY_VEHICLETYPE, KEY_FUELTYPE, KEY_NUMBERPLATE, KEY_YEAR,
            KEY_DISPLACEMENT, KEY_POWER, KEY_WEIGHT, KEY_SEATS, KEY_TANK1, KEY_TANK2, KEY_DEC_EFF_1, KEY_DEC_EFF_2,
            KEY_KMINITIAL, KEY_REAL_EFF_1, KEY_REAL_EFF_2, KEY_NOTES
    };

    /**
     * Shared adapter handed out by getInstance. It is replaced whenever it is missing or its
     * context is gone.
     */
    private static DBAdapterVehicle sInstance = null;

    private DBAdapterVehicle(Context context) {
        super(context, Vehicle.class, DATABASE_TABLE, columns, REST_URL);
    }

    /**
     * Synchronized so concurrent callers share one instance. A new adapter is built only when none
     * exists or the old one's getContext() returns null; otherwise the context passed by later
     * callers is ignored.
     */
    public synchronized static DBAdapterVehicle getInstance(Context context) {
        if (sInstance == null || sInstance.getContext() == null)
            sInstance = new DBAdapterVehicle(context);
        return sInstance;
    }

    @Override
    protected Vehicle cursorToObject(Cursor cursor) {
        Vehicle tmp = new Vehicle();

        // Each column is read with the boxed type its Vehicle setter expects, so a NULL column can
        // reach the setter as null.
        tmp.setId(this.<Long>cursorFieldToObject(cursor, "id", Long.class));
        tmp.setOriginTable(this.<String>cursorFieldToObject(cursor, "origin_table", String.class));
        tmp.setImage(this.<String>cursorFieldToObject(cursor, KEY_IMAGE, String.class));
        tmp.setManufacturer(this.<String>cursorFieldToObject(cursor, KEY_MANUFACTURER, String.class));
        tmp.setModel(this.<String>cursorFieldToObject(cursor, KEY_MODEL, String.class));
        tmp.setVehicleType(this.<Integer>cursorFieldToObject(cursor, KEY_VEHICLETYPE, Integer.class));
        tmp.setFuelType(this.<Integer>cursorFieldToObject(cursor, KEY_FUELTYPE, Integer.class));
        tmp.setNumberplate(this.<String>cursorFieldToObject(cursor, KEY_NUMBERPLATE, String.class));
        // The year column feeds setMatriculation as a Long, and objectToContentValues writes it
        // back from getMatriculation under the same key.
        tmp.setMatriculation(this.<Long>cursorFieldToObject(cursor, KEY_YEAR, Long.class));
        tmp.setDisplacement(this.<Integer>cursorFieldToObject(cursor, KEY_DISPLACEMENT, Integer.class));
        tmp.setPower(this.<Integer>cursorFieldToObject(cursor, KEY_POWER, Integer.class));
        tmp.setWeight(this.<Integer>cursorFieldToObject(cursor, KEY_WEIGHT, Integer.class));
        tmp.setSeats(this.<Integer>cursorFieldToObject(cursor, KEY_SEATS, Integer.class));
        tmp.setTank1(this.<Float>cursorFieldToObject(cursor, KEY_TANK1, Float.class));
        tmp.setDeclaredEfficiency1(this.<Float>cursorFieldToObject(cursor, KEY_DEC_EFF_1, Float.class));
        tmp.setRealEfficiency1(this.<Float>cursorFieldToObject(cursor, KEY_REAL_EFF_1, Float.class));
        tmp.setTank2(this.<Float>cursorFieldToObject(cursor, KEY_TANK2, Float.class));
        tmp.setDeclaredEfficiency2(this.<Float>cursorFieldToObject(cursor, KEY_DEC_EFF_2, Float.class));
        tmp.setRealEfficiency2(this.<Float>cursorFieldToObject(cursor, KEY_REAL_EFF_2, Float.class));
        tmp.setKmInitial(this.<Float>cursorFieldToObject(cursor, KEY_KMINITIAL, Float.class));
        tmp.setNotes(this.<String>cursorFieldToObject(cursor, KEY_NOTES, String.class));
        return tmp;
    }

    @Override
    protected ContentValues objectToContentValues(Vehicle object) {
        // Starts from the values built by the base adapter and adds each vehicle column on top,
        // under the same keys cursorToObject reads.
        ContentValues contentValues = super.objectToContentValues(object);

        insertValue(contentValues, KEY_IMAGE, object.getImage());
        insertValue(contentValues, KEY_MANUFACTURER, object.getManufacturer());
        insertValue(contentValues, KEY_MODEL, object.getModel());
        insertValue(contentValues, KEY_VEHICLETYPE, object.getVehicleType());
        insertValue(contentValues, KEY_FUELTYPE, object.getFuelType());
        insertValue(contentValues, KEY_NUMBERPLATE, object.getNumberplate());
        insertValue(contentValues, KEY_YEAR, object.getMatriculation());
        insertValue(contentValues, KEY_DISPLACEMENT, object.getDisplacement());
        insertValue(contentValues, KEY_POWER, object.getPower());
        insertValue(contentValues, KEY_WEIGHT, object.getWeight());
        insertValue(contentValues, KEY_SEATS, object.getSeats());
        insertValue(contentValues, KEY_TANK1, object.getTank1());
        insertValue(contentValues, KEY_DEC_EFF_1, object.getDeclaredEfficiency1());
        insertValue(contentValues, KEY_REAL_EFF_1, object.getRealEfficiency1());
        insertValue(contentValues, KEY_TANK2, object.getTank2());
        insertValue(contentValues, KEY_DEC_EFF_2, object.getDeclaredEfficiency2());
        insertValue(contentValues, KEY_REAL_EFF_2, object.getRealEfficiency2());
        insertValue(contentValues, KEY_KMINITIAL, object.getKmInitial());
        insertValue(contentValues, KEY_NOTES, object.getNotes());

        return contentValues;
    }

    @Override
    public synchronized boolean delete(Long id) {
        // The vehicle is looked up only to decide whether to cascade; super.delete still runs when
        // it is not found.
        Vehicle vehicle = get(id);
        if (vehicle != null) {
            // Each charge of the vehicle is deleted through the charge adapter with the flag set
            // to true; null entries in the list are skipped, and the same pattern is used for
            // deadlines below.
            DBAdapterCharge adapterCharge = DBAdapterCharge.getInstance(getContext());
            List<Charge> charges = adapterCharge.getVehicleCharges(id);
            if (charges != null) {
                for (Charge charge : charges) {
                    if (charge != null)
                        adapterCharge.delete(charge.getId(), true);
                }
            }

            DBAdapterDeadline adapterDeadline = DBAdapterDeadline.getInstance(getContext());
            List<Deadline> deadlines = adapterDeadline.getVehicleDeadlines(id);
            if (deadlines != null) {
                for (Deadline deadline : deadlines)
                    if (deadline != null)
                        adapterDeadline.delete(deadline.getId(), true);
            }
        }
        return super.delete(id);
    }

    /**
     * Returns distance per liter for one tank, or null when an argument is null or no usable pair
     * of refuels is found. As a side effect it stores that value as the vehicle's real efficiency
     * 1 or 2.
     */
    public Float calcRealEfficiency(Long vehicleId, Integer tankId) {
        if (vehicleId == null || tankId == null)
            return null;

        DBAdapterCharge adapterCharge = DBAdapterCharge.getInstance(getContext());

        // Running totals across all accepted refuel pairs; avgCounter counts the pairs, and paging
        // stops once it reaches 25.
        float distanceSum = 0f;
        float litersSum = 0f;
        int avgCounter = 0;
        // Row offset for the next page query. The database search inside the loop moves it
        // forward, and it grows by 49 at the end of each outer pass.
        int chargesOffset = 0;

        Charge currentRefuel;
        List<Charge> vehicleCharges = new ArrayList<>();

        Charge tmpCharge;

        int support, next, index = 0;

        do {
            // Pages come newest first with the limit given as "offset, 50", SQLite's
            // offset-then-count form. So index 0 is the latest loaded charge and higher indexes
            // are older.
            List<Charge> tmpAdd = adapterCharge.getVehicleCharges(vehicleId, null, "date DESC", chargesOffset + ", 50");
            if (tmpAdd != null)
                vehicleCharges.addAll(tmpAdd);
            for (Charge charge : vehicleCharges)
                Logger.logVerbose(TAG, "Loading: " + charge.toString());
            // Equivalent to index < size - 1: the last loaded charge never becomes a current
            // refuel, because no older loaded charge follows it to pair with.
            while (index < vehicleCharges.size() && index != vehicleCharges.size() - 1) {
                currentRefuel = vehicleCharges.get(index);
                // A current refuel needs a distance and a refuel child; anything else is passed
                // over by the index++ below.
                if (currentRefuel
                        != null
                        && currentRefuel.getType() == Charge.ChargeType.REFUEL
                        && currentRefuel.getDistance() != null
                        && currentRefuel.getChild() != null) {
                    Logger.logVerbose(TAG, "Current charge: " + currentRefuel.toString());
                    // Only refuels of the requested tank start a pair.
                    if (tankId.equals(((ChargeRefuel) currentRefuel.getChild()).getTank())) {

                        support = index + 1;
                        next = support;
                        // Scans older charges for the next refuel of the same tank; charges of
                        // other types or tanks are stepped over.
                        while (next < vehicleCharges.size()) {
                            tmpCharge = vehicleCharges.get(next);
                            Logger.logVerbose(TAG, "Searching for next refuel after this: " + tmpCharge.toString());
                            if (tmpCharge.getType() == Charge.ChargeType.REFUEL && tmpCharge.getChild() != null) {
                                ChargeRefuel tmpRefuel = ((ChargeRefuel) tmpCharge.getChild());
                                if (tankId.equals(tmpRefuel.getTank())) {
                                    // An older refuel without a distance resets next to index + 1,
                                    // so the outer walk resumes right after the current refuel
                                    // instead of jumping to the match.
                                    if (tmpCharge.getDistance() == null) {
                                        next = support;
                                    }
                                    // Without liters the pair is dropped, and the walk continues
                                    // from the matched charge, or from index + 1 after the reset
                                    // above.
                                    if (tmpRefuel.getLiters() == null) {
                                        index = next - 1;
                                        break;
                                    }
                                    Logger.logVerbose(TAG, "Found: " + tmpCharge.toString());
                                    // For a partial current refuel the pair adds the current
                                    // refuel's distance and the older refuel's liters directly.
                                    // For example, a distance of 320 with 25 liters adds 320 and
                                    // 25.
                                    if (currentRefuel.isPartial()) {
                                        // Accumulate distance and liters
                                        distanceSum += currentRefuel.getDistance();
                                        litersSum += tmpRefuel.getLiters();
                                        avgCounter++;

                                    } else {
                                        // For a full refuel, length sums the distances of older
                                        // refuels back to and including the previous full one. The
                                        // pair's distance then becomes the current distance minus
                                        // that sum.
                                        float length = 0;
                                        int found = 0;

                                        // Is the total distance in the next charges? get it from there
                                        while (support < vehicleCharges.size() && found == 0) {
                                            tmpCharge = vehicleCharges.get(support);
                                            // Only refuels dated at least one day (86,400,000 ms)
                                            // before the current one count here, and their tank is
                                            // not checked.
                                            if (tmpCharge != null && tmpCharge.getType() == Charge.ChargeType.REFUEL && tmpCharge.getDistance() != null && currentRefuel.getDate() - tmpCharge.getDate() >= 1000L * 60 * 60 * 24) {
                                                Logger.logVerbose(TAG, "Total distance - Search within known charges: " + tmpCharge.toString());
                                                length += tmpCharge.getDistance();
                                                if (!tmpCharge.isPartial()) {
                                                    found = 1;
                                                    // Example: current distance 900, an older partial
                                                    // refuel of 300 a day or more earlier, then a full
                                                    // one of 400. length is 300 + 400 = 700, so the pair
                                                    // distance is 900 - 700 = 200.
                                                    length = currentRefuel.getDistance() - length;
                                                }
                                            }
                                            support += 1;
                                        }

                                        // Not found among loaded charges: further pages are read
                                        // and appended, summing refuel distances the same way but
                                        // without the one-day check. This goes on until a full
                                        // refuel is found or a page comes back empty.
                                        if (found == 0) {
                                            // Search within DB

                                            chargesOffset += 50;
                                            do {
                                                List<Charge> charges2 = adapterCharge.getVehicleCharges(vehicleId, null, "date DESC", chargesOffset + ", 50");
                                                vehicleCharges.addAll(charges2);
                                                // support now holds the page size, so an empty page
                                                // ends the database search.
                                                support = charges2.size();
                                                for (Charge charge : charges2) {
                                                    if (charge != null
                                                            && charge.getType() == Charge.ChargeType.REFUEL
                                                            && charge.getDistance() != null) {
                                                        length += charge.getDistance();
                                                        if (!charge.isPartial()) {
                                                            found = 1;
                                                            length = currentRefuel.getDistance() - length;
                                                            break;
                                                        }
                                                    }
                                                }
                                                chargesOffset += 50;
                                            } while (support != 0 && found == 0);

                                            // When no full refuel turns up anywhere, the pair is
                                            // not counted.
                                            if (found != 0) {
                                                distanceSum += length;
                                                litersSum += tmpRefuel.getLiters();
                                                avgCounter++;
                                            }
                                            chargesOffset--;
                                        } else {
                                            // Accumulate distance and liters
                                            distanceSum += length;
                                            litersSum += tmpRefuel.getLiters();
                                            avgCounter++;
                                        }
                                    }
                                    // After the index++ below, the walk resumes at the matched
                                    // older refuel, so it can become the next current refuel.
                                    index = next - 1;
                                    break;
                                }
                            }
                            next++;
                        }
                    }
                }
                index++;
            }
            // Another page is fetched only while fewer than 25 pairs are counted and index is
            // still short of the last loaded charge.
            chargesOffset += 49;
        } while (avgCounter < 25 && index < vehicleCharges.size() - 1);

        Logger.logVerbose(TAG, "Counter: " + String.valueOf(avgCounter));
        // The result is total distance over total liters, not a mean of per-pair ratios. Pairs of
        // 500/40 and 300/20 give 800 / 60 ≈ 13.33, whereas averaging 12.5 and 15 would give 13.75.
        Float toReturn = avgCounter == 0 ? null : distanceSum / litersSum;
        Logger.logVerbose(TAG, "Efficiency: " + String.valueOf(toReturn));

        // The vehicle is reloaded and only tank ids 1 and 2 are written back; any other id still
        // gets the value returned. A refused update is printed and ignored.
        Vehicle vehicle = get(vehicleId);
        if (vehicle != null) {
            if (tankId == 1)
                vehicle.setRealEfficiency1(toReturn);
            if (tankId == 2)
                vehicle.setRealEfficiency2(toReturn);

            try {
                update(vehicleId, vehicle);
            } catch (OperationNotAllowedException e) {
                e.printStackTrace();
            }
        }

        return toReturn;
    }

}
