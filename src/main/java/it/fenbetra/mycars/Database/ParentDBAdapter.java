/*
 * Base adapter for parent rows that point, through their type and details_id, to a detail row kept
 * in another table by another adapter. Subclasses fill associations with the adapter class for
 * each type, and getChildAdapter resolves it by reflection, caching the last one used. Reads
 * attach the child after loading the parent. Creates, updates, deletes and enable changes handle
 * the child first and the parent row second, keeping details_id pointing at the child's id.
 */
package it.fenbetra.mycars.Database;

import android.content.Context;
import android.util.Pair;
import android.util.SparseArray;

import it.fenbetra.mycars.Models.BaseModel;
import it.fenbetra.mycars.Models.ParentModel;
import it.fenbetra.mycars.Utils.ArrayUtils;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

public abstract class ParentDBAdapter<M extends ParentModel> extends BaseDBAdapter<M> implements DBAdapter<M> {

    public static final String KEY_DETAILS_ID = "details_id";

    /**
     * Cache of one adapter and the type it was resolved for; switching between types re-resolves
     * it on every switch.
     */
    private Pair<BaseDBAdapter<BaseModel>, Integer> childDBAdapter;

    /**
     * Maps a type value to the adapter class whose static getInstance(Context) serves that type's
     * child rows.
     */
    protected SparseArray<Class<?>> associations = new SparseArray<>();

    private final String packageName = getClass().getPackage().getName();

    ParentDBAdapter(Context context, Class<M> clazz, String tableName, String[] columns) {
        this(context, clazz, tableName, columns, false, null);
    }

    /**
     * Supplying a REST url turns the rest flag on; the shorter constructor turns it off with no
     * url.
     */
    ParentDBAdapter(Context context, Class<M> clazz, String tableName, String[] columns, String rest_url) {
        this(context, clazz, tableName, columns, true, rest_url);
    }

    ParentDBAdapter(Context context, Class<M> clazz, String tableName, String[] columns, boolean rest, String rest_url) {
        super(context, clazz, tableName, columns, rest, rest_url);
        // details_id is appended to the subclass's columns, so the link to the child is read and
        // written along with the parent.
        this.columns = ArrayUtils.concat(this.columns, new String[]{KEY_DETAILS_ID});
    }

