/*
 * Keeps a journal of data changes in the db_log table and pushes them to a server one event at a
 * time. Each DbLog names a table, a row id and an operation. sync picks the oldest unsent event.
 * For a local event, dispatchLocal finds that table's adapter by reflection through the
 * associations map, marks the event sent, issues a POST, PUT or DELETE and clears the sent flag on
 * failure. Remote events go straight to the adapter's syncReceivedEvent. create triggers a sync
 * after each insert, and isEditable and abort let callers check or drop the local events logged
 * for one row.
 */
package it.fenbetra.mycars.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import it.fenbetra.mycars.Annotations.RestClient;
import it.fenbetra.mycars.Annotations.RestErrorListener;
import it.fenbetra.mycars.Exceptions.OperationNotAllowedException;
import it.fenbetra.mycars.Models.BaseModel;
import it.fenbetra.mycars.Models.DbLog;
import it.fenbetra.mycars.Utils.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DBAdapterDbLog extends BaseDBAdapter<DbLog> {

    public static final String DATABASE_TABLE = "db_log";

    public static final String KEY_OPERATION = "operation";
    public static final String KEY_TABLE = "table_name";
    public static final String KEY_ROWID = "row_id";
    public static final String KEY_REMOTE = "remote";
    public static final String KEY_SENT = "sent";

    /**
     * Extra column names, read back in cursorToObject and written in objectToContentValues under
     * the same keys.
     */
    public static final String[] columns = {
            KEY_OPERATION,
            KEY_TABLE,
            KEY_ROWID,
            KEY_REMOTE,
            KEY_SENT
    };

    private static DBAdapterDbLog sInstance = null;

    /**
     * Maps the table value carried by a DbLog event to the adapter class whose getInstance serves
     * that table. A table with no entry here makes getDbAdapter receive null, so both dispatch
     * methods skip the event.
     */
    protected Map<String, Class> associations = new HashMap<>();

    public static synchronized DBAdapterDbLog getInstance(Context ctx) {
        // A held instance whose context has become null is replaced by a new adapter built around
        // ctx.
        if (sInstance == null || sInstance.getContext() == null) {
            sInstance = new DBAdapterDbLog(ctx);
        }

        return sInstance;
    }

    private DBAdapterDbLog(Context ctx) {
        super(ctx, DbLog.class, DATABASE_TABLE, columns);

        // associations
        associations.put("alarms", DBAdapterAlarm.class);

        associations.put("charges", DBAdapterCharge.class);
        associations.put("charges_contraventions", DBAdapterChargeContravention.class);
        associations.put("charges_inspections", DBAdapterChargeInspection.class);
        associations.put("charges_insurances", DBAdapterChargeInsurance.class);
        associations.put("charges_maintenances", DBAdapterChargeMaintenance.class);
        associations.put("charges_others", DBAdapterChargeOther.class);
        associations.put("charges_parkings", DBAdapterChargeParking.class);
        associations.put("charges_refuels", DBAdapterChargeRefuel.class);
        associations.put("charges_repairs", DBAdapterChargeRepair.class);
        associations.put("charges_tolls", DBAdapterChargeToll.class);
        associations.put("charges_tyres", DBAdapterChargeTyres.class);
        associations.put("charges_veds", DBAdapterChargeVed.class);
        associations.put("charges_washes", DBAdapterChargeWash.class);

        associations.put("deadlines", DBAdapterDeadline.class);
        associations.put("deadlines_inspections", DBAdapterDeadlineInspection.class);
        associations.put("deadlines_insurances", DBAdapterDeadlineInsurance.class);
        associations.put("deadlines_others", DBAdapterDeadlineOther.class);
        associations.put("deadlines_veds", DBAdapterDeadlineVed.class);

        associations.put("documents", DBAdapterDocument.class);
        associations.put("documents_driving_licenses", DBAdapterDocumentDrivingLicense.class);
        associations.put("documents_iccs", DBAdapterDocumentIcc.class);
        associations.put("documents_others", DBAdapterDocumentOther.class);

        associations.put("gas_stations", DBAdapterGasStation.class);
        associations.put("vehicles", DBAdapterVehicle.class);
    }

    @SuppressWarnings("unchecked")
    @Override
    protected DbLog cursorToObject(Cursor cursor) {
        DbLog log = new DbLog();
        log.setId(cursorFieldToObject(cursor, "id", Long.class));
        log.setOriginTable(cursorFieldToObject(cursor, "origin_table", String.class));

        log.setOperation(cursorFieldToObject(cursor, KEY_OPERATION, String.class));
        log.setTable(cursorFieldToObject(cursor, KEY_TABLE, String.class));
        log.setRowId(cursorFieldToObject(cursor, KEY_ROWID, Long.class));
        // remote and sent are read back as Boolean; the filter in sync compares the stored sent
        // column against the string 1.
        log.setRemote(cursorFieldToObject(cursor, KEY_REMOTE, Boolean.class));
        log.setSent(cursorFieldToObject(cursor, KEY_SENT, Boolean.class));

        return log;
    }

    @Override
    protected ContentValues objectToContentValues(DbLog object) {
        ContentValues initialValues = super.objectToContentValues(object);
        insertValue(initialValues, KEY_OPERATION, object.getOperation());
        insertValue(initialValues, KEY_TABLE, object.getTable());
        insertValue(initialValues, KEY_ROWID, object.getRowId());
        insertValue(initialValues, KEY_REMOTE, object.isRemote());
        insertValue(initialValues, KEY_SENT, object.isSent());

        return initialValues;
    }

    @Override
    public synchronized Long create(DbLog object) {
        // The insert runs first so the new row is visible to the query in sync. The returned id is
        // that of the inserted row, even though sync handles only the oldest unsent row, which may
        // be a different one.
        Long id = super.create(object);

        sync();

        return id;
    }

    @Override
    public synchronized Long update(Long id, DbLog object) {
        // An OperationNotAllowedException from the base update is turned into a null return
        // instead of reaching the caller, including the network callbacks below.
        try {
            return super.update(id, object);
        } catch (OperationNotAllowedException e) {
            return null;
        }
    }

    @Override
    public synchronized boolean delete(DbLog object) {
        // A refused delete is reported as false; abort combines these results.
        try {
            return super.delete(object);
        } catch (OperationNotAllowedException e) {
            return false;
        }
    }

    @Override
    public synchronized boolean delete(Long id) {
        try {
            return super.delete(id);
        } catch (OperationNotAllowedException e) {
            return false;
        }
    }

    /**
     * Returns true only when each local (remote=0) event logged for the same table and row is
     * still unsent, so a row whose change is already on its way to the server is not editable.
     * With no such events the loop never runs and the result is true; a null object, table or row
     * id gives false.
     */
    public synchronized boolean isEditable(DbLog object) {
        if (object == null ||
                object.getTable() == null ||
                object.getRowId() == null) {
            return false;
        }

        List<DbLog> pendingEvents = query(
                KEY_TABLE + "=? AND " + KEY_ROWID + "=? AND " + KEY_REMOTE  + "=0",
                new String[] {object.getTable(), object.getRowId().toString()},
                null, null, null, null);

        for (DbLog event : pendingEvents) {
            if (event == null || event.isSent()) {
                return false;
            }
        }

        return true;
    }

    /**
     * Deletes every local event logged for the object's table and row, sent or not, and returns
     * true only if each delete succeeded. The &= still calls delete for each event after a
     * failure. No matching events gives true.
     */
    public synchronized boolean abort(DbLog object) {
        if (object == null ||
                object.getTable() == null ||
                object.getRowId() == null) {
            return false;
        }

        boolean result = true;
        List<DbLog> pendingEvents = query(
                KEY_TABLE + "=? AND " + KEY_ROWID + "=? AND " + KEY_REMOTE  + "=0",
                new String[] {object.getTable(), object.getRowId().toString()},
                null, null, null, null);

        for (DbLog event : pendingEvents) {
            result &= delete(event);
        }

        return result;
    }

    public synchronized void sync() {
        sync(null);
    }

    public synchronized void sync(SwipeRefreshLayout refreshLayout) {
        // Only the row with the lowest id whose sent column is not 1 is fetched, so each call
        // dispatches at most one event; with unsent rows 4 and 9, only row 4 is handled.
        List<DbLog> pendingEvents = query(
                KEY_SENT + "!=?",
                new String[]{"1"},
                null, null, "id", "1");

        // With nothing pending no dispatch will run, so the indicator is stopped here.
        if (pendingEvents.size() == 0) {
            if (refreshLayout != null) {
                refreshLayout.setRefreshing(false);
            }
            return;
        }

        DbLog e = pendingEvents.get(0);
        if (e == null) {
            if (refreshLayout != null) {
                refreshLayout.setRefreshing(false);
            }
            return;
        }

        // Remote events are handed to the table adapter's syncReceivedEvent without any request.
        if (e.isRemote()) {
            dispatchRemote(e);
            // dispatchRemote is not given the indicator, so it is stopped here.
            if (refreshLayout != null) {
                refreshLayout.setRefreshing(false);
            }
        } else {
            // Local events finish asynchronously, so the indicator is passed on and stopped either
            // by the guard in dispatchLocal or by the request callbacks.
            dispatchLocal(e, refreshLayout);
        }
    }

    /**
     * Calls the adapter class's static getInstance(Context) by reflection. It returns null when
     * no class is given, that method is missing or the call throws.
     */
    private BaseDBAdapter<BaseModel> getDbAdapter(Class<?> klass) {
        BaseDBAdapter<BaseModel> adapter = null;
        Method getInstance;

        if (klass == null) {
            return null;
        }

        try {
            getInstance = klass.getMethod("getInstance", Context.class);
            // For a static method such as the adapters' getInstance, the first argument to invoke
            // is ignored.
            adapter = (BaseDBAdapter<BaseModel>) getInstance.invoke(this, getContext());
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        return adapter;
    }

    /**
     * Sends one local event to the server through the adapter found for its table. For create and
     * update the row is read again when the request is built, so the request carries the row's
     * current values.
     */
    private synchronized void dispatchLocal(final DbLog e, final SwipeRefreshLayout refreshLayout) {
        Logger.logVerbose(TAG, "Dispatching local event: " + String.valueOf(e));

        DBAdapter dba;
        Map<String, String> headers;

        // For an incomplete event, one with no adapter, or a create or update whose row is gone,
        // only the refresh indicator is stopped, and the event row is left unchanged.
        if (e == null || e.getTable() == null || e.getOperation() == null || e.getRowId() == null ||
                (dba = getDbAdapter(associations.get(e.getTable()))) == null ||
                (("create".equals(e.getOperation()) || "update".equals(e.getOperation())) && dba.get(e.getRowId()) == null)) {
            if (refreshLayout != null) {
                refreshLayout.setRefreshing(false);
            }

            return;
        }

        headers = RestClient.getHeaders(getContext());
        // The event is marked sent and saved before the request starts. A sync that runs before
        // the response then skips it, and isEditable reports the row as not editable. Each failure
        // path sets sent back to false so a later sync sends the event again.
        e.setSent(true);
        update(e.getId(), e);

        switch (e.getOperation()) {
            case "create":
                RestClient.getInstance();
                // Create posts the row's JSON to the adapter's REST URL. The id in the response
                // becomes the event's remote id before the adapter's syncReceivedEvent handles the
                // event.
                RestClient.post(getContext(), dba.getRestUrl(), headers, dba.get(e.getRowId()).toJSON(), new RestClient.RestResponseListener() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            Long remoteId = json.getLong("id");

                            e.setRemoteId(remoteId);
                            dba.syncReceivedEvent(e);
                        } catch (JSONException e2) {
                            e.setSent(false);
                            update(e.getId(), e);
                        } finally {
                            if (refreshLayout != null) {
                                refreshLayout.setRefreshing(false);
                            }
                        }
                    }
                }, new RestErrorListener(getContext()) {
                    @Override
                    public void commonErrorAction() {
                        e.setSent(false);
                        update(e.getId(), e);

                        if (refreshLayout != null) {
                            refreshLayout.setRefreshing(false);
                        }
                    }
                });
                break;
            case "update":
                RestClient.getInstance();
                // Update sends a PUT to the REST URL followed by a slash and the local row id, for
                // example getRestUrl() plus /7 for row 7, with the row's current JSON as the body.
                RestClient.request(getContext(), dba.getRestUrl() + "/" + String.valueOf(e.getRowId()), com.android.volley.Request.Method.PUT, RestClient.getHeaders(getContext()), dba.get(e.getRowId()).toJSON(), new RestClient.RestResponseListener() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            JSONObject json = new JSONObject(response);
                            Long remoteId = json.getLong("id");

                            e.setRemoteId(remoteId);
                            dba.syncReceivedEvent(e);
                        } catch (JSONException e2) {
                            e.setSent(false);
                            update(e.getId(), e);
                        } finally {
                            if (refreshLayout != null) {
                                refreshLayout.setRefreshing(false);
                            }
                        }
                    }
                }, new RestErrorListener(getContext()) {
                    @Override
                    public void commonErrorAction() {
                        e.setSent(false);
                        update(e.getId(), e);

                        if (refreshLayout != null) {
                            refreshLayout.setRefreshing(false);
                        }
                    }
                });
                break;
            case "delete":
                RestClient.getInstance();
                // Delete sends no body and, unlike create and update, does not load the row. Any
                // successful response goes to syncReceivedEvent without being parsed.
                RestClient.request(getContext(), dba.getRestUrl() + "/" + String.valueOf(e.getRowId()), com.android.volley.Request.Method.DELETE, RestClient.getHeaders(getContext()), null,
                        new RestClient.RestResponseListener() {
                            @Override
                            public void onResponse(String response) {
                                dba.syncReceivedEvent(e);

                                if (refreshLayout != null) {
                                    refreshLayout.setRefreshing(false);
                                }
                            }
                        },
                        new RestErrorListener(getContext()) {
                            @Override
                            public void commonErrorAction() {
                                e.setSent(false);
                                update(e.getId(), e);

                                if (refreshLayout != null) {
                                    refreshLayout.setRefreshing(false);
                                }
                            }
                        });
                break;
            default:
                break;
        }
    }

    private synchronized void dispatchRemote(DbLog e) {
        Logger.logVerbose(TAG, "Dispatching remote event: " + String.valueOf(e));
        BaseDBAdapter<BaseModel> dba;

        // Events with no table, or whose table has no adapter, are dropped; any other event goes
        // to the adapter unchanged.
        if (e == null ||
                e.getTable() == null ||
                (dba = getDbAdapter(associations.get(e.getTable()))) == null) {
            return;
        }

        dba.syncReceivedEvent(e);
    }
}
