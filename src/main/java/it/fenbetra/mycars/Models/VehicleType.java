/*
 * Lists vehicle kinds, each printing a lowercase name through toString; the ordinals start at zero
 * and do not match the integer codes in Vehicle.VehicleType.
 */
package it.fenbetra.mycars.Models;

@SuppressWarnings("unused")
public enum VehicleType {
    CAR("car"),
    MOTORCYCLE("motorcycle"),
    SCOOTER("scooter"),
    BOAT("boat"),
    TRUCK("truck"),
    CAMPER("camper"),
    ROULOTTE("roulotte"),
    VAN("van"),
    OTHER("other");

    private final String name;

    VehicleType(String name) {
        this.name = name;
    }

    @Override
    public final String toString() {
        return name;
    }
}
