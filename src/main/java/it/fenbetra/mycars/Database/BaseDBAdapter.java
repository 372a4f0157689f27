/*
 * Maps annotated models to SQLite tables and back. The CREATE statements come from the model's
 * Entity and Column annotations, read by reflection. Subclasses turn cursor rows into models and
 * models into ContentValues. When the adapter is synced, each table has a twin "_offline" table.
 * Reads union both tables and tag each row with origin_table. Create, update and delete write only
 * the offline table, while enable writes only the synced table. dump writes rows out as INSERT
 * statements into the offline table. syncReceivedEvent applies a remote log entry by fetching the
 * model over REST, then deletes the log entry and posts the table name on EventBus. Database
 * access goes through DBHelper's shared database, reached with the weakly held context.
 */
package it.fenbetra.mycars.Database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;

import it.fenbetra.mycars.Activities.Backup.BackupImageNames;
import it.fenbetra.mycars.Annotations.ModelResponseListener;
import it.fenbetra.mycars.Annotations.RestClient;
import it.fenbetra.mycars.Annotations.RestErrorListener;
import it.fenbetra.mycars.Annotations.StringHolder;
import it.fenbetra.mycars.Exceptions.OperationNotAllowedException;
import it.fenbetra.mycars.Models.BaseModel;
import it.fenbetra.mycars.Models.Column;
import it.fenbetra.mycars.Models.DbLog;
import it.fenbetra.mycars.Models.Entity;
import it.fenbetra.mycars.Models.Id;
import it.fenbetra.mycars.Models.Sync;
import it.fenbetra.mycars.Utils.ArrayUtils;
import it.fenbetra.mycars.Utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.greenrobot.eventbus.EventBus;

public abstract class BaseDBAdapter<M extends BaseModel> implements DBAdapter<M> {

	// instance
	protected String          TAG            = getClass().getSimpleName();
	/**
	 * Held weakly, so getContext returns null once the context has been garbage collected.
	 */
	private WeakReference<Context> context;
	/**
	 * Instantiated reflectively by createModel, both to read the schema annotations and to receive
	 * REST responses.
	 */
	private Class<M>
	                              model;
	protected String          DATABASE_TABLE;
	/**
	 * Always starts with KEY_ID, which the constructor prepends to the given columns.
	 */
	protected String[]        columns;
	/**
	 * When true, reads merge this table with its "_offline" twin and filter on enabled, and new or
	 * changed rows go to the twin.
	 */
	private boolean           synced;
	/**
	 * Base REST endpoint; remote ids are appended as "/" + id, and syncLocalEvent does nothing
	 * while it is null.
	 */
	private String            REST_URL;

	// columns
	public static final String KEY_ID           = "id";
	/**
	 * Name of the literal column that query adds so each row says whether it came from the synced
	 * or the offline table.
	 */
	public static final String KEY_ORIGIN_TABLE = "origin_table";
	/**
	 * Stored only in the synced table; the offline half of a union query reports it as the
	 * constant 1.
	 */
	public static final String KEY_ENABLED      = "enabled";
	protected static final String ORIGIN_OFFLINE = "offline";
	protected static final String ORIGIN_SYNCED  = "synced";

	/**
	 * Adapter that is not synced, has one table and has no REST endpoint.
	 */
	BaseDBAdapter(Context context, Class<M> model, String table, String[] columns) {
		this(context, model, table, columns, false, null);
	}

    /**
     * Synced adapter: its table has an "_offline" twin and it uses the given REST endpoint.
     */
    BaseDBAdapter(Context context, Class<M> model, String table, String[] columns, String url) {
        this(context, model, table, columns, true, url);
    }

    BaseDBAdapter(Context context, Class<M> model, String table, String[] columns, boolean synced, String url) {
        this.context = new WeakReference<>(context);
        this.model = model;
        DATABASE_TABLE = table;

        // Example: columns {"name","plate"} become {"id","name","plate"}; null or an empty array
        // gives just {"id"}.
        if (columns != null && columns.length != 0) {
            columns = ArrayUtils.concat(new String[]{KEY_ID}, columns);
        } else {
            columns = new String[]{KEY_ID};
        }

        this.columns = columns;
        this.synced = synced;
        REST_URL = url;

    }

