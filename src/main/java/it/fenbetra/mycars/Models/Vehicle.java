/*
 * Represents a vehicle as a model bound to the vehicles table and the /vehicles sync path.
 * Annotations give each field its column name, label, display order and whether it may be null.
 * Values enter through setters, which the full constructor also uses, so every text field stores
 * an empty string as null. isValid then checks the five columns marked non-nullable, so empty text
 * for manufacturer or model also fails. Vehicle type and fuel type are stored as plain integers
 * whose codes are listed in the nested VehicleType and FuelType annotation types.
 */
package it.fenbetra.mycars.Models;

import it.fenbetra.mycars.Annotations.FieldName;

import org.json.JSONObject;

@Entity(table = "vehicles")
@Sync(restUrl = "/vehicles")
public class Vehicle extends BaseModel {

    @Column(name = "image", description = "Image", order = 10)
    @FieldName(name = "image")
    private String image;

    /**
     * Required: marked non-nullable and checked by isValid, and because the setter turns empty
     * text into null, a blank manufacturer makes the vehicle invalid.
     */
    @Column(name = "manufacturer", description = "Manufacturer", order = 11, nullable = false)
    @FieldName(name = "manufacturer")
    private String manufacturer;

    @Column(name = "model", description = "Model", order = 12, nullable = false)
    @FieldName(name = "model")
    private String model;

    /**
     * Expected to hold a Vehicle.VehicleType code, but setVehicleType stores any Integer,
     * including null, without checking it against that list.
     */
    @Column(name = "vehicle_type", description = "Vehicle type", order = 13, nullable = false)
    @FieldName(name = "vehicle_type")
    private Integer vehicleType;

    /**
     * Holds a Vehicle.FuelType code, stored unchecked in the same way as vehicleType.
     */
    @Column(name = "fuel_type", description = "Fuel type", order = 14, nullable = false)
    @FieldName(name = "fuel_type")
    private Integer fuelType;

    @Column(name = "numberplate", description = "Numberplate", order = 15)
    @FieldName(name = "numberplate")
    private String numberplate;

    /**
     * The field is named matriculation but maps to the name year; NotificationActionsIntentService
     * only rolls an inspection deadline forward when this value is non-null.
     */
    @Column(name = "year", description = "Matriculation", order = 16)
    @FieldName(name = "year")
    private Long matriculation;

    @Column(name = "displacement", description = "Displacement", order = 17)
    @FieldName(name = "displacement")
    private Integer displacement;

    @Column(name = "power", description = "Power", order = 18)
    @FieldName(name = "power")
    private Integer power;

    @Column(name = "weight", description = "Weight", order = 19)
    @FieldName(name = "weight")
    private Integer weight;

    @Column(name = "seats", description = "Seats", order = 20)
    @FieldName(name = "seats")
    private Integer seats;

    /**
     * Each of the two tanks has its own capacity, declared efficiency and real efficiency, all
     * optional Floats that are set independently of one another.
     */
    @Column(name = "tank1", description = "Tank 1 capacity", order = 21)
    @FieldName(name = "tank1")
    private Float tank1;

    @Column(name = "declared_efficiency_1", description = "Declared efficiency 1", order = 22)
    @FieldName(name = "declared_efficiency_1")
    private Float declaredEfficiency1;

    @Column(name = "real_efficiency_1", description = "Real efficiency 1", order = 23)
    @FieldName(name = "real_efficiency_1")
    private Float realEfficiency1;

    @Column(name = "tank2", description = "Tank 2 capacity", order = 24)
    @FieldName(name = "tank2")
    private Float tank2;

    @Column(name = "declared_efficiency_2", description = "Declared efficiency 2", order = 25)
    @FieldName(name = "declared_efficiency_2")
    private Float declaredEfficiency2;

    @Column(name = "real_efficiency_2", description = "Real efficiency 2", order = 26)
    @FieldName(name = "real_efficiency_2")
    private Float realEfficiency2;

    /**
     * Required starting distance: isValid rejects null here, but no range is enforced.
     */
    @Column(name = "km_initial", description = "Initial distance", order = 27, nullable = false)
    @FieldName(name = "km_initial")
    private Float kmInitial;

    @Column(name = "notes", description = "Notes", order = 28)
    @FieldName(name = "notes")
    private String notes;

    /**
     * Leaves every field null, so isValid returns false until the five required fields are set.
     */
    @SuppressWarnings("unused")
    public Vehicle() {
        super();
    }

    /**
     * The parameter order differs from the field order: kmInitial comes after declaredEfficiency2
     * and before realEfficiency1 and realEfficiency2, so positional callers must follow this
     * signature. Every value goes through its setter, so empty strings are stored as null.
     */
    public Vehicle(Long id, String image, String manufacturer, String model, Integer vehicleType, Integer fuelType, String numberplate, Long matriculation, Integer displacement, Integer power, Integer weight, Integer seats, Float tank1, Float declaredEfficiency1, Float tank2, Float declaredEfficiency2, Float kmInitial, Float realEfficiency1, Float realEfficiency2, String notes) {
        super(id);
        this.setImage(image);
        this.setManufacturer(manufacturer);
        this.setModel(model);
        this.setVehicleType(vehicleType);
        this.setFuelType(fuelType);
        this.setNumberplate(numberplate);
        this.setMatriculation(matriculation);
        this.setDisplacement(displacement);
        this.setPower(power);
        this.setWeight(weight);
        this.setSeats(seats);
        this.setTank1(tank1);
        this.setDeclaredEfficiency1(declaredEfficiency1);
        this.setRealEfficiency1(realEfficiency1);
        this.setTank2(tank2);
        this.setDeclaredEfficiency2(declaredEfficiency2);
        this.setRealEfficiency2(realEfficiency2);
        this.setNotes(notes);
        this.setKmInitial(kmInitial);
    }

