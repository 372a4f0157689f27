/*
 * Replays a text dump of SQL statements, one per line, into the dbMyCars database through a helper
 * whose create and upgrade hooks do nothing. After a successful replay it drops the shared
 * DBHelper instance and then closes and drops its own.
 */
package it.fenbetra.mycars.Database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;

public final class DBRestoreHelper extends DBHelper {

    private static DBRestoreHelper sInstance;

    private DBRestoreHelper(Context context, int version) {
        super(context, "dbMyCars", version);
    }

    /**
     * The version is used only when the first instance is built; later calls get that instance
     * whatever version they pass.
     */
    public synchronized static DBRestoreHelper getInstance(Context context, int version) {
        if (sInstance == null) {
            sInstance = new DBRestoreHelper(context, version);
            sInstance.setContext(context);
        }
        return sInstance;
    }

    @Override
    public final void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public final synchronized boolean restoreDump(String dump) {
        BufferedReader bufferedReader = new BufferedReader(new StringReader(dump));
        String statement;

        try {
            while ((statement = bufferedReader.readLine()) != null) {
                // un-escape chars: the parts between escaped backslashes are un-escaped one by one,
                // so a restored backslash never starts another escape.
                String[] parts = statement.split("\\\\\\\\", -1);
                for (int i = 0; i < parts.length; i++)
                    parts[i] = parts[i].replace("\\n", "\n").replace("\\,", ",");
                statement = TextUtils.join("\\", parts);
                // Tables that already exist are kept, so CREATE TABLE lines don't fail against a
                // schema that is already present.
                statement = statement.replace("CREATE TABLE", "CREATE TABLE IF NOT EXISTS");
                if (!statement.isEmpty()) {
                    // Errors thrown by execSQL are not caught here and leave the loop without
                    // reaching the instance reset below.
                    getDb().execSQL(statement);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        DBHelper.getInstance(getContext()).deleteInstance();

        close();
        deleteInstance();

        return true;
    }

}
