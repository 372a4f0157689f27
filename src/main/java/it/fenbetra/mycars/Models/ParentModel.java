/*
 * Base for records that keep shared fields in their own table and type-specific fields in a child
 * detail model. The type code and details ID identify the child, which subclasses create in
 * parseJSON; toJSON then flattens the child's fields into the parent's JSON, so both travel as one
 * object.
 */
package it.fenbetra.mycars.Models;

import it.fenbetra.mycars.Annotations.FieldName;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ParentModel extends BaseModel {

    /**
     * Type
     */
    @FieldName(name = "type")
    @Column(name = "type", description = "Type", order = 3)
    private Integer type;

    /**
     * ID of the details record
     */
    @FieldName(name = "details_id")
    @Column(name = "details_id", description = "Details ID", order = 4)
    private Long detailsId;

    /**
     * Carries no annotations, unlike type and detailsId; it is set by subclasses or callers and
     * reaches JSON only through toJSON.
     */
    private BaseModel child;


    /* CONSTRUCTORS */

    public ParentModel() {
        super();
    }

    public ParentModel(Long id, Integer type, Long detailsId) {
        super(id);
        this.type = type;
        this.detailsId = detailsId;
    }


    /* PUBLIC */

    /**
     * Is Valid
     * @return {Boolean}
     */
    @Override
    public boolean isValid() {
        // A missing child is accepted; a child that is present must pass its own check.
        return (
            getType() != null &&
            (child == null || child.isValid())
        );
    }

    /**
     * Is Nullable
     * @return {Boolean}
     */
    @Override
    public boolean isNullable() {
        // Only a record with no type, no details ID and no child counts as empty.
        return (
            getType() == null &&
            getDetailsId() == null &&
            getChild() == null
        );
    }

    @Override
    public JSONObject toJSON() {
        JSONObject object = super.toJSON();

        if (child != null) {
            JSONObject childObject = child.toJSON();

            // Merge the child's fields, without its ID, into this object
            if (childObject.has("id")) {
                // Otherwise the child's ID would replace the parent's own ID in the merged object.
                childObject.remove("id");
            }

            Iterator<?> keys = childObject.keys();
            while (keys.hasNext()) {
                String key = keys.next().toString();
                try {
                    // A key present in both objects takes the child's value; a failed put is
                    // logged and that key is skipped.
                    object.put(key, childObject.get(key));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return object;
    }

    /**
     * Get Type
     * @return {Integer}
     */
    public Integer getType() {
        return type;
    }

    /**
     * Set Type
     * @param type {Integer}
     */
    public void setType(Integer type) {
        this.type = type;
    }

    /**
     * Get Details ID
     * @return {Long}
     */
    public Long getDetailsId() {
        return detailsId;
    }

    /**
     * Set Details ID
     * @param detailsId {Long}
     */
    public void setDetailsId(Long detailsId) {
        this.detailsId = detailsId;
    }

    public BaseModel getChild() {
        return child;
    }

    public void setChild(BaseModel child) {
        this.child = child;
    }
}