	/**
	 * Joins the synced and offline CREATE statements with a newline; an empty statement still
	 * leaves the newline, so a model without Sync yields a leading blank line.
	 */
	private String getCreateTablesQuery() {
		return getCreateTableQuery(true) + "\n" + getCreateTableQuery(false);
	}

	/**
	 * Keeps only non-empty statements: a model without Sync gives one CREATE for its plain table,
	 * a model with Sync gives its table and its "_offline" twin.
	 */
	public ArrayList<String> getCreateTablesSQLList() {
		ArrayList<String> ret = new ArrayList<String>();
		String createTableQuery = getCreateTableQuery(true);
		if (!createTableQuery.isEmpty()) ret.add(createTableQuery);
		createTableQuery = getCreateTableQuery(false);
		if (!createTableQuery.isEmpty()) ret.add(createTableQuery);
		return ret;
	}

	/**
	 * The table name comes from the Entity annotation, not from DATABASE_TABLE. synced=true builds
	 * the synced table only for a model annotated with Sync. synced=false always builds a table,
	 * suffixed "_offline" when the model has Sync.
	 */
	private String getCreateTableQuery(boolean synced) {

		M objModel = createModel();

		// An empty string tells getCreateTablesSQLList to skip this statement.
		if (objModel == null) return "";

		// Verify if the model is annotated as an Entity
		if (!objModel.getClass().isAnnotationPresent(Entity.class)) return "";

		StringBuilder builder = new StringBuilder();
		final Entity fetchedEntity = objModel.getClass().getAnnotation(Entity.class);

		// For synced=true on a model without Sync nothing is appended, so the result is the empty
		// string.
		if (objModel.getClass().isAnnotationPresent(Sync.class) || !synced) {

			builder.append("CREATE TABLE ").append(fetchedEntity.table());
			if (objModel.getClass().isAnnotationPresent(Sync.class) && !synced) {
				builder.append("_offline");
			}
			builder.append(" (");

			// Prepare ArrayList of columns
			ArrayList<Field> fields = objModel.getColumns();
			boolean first = true;

			for (Field field : fields) {
				// Getting the annotation
				final Column fetchedColumn = field.getAnnotation(Column.class);

				// Columns marked synced_table_only are left out of the offline table
				if (synced || !fetchedColumn.synced_table_only()) {

					final Class<?> type = field.getType();

					// A separator is written before every column except the first one actually
					// emitted.
					builder.append(first ? "" : ", ").append(fetchedColumn.name());

					// Boolean is stored as INTEGER to match insertValue's 1/0. Any other field
					// type gets no declared type, which SQLite accepts.
					if (type.equals(Integer.class) || type.equals(Long.class) || type.equals(Boolean.class)) {
						builder.append(" INTEGER");
					} else if (type.equals(Float.class) || type.equals(Double.class)) {
						builder.append(" REAL");
					} else if (type.equals(String.class)) {
						builder.append(" TEXT");
					}
					// TODO add other types

					// Here should process field constraints
					if (field.isAnnotationPresent(Id.class)) {
						builder.append(" PRIMARY KEY");
					} else if (!fetchedColumn.nullable()) {
						builder.append(" NOT NULL");
					}

					// The default is copied verbatim into the SQL, so a text default must carry
					// its own quotes.
					if (!fetchedColumn.default_value().isEmpty()) {
						builder.append(" DEFAULT ").append(fetchedColumn.default_value());
					}

					// Set only after a column is written, so columns skipped for the offline table
					// cannot leave a leading comma.
					first = false;
				}

			} // End for

			builder.append(");");

		} // end if check synced

		return builder.toString();
	}

	protected Context getContext() {
		return context.get();
	}

	/**
	 * Every call fetches the database from the DBHelper singleton through the current context.
	 */
	SQLiteDatabase getDb() {
		return DBHelper.getInstance(getContext()).getDb();
	}