    /**
     * Define di avere tutti i dati obbligatori al fine di poter essere creato/salvato in memoria.
     *
     * @return TRUE in caso di successo; FALSE in caso di errore
     */
    @Override
    public boolean isValid() {
        // True only when manufacturer, model, vehicleType, fuelType and kmInitial are all
        // non-null. For example, a vehicle built with manufacturer "" and every other required
        // value set returns false, because setManufacturer stored null.
        return (manufacturer != null && model != null && vehicleType != null && fuelType != null && kmInitial != null);
    }

    @Override
    public boolean isNullable() {
        // Returns a fixed false for every vehicle.
        return false;
    }

    /**
     * Invocato al fine di analizzare e impostare i dati, relativi al modello, estratti da un oggetto in formato JSON.
     *
     * @param JSON nodo JSON.
     */
    @Override
    public void parseJSON(JSONObject JSON) {
        // Adds nothing to the inherited parsing, so JSON handling for vehicles is whatever the
        // superclass does.
        super.parseJSON(JSON);
    }

    public String getImage() {
        return image;
    }

    public void setImage(String image) {
        // Normalizes empty text to null. The manufacturer, model, numberplate and notes setters
        // repeat this rule, while the numeric setters store their argument unchanged.
        this.image = (image == null || image.isEmpty() ? null : image);
    }

    public String getManufacturer() {
        return manufacturer;
    }

    public void setManufacturer(String manufacturer) {
        this.manufacturer = (manufacturer == null || manufacturer.isEmpty() ? null : manufacturer);
    }

    public String getModel() {
        return model;
    }

    public void setModel(String model) {
        this.model = (model == null || model.isEmpty() ? null : model);
    }

    public Integer getVehicleType() {
        return vehicleType;
    }

    public void setVehicleType(Integer vehicleType) {
        this.vehicleType = vehicleType;
    }

    public Integer getFuelType() {
        return fuelType;
    }

    public void setFuelType(Integer fuelType) {
        this.fuelType = fuelType;
    }

    public String getNumberplate() {
        return numberplate;
    }

    public void setNumberplate(String numberplate) {
        this.numberplate = (numberplate == null || numberplate.isEmpty() ? null : numberplate);
    }

    public Long getMatriculation() {
        return matriculation;
    }

    public void setMatriculation(Long matriculation) {
        this.matriculation = matriculation;
    }

    public Integer getDisplacement() {
        return displacement;
    }

    public void setDisplacement(Integer displacement) {
        this.displacement = displacement;
    }

    public Integer getPower() {
        return power;
    }

    public void setPower(Integer power) {
        this.power = power;
    }

    public Integer getWeight() {
        return weight;
    }

    public void setWeight(Integer weight) {
        this.weight = weight;
    }

    public Integer getSeats() {
        return seats;
    }

    public void setSeats(Integer seats) {
        this.seats = seats;
    }

    public Float getTank1() {
        return tank1;
    }

    public void setTank1(Float tank1) {
        this.tank1 = tank1;
    }

    public Float getDeclaredEfficiency1() {
        return declaredEfficiency1;
    }

    public void setDeclaredEfficiency1(Float declaredEfficiency1) {
        this.declaredEfficiency1 = declaredEfficiency1;
    }

    public Float getTank2() {
        return tank2;
    }

    public void setTank2(Float tank2) {
        this.tank2 = tank2;
    }

    public Float getDeclaredEfficiency2() {
        return declaredEfficiency2;
    }

    public void setDeclaredEfficiency2(Float declaredEfficiency2) {
        this.declaredEfficiency2 = declaredEfficiency2;
    }

    public Float getKmInitial() {
        return kmInitial;
    }

    public void setKmInitial(Float kmInitial) {
        this.kmInitial = kmInitial;
    }

    public Float getRealEfficiency1() {
        return realEfficiency1;
    }

    public void setRealEfficiency1(Float realEfficiency1) {
        this.realEfficiency1 = realEfficiency1;
    }

    public Float getRealEfficiency2() {
        return realEfficiency2;
    }

    public void setRealEfficiency2(Float realEfficiency2) {
        this.realEfficiency2 = realEfficiency2;
    }

    public String getNotes() {
        return notes;
    }

    public void setNotes(String notes) {
        this.notes = (notes == null || notes.isEmpty() ? null : notes);
    }

    /**
     * Integer codes for vehicleType. The numbers are not in list order (OTHER is 5, TRUCK is 6),
     * so existing codes must keep their values and a new kind needs an unused number. The enum of
     * the same name in this package puts OTHER last, and its ordinals do not match these codes.
     */
    public @interface VehicleType
    {
        int CAR = 1;
        int MOTORCYCLE = 2;
        int SCOOTER = 3;
        int BOAT = 4;
        int TRUCK = 6;
        int CAMPER = 7;
        int ROULOTTE = 8;
        int VAN = 9;
        int OTHER = 5;
    }

    /**
     * Integer codes for fuelType: GASOLINE_METHANE is 7 though it is listed third, so the codes
     * are identifiers rather than positions.
     */
    public @interface FuelType
    {
        int GASOLINE = 1;
        int GASOLINE_GPL = 2;
        int GASOLINE_METHANE = 7;
        int GASOLINE_ELECTRIC = 3;
        int DIESEL = 4;
        int ELECTRIC = 5;
        int OTHER = 6;
    }
}
