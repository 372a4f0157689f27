/*
 * Models a vehicle expense: the fields every charge shares live here, while type-specific data
 * lives in a child model chosen by the type code. parseJSON first fills the shared fields, then
 * builds the matching Charge* child, lets it read the same JSON object and gives it the details
 * id. Setters store empty strings and a zero distance as null, and this also applies to values
 * read from JSON.
 */
package it.fenbetra.mycars.Models;

import it.fenbetra.mycars.Annotations.FieldName;

import org.json.JSONObject;

@Entity(table = "charges")
@Sync(restUrl = "/charges")
public class Charge extends ParentModel {
    @Column(description = "Vehicle ID", name = "vehicle_id", nullable = false, order = 10)
    @FieldName(name = "vehicle_id")
    private Long vehicleId;

    @Column(description = "Image", name = "image", order = 11)
    @FieldName(name = "image")
    private String image;

    @Column(description = "Date", name = "date", nullable = false, order = 12)
    @FieldName(name = "date")
    private Long date;

    @Column(description = "Cost", name = "cost", nullable = false, order = 13)
    @FieldName(name = "cost")
    private Float cost;

    @Column(description = "Distance", name = "distance", order = 14)
    @FieldName(name = "distance")
    private Float distance;

    @Column(description = "Partial", name = "partial", nullable = false, order = 15)
    @FieldName(name = "partial")
    private Boolean partial;

    @Column(description = "Notes", name = "notes", order = 16)
    @FieldName(name = "notes")
    private String notes;

    /**
     * Type codes 1 to 12; parseJSON maps each one to its own child class.
     */
    public @interface ChargeType {
        int REFUEL = 1;
        int MAINTENANCE = 2;
        int REPAIR = 3;
        int PARKING = 4;
        int TOLL = 5;
        int CONTRAVENTION = 6;
        int WASH = 7;
        int TYRES = 8;
        int INSURANCE = 9;
        int INSPECTION = 10;
        int VED = 11;
        int OTHER = 12;
    }

    /**
     * A new charge starts as partial.
     */
    public Charge() {
        this.partial = true;
    }

    public Charge(Long id, @ChargeType Integer type, Long detailsId, Long vehicleId, String image, Long date,
                  Float cost, Float distance, Boolean partial, String notes) {
        super(id, type, detailsId);
        this.setVehicleId(vehicleId);
        this.setImage(image);
        this.setDate(date);
        this.setCost(cost);
        this.setDistance(distance);
        this.setPartial(partial);
        this.setNotes(notes);
    }

    @Override
    public boolean isValid() {
        // Adds the vehicle, date and cost requirements to the parent's check; image, distance,
        // partial and notes may be missing.
        return super.isValid() && vehicleId != null && date != null && cost != null;
    }

    @Override
    public boolean isNullable() {
        // Always false.
        return false;
    }

    @Override
    public void parseJSON(JSONObject json) {
        super.parseJSON(json);
        // No child is built unless both the details id and the type came through.
        if (getDetailsId() != null && getType() != null) {
            switch (getType()) {
                case ChargeType.REFUEL: this.setChild(new ChargeRefuel()); break;
                case ChargeType.MAINTENANCE: this.setChild(new ChargeMaintenance()); break;
                case ChargeType.REPAIR: this.setChild(new ChargeRepair()); break;
                case ChargeType.PARKING: this.setChild(new ChargeParking()); break;
                case ChargeType.TOLL: this.setChild(new ChargeToll()); break;
                case ChargeType.CONTRAVENTION: this.setChild(new ChargeContravention()); break;
                case ChargeType.WASH: this.setChild(new ChargeWash()); break;
                case ChargeType.TYRES: this.setChild(new ChargeTyres()); break;
                case ChargeType.INSURANCE: this.setChild(new ChargeInsurance()); break;
                case ChargeType.INSPECTION: this.setChild(new ChargeInspection()); break;
                case ChargeType.VED: this.setChild(new ChargeVed()); break;
                case ChargeType.OTHER: this.setChild(new ChargeOther()); break;
            }

            // The child reads the same flat JSON object, so its keys share one namespace with the
            // charge's keys. Its id is then replaced, because parsing alone would give it the
            // charge's own "id".
            this.getChild().parseJSON(json);
            this.getChild().setId(getDetailsId());
        }
    }

    public Long getVehicleId() {
        return vehicleId;
    }

    public void setVehicleId(Long vehicle_id) {
        this.vehicleId = vehicle_id;
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        // An empty string is stored as null, so an empty image and a missing image look the same.
        this.image = image == null || image.isEmpty() ? null : image;
    }

    public Long getDate() {
        return date;
    }

    public void setDate(Long date) {
        this.date = date;
    }

    public Float getCost() {
        return cost;
    }

    public void setCost(Float cost) {
        this.cost = cost;
    }

    public Float getDistance() {
        return distance;
    }

    public void setDistance(Float distance) {
        // A distance of exactly 0 is stored as null, the same as no distance; any other value,
        // including a negative one, is kept.
        this.distance = distance != null && distance == 0.0f ? null : distance;
    }

    public Boolean isPartial() {
        return partial;
    }

    public void setPartial(Boolean partial) {
        this.partial = partial;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        // Empty notes are stored as null.
        this.notes = notes == null || notes.isEmpty() ? null : notes;
    }
}