	/**
	 * Defaults enabledColumns to true, so disabled rows of the synced table are hidden.
	 */
	protected synchronized Cursor query(String[] columns, String selection, String[] selectionArgs,
			String groupBy, String having, String orderBy, String limit) {
		return query(true, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
	}

	protected synchronized Cursor query(boolean enabledColumns, String[] columns, String selection, String[] selectionArgs,
			String groupBy, String having, String orderBy, String limit) {
		Cursor cursor;
		// Example: selection "name=?" becomes "(name=?) AND enabled=1". The same selection is
		// reused in both halves of the union below.
		if (synced && enabledColumns) {
			selection = selection == null ? KEY_ENABLED + "=1" : "(" + selection + ") AND " + KEY_ENABLED + "=1";
		}

		if (synced) {
            // The synced half reads the real enabled column and the literal 'synced'. The offline
            // half substitutes the constant 1 for enabled and the literal 'offline'.
            String where = SQLiteQueryBuilder.buildQueryString(false, this.DATABASE_TABLE,
                    ArrayUtils.concat(new String[]{(KEY_ENABLED), "'" + ORIGIN_SYNCED + "' as origin_table"},
                            this.columns), selection, null, null, null, null);
			String offlineQuery = SQLiteQueryBuilder.buildQueryString(false, this.DATABASE_TABLE + "_offline",
                    ArrayUtils.concat(new String[]{"1 as " + KEY_ENABLED, "'" + ORIGIN_OFFLINE + "' as origin_table"},
                            this.columns), selection, null, null, null, null);
			// Only an initial capacity hint; the builder grows as needed.
			StringBuilder query = new StringBuilder(where.length() + 14 + offlineQuery.length() + 8);

			query.append("SELECT ");
			// The outer select always returns origin_table and enabled before the requested
			// columns. appendColumns ends with a space, so "FROM (" can follow directly.
			SQLiteQueryBuilder.appendColumns(query, ArrayUtils.concat(new String[]{KEY_ORIGIN_TABLE, KEY_ENABLED}, columns));
			query.append("FROM (");
			query.append(where);
			// UNION drops exact duplicate rows, but origin_table differs between the halves, so
			// rows from the two tables never merge.
			query.append(" UNION ");
			query.append(offlineQuery);
			query.append(")");
			// These clauses apply to the combined result, so LIMIT and ORDER BY count rows across
			// both tables.
			appendClause(query, " GROUP BY ", groupBy);
			appendClause(query, " HAVING ", having);
			appendClause(query, " ORDER BY ", orderBy);
			appendClause(query, " LIMIT ", limit);

			// The selection placeholders occur once in each half, so the arguments are repeated.
			// Example: {"5"} becomes {"5","5"}.
			cursor = getDb().rawQueryWithFactory(null, query.toString(), ArrayUtils.concat(selectionArgs, selectionArgs), DATABASE_TABLE);
		} else {
			// Even a single-table adapter tags its rows 'offline', so origin_table is set for
			// every row it reads.
			String[] cols = ArrayUtils.concat(new String[]{"'" + ORIGIN_OFFLINE + "' as origin_table"}, columns);

			// Runs as SELECT DISTINCT.
			cursor = getDb().query(true, DATABASE_TABLE, cols, selection, selectionArgs, groupBy, having, orderBy, limit);
		}

		// Callers receive the cursor already on its first row; later moveToFirst calls simply
		// reposition it.
		if (cursor != null) {
			cursor.moveToFirst();
		}

		return cursor;
	}

	/**
	 * Runs the SQL as given, with no enabled filter, no union with the offline table and no bound
	 * arguments.
	 */
	protected synchronized Cursor rawQuery(String query) {
		SQLiteDatabase db = DBHelper.getInstance(getContext()).getDb();
		Cursor cursor = db.rawQuery(query, null);

		if (cursor != null) {
			cursor.moveToFirst();
		}

		return cursor;
	}

	/**
	 * A null or empty clause appends nothing, so its keyword is left out as well.
	 */
	private static void appendClause(StringBuilder s, String name, String clause) {
		if (!TextUtils.isEmpty(clause)) {
			s.append(name).append(clause);
		}
	}

	/**
	 * Util method to easily add a parameter to query criteria
	 * 
	 * @param values
	 * @paramField the field of db
	 * @paramValue the value to be set. It can be any type supported by SQLITE
	 */
	protected static <T> void insertValue(ContentValues values, String field, T value) {
		// Boolean is stored as 1 or 0. A value of any type not listed leaves the field unset
		// rather than failing.
		if (value == null) {
			values.putNull(field);
		} else if (value instanceof Integer) {
			values.put(field, (Integer) value);
		} else if (value instanceof Long) {
			values.put(field, (Long) value);
		} else if (value instanceof Float) {
			values.put(field, (Float) value);
		} else if (value instanceof Double) {
			values.put(field, (Double) value);
		} else if (value instanceof String) {
			values.put(field, (String) value);
		} else if (value instanceof Boolean) {
			values.put(field, (Boolean) value ? 1 : 0);
		} // TODO add other types
	}

	// /////////////////////
	// OBJECTS MANAGEMENT //
	// /////////////////////

	/**
	 * Util method to get object's field value from cursor by field and field type
	 * 
	 * @param cursor
	 * @paramSearchedField the field of db
	 * @paramType the type of the field to be returned
	 */
	@SuppressWarnings("unchecked")
	protected <T> T cursorFieldToObject(Cursor cursor, String searchedField, Class<T> type) {
		// A column missing from the cursor gives null even when Boolean is requested. A SQL NULL
		// or an empty cursor gives false for Boolean and null for other types.
		int index = cursor.getColumnIndex(searchedField);
		if (index != -1) {
			if (cursor.getCount() == 0 || cursor.isNull(index)) {
				return type == Boolean.class ? (T) (Boolean) false : null;
			}

			if (type.equals(Integer.class)) {
				return (T) (Integer) cursor.getInt(index);
			} else if (type.equals(Long.class)) {
				return (T) (Long) cursor.getLong(index);
			} else if (type.equals(Float.class)) {
				return (T) (Float) cursor.getFloat(index);
			} else if (type.equals(Double.class)) {
				return (T) (Double) cursor.getDouble(index);
			} else if (type.equals(Boolean.class))
				return (T) (Boolean) (cursor.getInt(index) != 0);
			else if (type.equals(String.class)) {
				return (T) cursor.getString(index);
			}

			// TODO add other types
		}
		// Reached for a missing column or an unsupported type.
		return null;
	}

    /**
     * Create a model from the current cursor row
     *
     * @param c cursor positioned on the row
     */
    protected abstract M cursorToObject(Cursor c);

    /**
     * Mapping the object to a db entry the values used by update data
     *
     * @param model object that will be persisted
     */
    protected ContentValues objectToContentValues(M model) {
        // Writes the id, and writes enabled only when the model is disabled, stored as 0 by
        // insertValue.
        ContentValues values = new ContentValues();

        insertValue(values, KEY_ID, model.getId());

        if (!model.isEnabled()) insertValue(values, KEY_ENABLED, model.isEnabled());

        return values;
    }

	// //////
	// CRUD
	// //////

	@Override
	public synchronized List<M> query(String selection, String[] selectionArgs, String groupBy, String having, String sortOrder, String limit) {
		// Goes through the filtered query, so disabled synced rows are never returned.
		Cursor cursor = query(columns, selection, selectionArgs, groupBy, having, sortOrder, limit);

		List<M> models = new ArrayList<M>();

		if (cursor != null) {
			cursor.moveToFirst();
			// An empty cursor is already after the last row, so the result is an empty list.
			while (!cursor.isAfterLast()) {
				models.add(cursorToObject(cursor));
				cursor.moveToNext();
			}
			cursor.close();
		}

		return models;
	}

	@Override
	public synchronized M get(Long id) {
		// Looks the id up with enabledColumns false, so unlike query and getAll it also finds
		// disabled synced rows.
		if (id == null) return null;

		Cursor cursor = getRow(id);
		if (cursor == null) return null;
		if (cursor.getCount() == 0) {
			cursor.close();
			return null;
		}
		// Built by the subclass from the single matching row; if both tables hold the id, the
		// first row of the union is used.
		M obj = cursorToObject(cursor);
		// A disabled row of the synced table is read as disabled; other rows have enabled 1 or no
		// such column, which isEnabled reads as true.
		obj.setEnabled(cursorFieldToObject(cursor, KEY_ENABLED, Boolean.class));
		cursor.close();
		return obj;
	}

	private synchronized Cursor getRow(Long id) {
		// The id is bound as a text argument through the union query.
		Cursor cursor = query(false, columns, KEY_ID + "=?", new String[]{id.toString()}, null, null, null, null);

		if (cursor != null) {
			cursor.moveToFirst();
		}

		return cursor;
	}

	@Override
	public synchronized List<M> getAll() {
		return getAll(null);
	}

	@Override
	public synchronized List<M> getAll(String orderBy) {
		List<M> models = new ArrayList<M>();

		Cursor cursor = getAllRows(orderBy);

		if (cursor != null) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				models.add(cursorToObject(cursor));
				cursor.moveToNext();
			}
			cursor.close();
		}