    /**
     * Calls the class's static getInstance(Context); the receiver passed to invoke is ignored for
     * a static method. Any reflection failure is printed and yields null.
     */
    private BaseDBAdapter<BaseModel> getAdapter(Class<?> clazz) {
        Method m;
        try {
            m = clazz.getMethod("getInstance", Context.class);
            return (BaseDBAdapter<BaseModel>) m.invoke(this, getContext());
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return null;
    }

    private synchronized BaseDBAdapter<BaseModel> getChildAdapter(Integer type) {
        if (childDBAdapter == null || childDBAdapter.first == null || !type.equals(childDBAdapter.second))
            childDBAdapter = new Pair<>(getAdapter(associations.get(type)), type);
        return childDBAdapter.first;
    }

    @Override
    public synchronized List<M> query(String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        List<M> toReturn = super.query(selection, selectionArgs, groupBy, having, orderBy, limit);
        // Each row is reloaded through get so it carries its child, which costs a parent and a
        // child lookup per row.
        for (int index = 0; index < toReturn.size(); index++) {
            toReturn.set(index, get(toReturn.get(index).getId()));
        }
        return toReturn;
    }

    @Override
    public synchronized M get(Long id) {
        M parentObj = super.get(id);
        if (parentObj == null)
            return null;

        // getChild yields null when details_id is null, so a parent with no linked row gets a null
        // child.
        parentObj.setChild(getChild(parentObj.getType(), parentObj.getDetailsId()));
        return parentObj;
    }

    @Override
    public synchronized List<M> getAll() {
        return getAll(null);
    }

    @Override
    public synchronized List<M> getAll(String selection) {
        List<M> toReturn = super.getAll(selection);
        for (M parentObj : toReturn) {
            if (parentObj != null)
                parentObj.setChild(getChild(parentObj.getType(), parentObj.getDetailsId()));
        }
        return toReturn;
    }

    private synchronized BaseModel getChild(Integer type, Long rowId) {
        return (rowId == null) ? null : getChildAdapter(type).get(rowId);
    }

    @Override
    public synchronized Long create(M object) {
        return create(object, false);
    }

    @Override
    public synchronized Long create(M object, boolean skipValidation) {
        // The child is written first because its id must be stored as details_id before the parent
        // row is created. With no child, or a nullable one, details_id becomes null.
        Long id = createChild(object, skipValidation);

        getChildAdapter(object.getType());

        object.setDetailsId(id);

        return super.create(object, skipValidation);
    }

    private synchronized Long createChild(M object, boolean skipValidation) {
        if (object.getChild() == null)
            return null;
        if (object.getChild().isNullable())
            return null;

        BaseDBAdapter<BaseModel> adapter = getChildAdapter(object.getType());
        // When validation is skipped, the child is given the parent's current details_id as its id
        // before it is created.
        if (skipValidation)
            object.getChild().setId(object.getDetailsId());
        return adapter.create(object.getChild(), skipValidation);
    }

    @Override
    public synchronized Long update(Long id, M object) {
        return update(id, object, false);
    }

    @Override
    public synchronized Long update(Long id, M object, boolean skipValidation) {

        getChildAdapter(object.getType());
        M oldObj = get(id);
        // A missing or disabled parent is not updated, and null is returned.
        if (oldObj == null || !oldObj.isEnabled()) {
            return null;
        } else {
            // Three cases. With no stored child, one is created. With the same type, the stored
            // child row is updated. With a different type, a child is created in the new type's
            // table and the old one is deleted.
            if (oldObj.getDetailsId() == null)
                object.setDetailsId(createChild(object, skipValidation));
            else if (oldObj.getType().equals(object.getType())) {
                // The stored child is the one updated, whatever details id the new object carries.
                object.setDetailsId(oldObj.getDetailsId());
                // details_id becomes whatever updateChild returns, which is null when the new
                // object has no child or a nullable one.
                object.setDetailsId(updateChild(object, skipValidation));
            } else {
                // Old and new child have different types: delete one, create
                // another
                Long newId = createChild(object, skipValidation);
                deleteChild(oldObj, skipValidation);
                object.setDetailsId(newId);
            }
            return super.update(id, object, skipValidation);
        }

    }

    private synchronized Long updateChild(M object, boolean skipValidation) {
        if (object.getChild() != null && !object.getChild().isNullable()) {
            BaseDBAdapter<BaseModel> adapter = getChildAdapter(object.getType());
            BaseModel child = object.getChild();
            // The child takes the parent's details_id as its own id, so the update reaches the
            // linked row.
            child.setId(object.getDetailsId());
            return adapter.update(child.getId(), child, skipValidation);
        }
        return null;
    }

    @Override
    public synchronized boolean delete(Long rowId) {
        return delete(rowId, false);
    }

    @Override
    public synchronized boolean delete(Long rowId, boolean skipValidation) {
        // The child is deleted first, using the stored row's type and details_id; super.delete
        // runs whatever deleteChild returns.
        M object = get(rowId);
        if (object == null)
            return false;
        deleteChild(object, skipValidation);
        return super.delete(rowId, skipValidation);
    }

    private synchronized boolean deleteChild(M object, boolean skipValidation) {
        // Returns false when there is no details_id or no adapter for the type.
        Long id = object.getDetailsId();
        Integer type = object.getType();
        if (id != null) {
            BaseDBAdapter<BaseModel> adapter = getChildAdapter(type);
            if (adapter != null)
                return adapter.delete(id, skipValidation);
        }
        return false;
    }

    @Override
    public synchronized boolean enable(Long rowId, boolean flag) {
        // Enabling or disabling reaches the child row too, so the child follows the parent's
        // state, which update above checks before changing anything.
        M object = get(rowId);
        if (object == null)
            return false;
        enableChild(object, flag);
        return super.enable(rowId, flag);
    }

    private synchronized boolean enableChild(M object, boolean flag) {
        Long id = object.getDetailsId();
        Integer type = object.getType();
        if (id != null) {
            BaseDBAdapter<BaseModel> adapter = getChildAdapter(type);
            if (adapter != null)
                return adapter.enable(id, flag);
        }
        return false;
    }
}
