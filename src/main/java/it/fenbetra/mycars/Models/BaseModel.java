/*
 * Base for every model: it finds annotated fields by reflection, walking up the class hierarchy,
 * and uses them to build a readable string, to build a JSONObject and to fill the object from
 * JSON. Column annotations give columns and their order, FieldName annotations give JSON keys, and
 * the class-level Entity and Sync annotations give the table name and REST path. Reading JSON goes
 * through public setters found by name, so each FieldName field needs a set method taking exactly
 * the field's type. Reflection errors are logged or printed and swallowed, leaving the affected
 * field unchanged.
 */
package it.fenbetra.mycars.Models;

import com.crashlytics.android.Crashlytics;

import it.fenbetra.mycars.Annotations.FieldName;
import it.fenbetra.mycars.Utils.Logger;
import it.fenbetra.mycars.Utils.StringUtils;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseModel {
    /**
     * Simple name of the runtime subclass, used as the log tag.
     */
    private final String TAG = getClass().getSimpleName();

    public BaseModel() {

    }

    /**
     * Marks the record enabled; the no-argument constructor leaves both id and enabled null.
     */
    public BaseModel(Long id) {
        this.id = id;
        this.enabled = true;
    }

    /**
     * Subclasses return whether the values they require are present.
     */
    public abstract boolean isValid();

    /**
     * Subclasses return whether their own data fields are all unset; several return a fixed true
     * or false.
     */
    public abstract boolean isNullable();

    @Override
    public String toString() {
        StringBuilder string = new StringBuilder();
        String description;
        Object value;

        // Fields come sorted by Column order, so the output reads like "ID: 5; Enabled: true;
        // Date: ...; ", with a trailing "; " and with null fields skipped.
        for (Field f : this.getColumns()) {
            f.setAccessible(true);
            description = f.getAnnotation(Column.class).description();
            try {
                value = f.get(this);
                if (value == null)
                    continue;
                string.append(description);
                string.append(": ");
                string.append(value);
                string.append("; ");
            } catch (IllegalAccessException e) {
                Crashlytics.logException(e);
            }
        }

        return string.toString();
    }

    /**
     * Reads the fields directly rather than through getters; enabled has no FieldName, so it never
     * reaches the JSON.
     */
    public JSONObject toJSON() {
        JSONObject json = new JSONObject();
        String name;

        ArrayList<Field> fields = this.getFieldsWithAnnotation(FieldName.class);
        for (Field f : fields) {
            f.setAccessible(true);
            if (f.isAnnotationPresent(FieldName.class)) {
                name = f.getAnnotation(FieldName.class).name();
                try {
                    // With org.json, putting a null value removes the key, so unset fields are
                    // left out of the output.
                    json.put(name, f.get(this));
                } catch (IllegalAccessException e) {
                    Crashlytics.logException(e);
                } catch (JSONException e) {
                    Crashlytics.logException(e);
                }
            }
        }

        return json;
    }

    /**
     * Keys missing from the JSON leave the field as it is, and a null json skips every field.
     */
    public void parseJSON(JSONObject json) {
        ArrayList<Field> fields = this.getFieldsWithAnnotation(FieldName.class);
        String fieldName;
        for (Field field : fields) {
            field.setAccessible(true);
            fieldName = field.getAnnotation(FieldName.class).name();
            if (json == null || !json.has(fieldName))
                continue;

            // An explicit JSON null clears the field, but Boolean fields get false instead, so
            // flags never become null this way.
            if (json.isNull(fieldName)) {
                Object value = null;
                if (field.getType().equals(Boolean.class))
                    value = false;
                invokeFieldSetter(field, value);
            } else {
                try {
                    invokeFieldSetter(field, json.get(fieldName));
                } catch (JSONException e) {
                    // If the value cannot be read, the field is cleared.
                    invokeFieldSetter(field, null);
                    Crashlytics.logException(e);
                }
            }
        }
    }

    /**
     * Collects the declared fields of startClass, then recurses into each superclass until it
     * reaches exclusiveParent, which is left out. Subclass fields therefore come before inherited
     * ones, and private and unannotated fields are included before any filtering.
     */
    private static ArrayList<Field> getFieldsUpTo(Class<?> startClass, Class<?> exclusiveParent) {
        ArrayList<Field> result = new ArrayList<>(Arrays.asList(startClass.getDeclaredFields()));
        Class<?> parentClass = startClass.getSuperclass();

        if (parentClass != null && (exclusiveParent == null || !parentClass.equals(exclusiveParent)))
            result.addAll(getFieldsUpTo(parentClass, exclusiveParent));
        return result;
    }

    private ArrayList<Field> getFieldsWithAnnotation(Class<? extends Annotation> annotationClass) {
        // Passing Object.class stops the walk just below Object, so BaseModel's own id and enabled
        // fields are included.
        ArrayList<Field> result = getFieldsUpTo(this.getClass(), Object.class);
        Iterator<Field> fields = result.iterator();
        Field field;
        while (fields.hasNext()) {
            field = fields.next();
            field.setAccessible(true);
            if (!field.isAnnotationPresent(annotationClass))
                fields.remove();
        }

        return result;
    }

    /**
     * Column order 1 puts the id first in getColumns and toString; it is also the JSON key "id".
     */
    @Id
    @Column(description = "ID", name = "id", nullable = false, order = 1)
    @FieldName(name = "id")
    private Long id;

    /**
     * Carries no FieldName, so JSON import and export skip it.
     */
    @Column(description = "Enabled", name = "enabled", order = 2, synced_table_only = true)
    private Boolean enabled;

    /**
     * Returns null when there is no Entity annotation. An empty table name is derived from the
     * class name instead: ChargeRefuel becomes "_Charge_Refuel" and then "_charge_refuel".
     */
    public String getTable() {
        String table = null;
        if (this.getClass().isAnnotationPresent(Entity.class)) {
            Entity entity = this.getClass().getAnnotation(Entity.class);
            if (!entity.table().isEmpty()) {
                table = entity.table();
            } else {
                table = this.getClass().getSimpleName().replaceAll("([A-Z])", "_$1").toLowerCase();
                Logger.logError(TAG, "Table name not specified");
            }
        } else
            Logger.logError(TAG, "Entity annotation not found");

        return table;
    }

    public ArrayList<Field> getColumns() {
        ArrayList<Field> columns = this.getFieldsWithAnnotation(Column.class);
        // Sorts ascending by Column order: here id (1) and enabled (2) come before subclass
        // columns, which start at 10. The sort is stable, so equal orders keep the hierarchy
        // order.
        Collections.sort(columns, (field, t1) -> {
            field.setAccessible(true);
            t1.setAccessible(true);
            Column field_column = field.getAnnotation(Column.class);
            Column t1_column = t1.getAnnotation(Column.class);
            return field_column.order() - t1_column.order();
        });

        return columns;
    }

    /**
     * Null when the class has no Sync annotation; a Sync with an empty path returns the empty
     * string.
     */
    public String getRestUrl() {
        String rest_url = null;
        if (this.getClass().isAnnotationPresent(Sync.class)) {
            Sync sync = this.getClass().getAnnotation(Sync.class);
            rest_url = sync.restUrl();
        }

        return rest_url;
    }

    private static String getGetterMethodName(Field field) {
        if (field == null)
            return null;

        String method_name;
        // Only boxed Boolean fields take the "is" prefix, as in isShown; every other type,
        // including a primitive boolean, takes "get".
        if (field.getType().equals(Boolean.class))
            method_name = "is" + StringUtils.capitalize(field.getName());
        else
            method_name = "get" + StringUtils.capitalize(field.getName());
        return method_name;
    }

    private static String getSetterMethodName(Field field) {
        if (field == null)
            return null;

        return "set" + StringUtils.capitalize(field.getName());
    }

    /**
     * Looks up a public no-argument method by the derived name; any reflection failure is printed
     * and null is returned.
     */
    public Object invokeFieldGetter(Field field) {
        Object value = null;

        String method_name = getGetterMethodName(field);
        try {
            Method method = this.getClass().getMethod(method_name);
            value = method.invoke(this);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }

        return value;
    }

    private void invokeFieldSetter(Field field, Object value) {
        String method_name = getSetterMethodName(field);
        try {
            // The setter must be public and declare exactly the field's type as its parameter, or
            // the field is skipped.
            Method method = this.getClass().getMethod(method_name, field.getType());
            // JSON values come as text or numbers: they are turned into the field's type (Long.valueOf, ...).
            method.invoke(this, value == null || field.getType().isInstance(value) ? value : field.getType() == String.class
                    ? value.toString() : field.getType().getMethod("valueOf", String.class).invoke(null, value.toString()));
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    /**
     * Has no annotations, so it is not part of the columns or the JSON.
     */
    private String origin_table;

    public String getOriginTable() {
        return origin_table;
    }

    public void setOriginTable(String origin_table) {
        this.origin_table = origin_table;
    }

    public Boolean isEnabled() {
        // A null flag, as left by the no-argument constructor, reads as enabled.
        return enabled == null ? true : enabled;
    }

    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }
}