		return models;
	}

	private synchronized Cursor getAllRows() {
		return getAllRows(null);
	}

	private synchronized Cursor getAllRows(String orderBy) {

		// Filtered on enabled and ordered by orderBy, or left unordered when orderBy is null.
		Cursor cursor = query(this.columns, null, null, null, null, orderBy, null);

		if (cursor != null) {
			cursor.moveToFirst();
		}
		return cursor;
	}

	@Override
	public synchronized Long create(M item) {
		return create(item, false);
	}

	@Override
	public synchronized Long create(M item, boolean force) {

		// New rows go to the offline table, or to the one table of an adapter that is not synced.
		// SQLiteDatabase.insert returns -1 on failure, and that -1 is then set as the item's id.
		Long id = createRow(objectToContentValues(item), synced ? DATABASE_TABLE + "_offline" : DATABASE_TABLE);
		// The id returned by insert is set on the item even when the insert failed.
		item.setId(id);

		return id;
	}

	private synchronized long createRow(ContentValues values, String table) {

			SQLiteDatabase db = DBHelper.getInstance(getContext()).getDb();

			// Returns the new rowid, or -1 when SQLite rejects the row.
			return db.insert(table, null, values);
	}

	//  ID management

	private long firstAvailableId = 1L;

	/**
	 * Reads MAX(id) across both tables, skipping disabled synced rows, and adds 1; an empty result
	 * gives 1. A result below the stored counter returns the counter and then increments it;
	 * otherwise the counter is raised to the result. Example: counter 10, max 4 gives 5, which is
	 * below 10, so 10 is returned and the counter becomes 11.
	 */
	private synchronized long getFirstAvailableOfflineId() {
		Cursor cursor = query(new String[]{"COALESCE(MAX(" + KEY_ID + "), 0) AS max"}, null, null, null, null, null, null);

		try {
			long first = (cursor != null && cursor.getCount() != 0) ? (cursor.getLong(cursor.getColumnIndex("max"))) + 1 : 1;

			if (first < firstAvailableId) {
				first = firstAvailableId++;
			} else {
                firstAvailableId = first;
            }
			return first;
		} finally {
			if (cursor != null) cursor.close();
		}
	}

	@Override
	public synchronized Long update(Long id, M item) {
		return update(id, item, false);
	}

	@Override
	public synchronized Long update(Long id, M item, boolean force) {
		// The id is set before the values are built, so the row keeps its own id when rewritten.
		item.setId(id);

		ContentValues values = objectToContentValues(item);
		// The existence check ignores the enabled flag. A synced adapter updates only its offline
		// table, so an item whose row exists only in the synced table yields null; an adapter that
		// is not synced updates its one table.
		if (get(id) == null) return null;

        // Returns id only when SQLite reports at least one changed row.
        if (updateRow(id, values, synced ? DATABASE_TABLE + "_offline" : DATABASE_TABLE)) return id;

        return null;
    }

	private synchronized boolean updateRow(Long id, ContentValues values, String table) {

		if (id == null) return false;

		// The Long is concatenated straight into the WHERE clause, so no arguments are bound.
		String where = (KEY_ID + "=" + id);

			return DBHelper.getInstance(getContext()).getDb().update(table, values, where, null) != 0;
	}
	
	public synchronized boolean delete(M item) {
		return delete(item, false);
	}

	public synchronized boolean delete(M item, boolean force) {
		// A null item or an item without an id is never deleted and gives false.
		if (item != null && item.getId() != null) {
            return delete(item.getId(), force);
        }
        return false;
    }

	@Override
	public synchronized boolean delete(Long id) {
		return delete(id, false);
	}

	@Override
	public synchronized boolean delete(Long id, boolean force) {
		M item = get(id);

		// A synced adapter deletes only from its offline table, so a synced-only row leaves delete
		// returning false; an adapter that is not synced deletes from its one table.
		if (item == null || item.getOriginTable() == null) {
			return false;
		}

		return deleteRow(id, synced ? DATABASE_TABLE + "_offline" : DATABASE_TABLE);
	}

	public synchronized boolean deleteAll() throws OperationNotAllowedException {
		return deleteAll(false);
	}

	/**
	 * The &= runs every delete, even after one fails, so all deletable rows are removed before the
	 * exception. getAll skips disabled synced rows, so those are never attempted. In a synced
	 * adapter, any enabled row held only in the synced table makes this throw.
	 */
	public synchronized boolean deleteAll(boolean force) throws OperationNotAllowedException {
		boolean ret = true;

		for (M item : getAll()) {
			ret &= delete(item, force);
		}
		if (!ret) {
			throw new OperationNotAllowedException();
		}
		return true;
	}

	private synchronized boolean deleteRow(Long id, String table) {
			// True when at least one row was removed.
			return DBHelper.getInstance(getContext()).getDb().delete(table, KEY_ID + "=" + id, null) != 0;
	}

	@Override
	public synchronized boolean enable(Long id, boolean enabled) {
		M item = get(id);
		// Only rows read from the synced table can be enabled or disabled; offline rows and
		// unknown ids give false.
		if(item != null && ORIGIN_SYNCED.equals(item.getOriginTable())) {

			item.setEnabled(enabled);
			// objectToContentValues leaves enabled out when it is true, so it is put here.
			ContentValues values = objectToContentValues(item);
			insertValue(values, KEY_ENABLED, enabled);
			// Writes to the synced table itself, the one place where the enabled column is
			// changed.
			return updateRow(id, values, DATABASE_TABLE);
		}

		return false;
	}

	// ////////
	// SYNC
	// ////////

	@Override
	public String dump() {

		// The schema statements come first, so a table with no rows still yields its CREATE
		// statements.
		String ret = getCreateTablesQuery() + "\n";

		// Uses the filtered read, so disabled synced rows are left out of the dump.
		Cursor cursor = getAllRows();

		if (cursor == null) return ret;

		// if the table does not contain any elements don't generate anything
		if (cursor.getCount() == 0) {
			cursor.close();
			return ret;
		}

		int colCount = cursor.getColumnCount();

		String column_list = "";
		// origin_table and enabled always come first in the cursor, so the last column is a real
		// one and the list gets no trailing comma. Example: origin_table, enabled, id, name gives
		// "id,name".
		for (int i = 0; i < colCount; i++) {
			String curName = cursor.getColumnName(i);
			if (!KEY_ORIGIN_TABLE.equals(curName) && !KEY_ENABLED.equals(curName)) {
                column_list += cursor.getColumnName(i);
                if (i != colCount - 1) column_list += ",";
            }
		}

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {

			// Every row, whatever table it came from, is written as an insert into the offline
			// table.
			ret += "INSERT INTO " + DATABASE_TABLE + "_offline (" + column_list + ") VALUES (";

			for (int i = 0; i < colCount; i++) {
				String curName = cursor.getColumnName(i);
				if (!KEY_ORIGIN_TABLE.equals(curName) && !KEY_ENABLED.equals(curName)) {

                    if (cursor.isNull(i)) {
                        ret += "null";
                    } else {
                        // An image value is swapped for a generated file name kept in the
                        // BackupImageNames singleton. The same original path therefore gets the
                        // same new name in every row and table dumped while that map lives.
                        if ("image".equals(cursor.getColumnName(i))) {
                            String originalValue = cursor.getString(i);
                            String value = originalValue;

                            // FASE DI MAPPATURA
                            BackupImageNames backupImageNames = BackupImageNames.getInstance();
                            if (backupImageNames.names == null) {
                                backupImageNames.names = new HashMap<>();
                            }
                            final Map<String, String> map = backupImageNames.names;
                            if (map.containsKey(originalValue)) {
                                value = map.get(originalValue);
                            } else {
                                Calendar calendar = Calendar.getInstance();
                                Random random = new Random();
                                // The name has the form "<millis>_img<random int>.jpg"; nextInt
                                // can be negative, which puts a minus sign after "_img".
                                value = (calendar.getTimeInMillis() + "_img" + random.nextInt() + ".jpg");
                                map.put(originalValue, value);
                            }

                            // The mapped name is quoted without escaping.
                            ret += "'" + value + "'";
                        } else {

                            // Floats and integers are written bare, strings quoted; blobs and any
                            // other type are written as null.
                            switch (cursor.getType(i)) {
                                case Cursor.FIELD_TYPE_FLOAT:
                                    ret += cursor.getDouble(i);
                                    break;
                                case Cursor.FIELD_TYPE_INTEGER:
                                    ret += cursor.getLong(i);
                                    break;
                                case Cursor.FIELD_TYPE_STRING:
                                    // Backslashes are doubled first so that the ones added for
                                    // commas and newlines are not doubled again; quotes are
                                    // doubled as in SQL. Example: a,b becomes 'a\,b' and it's
                                    // becomes 'it''s'.
                                    String curValue = cursor.getString(i).
                                            replace("\\", "\\\\").
                                            replace(",", "\\,").
                                            replace("\n", "\\n").
                                            replace("'", "''");

                                    ret += "'" + curValue + "'";
                                    break;
                                default:
                                    ret += "null";
                                    break;
                            }

                        }
                    }

                    ret += ",";
                }

			}

			// Removes the comma written after the row's last value.
			if (ret.endsWith(",")) ret = ret.substring(0, ret.length() - 1);

			ret += ");\n";

			cursor.moveToNext();
		}
		cursor.close();

		return ret;
	}

	/**
	 * For each enabled row, copies the image file from fromCommonDir + name to toCommonDir + name
	 * and deletes the source. It then stores the destination URI string in the image column.
	 */
	public void fixImagesPaths(String fromCommonDir, String toCommonDir) {
		Cursor cursor = getAllRows();
		if (cursor == null) return;

		int idIndex = cursor.getColumnIndex(KEY_ID);
		int imageIndex = cursor.getColumnIndex("image");

		// check if exists the columns image. If not, stop processing
		if (imageIndex != -1) {
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				String fileName = cursor.getString(imageIndex);

				Uri originUri = FileUtils.getUri(getContext(), fromCommonDir + fileName);
				Uri destinationUri = FileUtils.getUri(getContext(), toCommonDir + fileName);

				try {
					FileUtils.copyUri(getContext(), originUri, destinationUri);
					new File(originUri.getPath()).delete();
					ContentValues values = new ContentValues();

					insertValue(values, "image", destinationUri.toString());
					long id = cursor.getLong(idIndex);
					// The update always targets the offline table, matched by the row's id.
					updateRow(id, values, DATABASE_TABLE + "_offline");
				} catch (IOException e) {
					e.printStackTrace();
				}

				cursor.moveToNext();
			}
		}
		cursor.close();
	}
	@Override
	public String getRestUrl() {
		return REST_URL;
	}

	/**
	 * Queues a log entry naming the operation, this table and the object's id for a later upload;
	 * an adapter without a REST URL queues nothing.
	 */
	protected synchronized void syncLocalEvent(final String operation, final M object) {
		if (REST_URL == null) return;

		// get adapter for dbLog and make a new record in dbLog
		final DBAdapterDbLog adapterDbLog = DBAdapterDbLog.getInstance(getContext());
		DbLog dbLog = new DbLog(null, operation, DATABASE_TABLE, object.getId(), false, false);

		// the record has id NULL because it is new and not in DB yet
		adapterDbLog.create(dbLog);
	}

	// facciamo il parsing di quello che arriva dal rest
	@Override
	public synchronized void syncReceivedEvent(final DbLog event) {
		// Unknown operations fall through the switch and are ignored.
		if (event == null || event.getOperation() == null) return;
		switch (event.getOperation()) {
			case "create":
				// Create and update need a local row id; without one they return and leave the log
				// entry in place.
				if (event.getRowId() == null) return;

				// The fetch is asynchronous. The local changes, the log deletion, the
				// afterSyncRemote hook and the EventBus post all happen only in the success
				// callback, so a failed request leaves the log entry to be retried.
				RestClient.getInstance().get(getContext(), REST_URL + "/" + event.getRemoteId(), RestClient.getHeaders(getContext()), new ModelResponseListener<M>(createModel()) {
					@Override
					public void onCompleted() {
						if (!event.isRemote()) {
							// For an entry that is not remote, the local row is removed first so
							// the fetched model replaces it.
							BaseDBAdapter.this.delete(event.getRowId(), true);
						}

						BaseDBAdapter.this.create(getModel(), true);
						DBAdapterDbLog.getInstance(BaseDBAdapter.this.getContext()).delete(event.getId());

						BaseDBAdapter.this.afterSyncRemote(event);
						EventBus.getDefault().post(new StringHolder(event.getTable()));
					}
				}, new RestErrorListener(getContext()));
				break;
			case "update":
				if (event.getRowId() == null) return;

				RestClient.getInstance().get(getContext(), REST_URL + "/" + event.getRemoteId(), RestClient.getHeaders(getContext()), new ModelResponseListener<M>(createModel()) {
					@Override
					public void onCompleted() {
						if (!event.isRemote()) {
							BaseDBAdapter.this.delete(event.getRowId(), true);
							BaseDBAdapter.this.create(getModel(), true);
						} else {
							// A remote entry is applied in place, using the id of the fetched
							// model rather than the log's row id.
							BaseDBAdapter.this.update(getModel().getId(), getModel(), true);
						}
						DBAdapterDbLog.getInstance(BaseDBAdapter.this.getContext()).delete(event.getId());

						BaseDBAdapter.this.afterSyncRemote(event);
						EventBus.getDefault().post(new StringHolder(event.getTable()));
					}
				}, new RestErrorListener(getContext()));
				break;
			case "delete":
				if (event.getRowId() != null) { // Mobile side and server side records are associated
					delete(event.getRowId(), true);
				}

				// A delete needs no network call; its log entry is removed and listeners notified
				// even when no local row was linked.
				DBAdapterDbLog.getInstance(getContext()).delete(event.getId());
				EventBus.getDefault().post(new StringHolder(event.getTable()));
		}
	}

	/**
	 * Hook run after a create or update from the server has been applied; empty by default, and
	 * not called for deletes.
	 */
	protected void afterSyncRemote(DbLog event) {}

	/**
	 * Needs an accessible no-argument constructor on the model. On failure it logs to Crashlytics
	 * and returns null, and getCreateTableQuery then produces no statement.
	 */
	private M createModel() {
		M objModel = null;

		try {
			objModel = model.newInstance();
		} catch (InstantiationException e) {
			Crashlytics.logException(e);
		} catch (IllegalAccessException e) {
			Crashlytics.logException(e);
		}
		return objModel;
	}

}
