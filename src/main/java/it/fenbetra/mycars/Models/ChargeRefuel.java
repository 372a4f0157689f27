/*
 * Holds the details of a refuel charge: a tank number, liters, price and a gas station id, stored
 * in charges_refuels. The tank defaults to 1, and a refuel record never counts as nullable.
 */
package it.fenbetra.mycars.Models;

import it.fenbetra.mycars.Annotations.FieldName;

@Entity(table = "charges_refuels")
@Sync(restUrl = "")
public class ChargeRefuel extends BaseModel {
    @Column(description = "Tank", name = "tank", nullable = false, order = 10)
    @FieldName(name = "tank")
    private Integer tank = 1;

    @Column(description = "Liters", name = "liters", order = 11)
    @FieldName(name = "liters")
    private Float liters;

    @Column(description = "Price", name = "price", order = 12)
    @FieldName(name = "price")
    private Float price;

    /**
     * JSON numbers for this Long field, and for the Float fields above, are converted by the base
     * class through valueOf on their text form.
     */
    @Column(description = "Gas station ID", name = "place_id", order = 13)
    @FieldName(name = "place_id")
    private Long placeId;

    public ChargeRefuel(Long id, Integer tank, Float liters, Float price, Long placeId) {
        super(id);
        this.setTank(tank);
        this.setLiters(liters);
        this.setPrice(price);
        this.setPlaceId(placeId);
    }

    public ChargeRefuel() {
        // Fills the defaults through the full constructor: id null, tank 1 and the rest null.
        this(null, 1, null, null, null);
    }

    @Override
    public boolean isValid() {
        // Only the tank is required; a JSON null for "tank" clears it and makes the record
        // invalid.
        return tank != null;
    }

    @Override
    public boolean isNullable() {
        // Always false.
        return false;
    }

    public Integer getTank() {
        return tank;
    }

    public void setTank(Integer tank) {
        // Stores null as given; there is no empty-value normalization here.
        this.tank = tank;
    }

    public Float getLiters() {
        return liters;
    }

    public void setLiters(Float liters) {
        this.liters = liters;
    }

    public Float getPrice() {
        return price;
    }

    public void setPrice(Float price) {
        this.price = price;
    }

    public Long getPlaceId() {
        return placeId;
    }

    public void setPlaceId(Long place_id) {
        this.placeId = place_id;
    }
}
