/*
 * Maps contravention details in "charges_contraventions" to ChargeContravention objects and back.
 * Reason, verbal and register are stored as strings next to the id and origin table.
 * DBAdapterCharge registers this class for CONTRAVENTION charges.
 */
package it.fenbetra.mycars.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import it.fenbetra.mycars.Models.ChargeContravention;

public class DBAdapterChargeContravention extends BaseDBAdapter<ChargeContravention> {

    private DBAdapterChargeContravention(Context context)
    {
        // Uses the parent constructor that takes no REST path.
        super(context, ChargeContravention.class, DATABASE_TABLE, columns);
    }

    /**
     * One shared adapter, rebuilt only when it is missing or its context is null.
     */
    public static synchronized DBAdapterChargeContravention getInstance(Context context)
    {
        if(sInstance == null || sInstance.getContext() == null)
            sInstance = new DBAdapterChargeContravention(context);
        return sInstance;
    }
    private static DBAdapterChargeContravention sInstance = null;

    public static final String DATABASE_TABLE = "charges_contraventions";

    public static final String KEY_REASON = "reason";
    public static final String KEY_VERBAL = "verbal";
    public static final String KEY_REGISTER = "register";

    public static final String[] columns = new String[] {KEY_REASON, KEY_VERBAL, KEY_REGISTER};

    /**
     * Fills a new object from the current row; the three detail fields are all read as strings.
     */
    @Override
    protected ChargeContravention cursorToObject(Cursor cursor) {
        ChargeContravention v = new ChargeContravention();
        v.setId(cursorFieldToObject(cursor, "id", Long.class));
        v.setOriginTable(cursorFieldToObject(cursor, "origin_table", String.class));
        v.setReason(cursorFieldToObject(cursor, KEY_REASON, String.class));
        v.setVerbal(cursorFieldToObject(cursor, KEY_VERBAL, String.class));
        v.setRegister(cursorFieldToObject(cursor, KEY_REGISTER, String.class));
        return v;
    }

    /**
     * Adds reason, verbal and register to the values the parent builds for the shared fields.
     */
    @Override
    protected ContentValues objectToContentValues(ChargeContravention chargeContravention) {
        ContentValues initialValues = super.objectToContentValues(chargeContravention);
        insertValue(initialValues, KEY_REASON, chargeContravention.getReason());
        insertValue(initialValues, KEY_VERBAL, chargeContravention.getVerbal());
        insertValue(initialValues, KEY_REGISTER, chargeContravention.getRegister());
        return initialValues;
    }
}
