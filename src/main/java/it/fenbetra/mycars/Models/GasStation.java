package it.fenbetra.mycars.Models;

import it.fenbetra.mycars.Annotations.FieldName;

/**
 * Gas Station Class
 *
 */
@Entity(table = "gas_stations")
@Sync(restUrl = "/gas_stations")
public class GasStation extends BaseModel {

    /**
     * Name
     */
    @FieldName(name = "name")
    @Column(name = "name", description = "Name", order = 10, nullable = false)
    private String name;

    /**
     * Latitude
     */
    @FieldName(name = "latitude")
    @Column(name = "latitude", description = "Latitude", order = 11)
    private Double latitude;

    /**
     * Longitude
     */
    @FieldName(name = "longitude")
    @Column(name = "longitude", description = "Longitude", order = 12)
    private Double longitude;

    /**
     * Accuracy
     */
    @FieldName(name = "accuracy")
    @Column(name = "accuracy", description = "Accuracy", order = 13)
    private Float accuracy;


    /* CONSTRUCTORS */

    public GasStation() {
        super();
    }

    /**
     * Goes through the setters, so the name is trimmed and blank names become null.
     */
    public GasStation(Long id, String name, Double latitude, Double longitude, Float accuracy) {
        super(id);
        setName(name);
        setLatitude(latitude);
        setLongitude(longitude);
        setAccuracy(accuracy);
    }


    /* PUBLIC */

    /**
     * Is Valid
     * @return {Boolean}
     */
    @Override
    public boolean isValid() {
        // A name is required. The setter stores blank names as null, so they fail here.
        return getName() != null;
    }

    /**
     * Is Nullable
     * @return {Boolean}
     */
    @Override
    public boolean isNullable() {
        // Empty exactly when there is no name. Coordinates or accuracy alone do not count.
        return (getName() == null || getName().isEmpty());
    }

    /**
     * Get Name
     * @return {String}
     */
    public String getName() {
        return name;
    }

    /**
     * Set Name
     * NB Is trimmed
     * @param name {String}
     */
    public void setName(String name) {
        // The trimmed value is both checked and stored. "  Main St  " becomes "Main St", and "   "
        // becomes null.
        this.name = (name == null || name.trim().isEmpty() ? null : name.trim());
    }

    /**
     * Get Latitude
     * @return {Double}
     */
    public Double getLatitude() {
        return latitude;
    }

    /**
     * Set Latitude
     * @param latitude {Double}
     */
    public void setLatitude(Double latitude) {
        // No range check is made, so the value is stored as given.
        this.latitude = latitude;
    }

    /**
     * Get Longitude
     * @return {Double}
     */
    public Double getLongitude() {
        return longitude;
    }

    /**
     * Set Longitude
     * @param longitude {Double}
     */
    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    /**
     * Get Accuracy
     * @return {Float}
     */
    public Float getAccuracy() {
        return accuracy;
    }

    /**
     * Set Accuracy
     * @param accuracy {Float}
     */
    public void setAccuracy(Float accuracy) {
        this.accuracy = accuracy;
    }
}
