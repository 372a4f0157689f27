/*
 * Shows a form for adding a new vehicle or editing a saved one, then saves it through the vehicle
 * database adapter. onCreate builds the fields and spinners; when a "vehicleId" extra is present
 * it loads that vehicle and fills the form. The Save menu item reads every field back into the
 * shared vehicle object. It checks the required fields and checks the initial distance against
 * recorded charges, then creates or updates the vehicle. The image is picked through a chooser
 * started with request code 7, and the result arrives in onActivityResult. Loading a saved image
 * first needs storage permission, requested with code 3 and handled in onRequestPermissionsResult.
 */
package it.fenbetra.mycars.Activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;

import fr.ganfra.materialspinner.MaterialSpinner;

import it.fenbetra.mycars.Database.DBAdapterCharge;
import it.fenbetra.mycars.Database.DBAdapterVehicle;
import it.fenbetra.mycars.Exceptions.OperationNotAllowedException;
import it.fenbetra.mycars.Layout.SpinnerItem;
import it.fenbetra.mycars.Models.Charge;
import it.fenbetra.mycars.Models.Vehicle;
import it.fenbetra.mycars.R;
import it.fenbetra.mycars.tasks.ImageLoadTask;
import it.fenbetra.mycars.Utils.DateMaskWatcher;
import it.fenbetra.mycars.Utils.DateUtils;
import it.fenbetra.mycars.Utils.FullScreenImage;
import it.fenbetra.mycars.Utils.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/*
 * Activity used to add/edit a vehicle.
 *
 * Before saving, the initial distance is checked against the charges that have been
 * possibly entered/imported previously.
 * For more details, see: {@link AddEditVehicle#onOptionsItemSelected(MenuItem)}
 */
public final class AddEditVehicle extends AppCompatActivity implements DatePickerDialog.OnDateSetListener {
    /**
     * Log tag used when logging the vehicle that was loaded and the vehicle that was saved.
     */
    private String tag = getClass().getSimpleName();

    private ImageView imageView;

    private AutoCompleteTextView manufacturerInput;
    private EditText modelInput;
    private MaterialSpinner vehicleTypeSpinner;
    private EditText initialDistanceInput;
    private EditText numberPlateInput;
    private EditText matriculationInput;
    private EditText displacementInput;
    private EditText powerInput;
    private EditText weightInput;
    private EditText seatsInput;
    private EditText tank1Input;
    private EditText consumption1Input;
    private EditText tank2Input;
    private EditText consumption2Input;
    private MaterialSpinner fuelTypeSpinner;
    private EditText notesInput;

    /**
     * Null means add mode and a value means edit mode. It decides the screen title, whether a
     * record is loaded, and whether save calls create or update.
     */
    private Long vehicleId;

    /**
     * In edit mode this holds the loaded record, which save overwrites field by field. In add mode
     * it stays null until save creates a new Vehicle.
     */
    private Vehicle vehicle;
    /**
     * Path or URI string of the vehicle image. It is set from the loaded record or from a picker
     * result, and cleared when the image is deleted. While it is null, tapping the image does
     * nothing.
     */
    private String imagePath = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_edit_vehicle);

        View coordinatorLayout = findViewById(R.id.coordinator);
        // Walks the whole view tree under the coordinator, so touching anywhere outside a text
        // field hides the soft keyboard.
        setupTouchToHideKeyboard(coordinatorLayout);

        // The hasExtra check is what keeps vehicleId null for a new vehicle; reading the extra
        // with getLong alone would never give null.
        vehicleId = (getIntent().hasExtra("vehicleId")) ?
                getIntent().getExtras().getLong("vehicleId") : null;
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Java assertions are off unless enabled, so this line does not run any check; a missing
        // action bar would fail on the next line.
        assert getDelegate().getSupportActionBar() != null;
        getDelegate().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getDelegate().getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);

        imageView = findViewById(R.id.image);
        // The full-screen viewer opens only when imagePath is set; see showFullScreenImage.
        imageView.setOnClickListener(this::showFullScreenImage);

        FloatingActionButton fab = findViewById(R.id.fab);
        // The image picker is wired up only when the layout provides the floating button.
        if (fab != null)
            fab.setOnClickListener(this::pickImage);

        manufacturerInput = findViewById(R.id.editTextManufacturer);
        String[] manufacturers = getResources().getStringArray(R.array.manufacturers_list);
        // The manufacturer list only offers suggestions; the field still accepts any text.
        ArrayAdapter<String> manufacturersList = new ArrayAdapter<>(
                this, android.R.layout.simple_list_item_1, manufacturers);
        manufacturerInput.setAdapter(manufacturersList);

        modelInput = findViewById(R.id.editTextModel);

        vehicleTypeSpinner = findViewById(R.id.spinnerVehicleType);
        // List order sets the spinner positions. Records are matched by value in
        // selectSpinnerValue, not by position, so reordering entries does not break loading.
        List<SpinnerItem> vehicleTypeList = new ArrayList<>(9);
        vehicleTypeList.add(new SpinnerItem(Vehicle.VehicleType.CAR, getString(R.string.car)));
        vehicleTypeList.add(new SpinnerItem(Vehicle.VehicleType.MOTORCYCLE, getString(R.string.motorbike)));
        vehicleTypeList.add(new SpinnerItem(Vehicle.VehicleType.SCOOTER, getString(R.string.motorcycle)));
        vehicleTypeList.add(new SpinnerItem(Vehicle.VehicleType.VAN, getString(R.string.van)));
        vehicleTypeList.add(new SpinnerItem(Vehicle.VehicleType.TRUCK, getString(R.string.truck)));
        vehicleTypeList.add(new SpinnerItem(Vehicle.VehicleType.CAMPER, getString(R.string.camper)));
        vehicleTypeList.add(new SpinnerItem(Vehicle.VehicleType.ROULOTTE, getString(R.string.roulotte)));
        vehicleTypeList.add(new SpinnerItem(Vehicle.VehicleType.BOAT, getString(R.string.boat)));
        vehicleTypeList.add(new SpinnerItem(Vehicle.VehicleType.OTHER, getString(R.string.other)));
        ArrayAdapter<SpinnerItem> vehicleTypeAdapter = new ArrayAdapter<>(
                this, android.R.layout.simple_spinner_item, vehicleTypeList);
        vehicleTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        vehicleTypeSpinner.setAdapter(vehicleTypeAdapter);
        vehicleTypeSpinner.setHint(getString(R.string.type));
        vehicleTypeSpinner.setFloatingLabelText(getString(R.string.type));

        initialDistanceInput = findViewById(R.id.editTextDistance);
        TextInputLayout label = findViewById(R.id.initialDistanceLabel);
        // The unit text is passed as a format argument to the string resource, so the label ends
        // in " (km)".
        label.setHint(getString(R.string.initialDistance, " (km)"));

        TextInputLayout tank1Label = findViewById(R.id.editTextTank1Label);
        TextInputLayout tank2Label = findViewById(R.id.editTextTank2Label);
        TextInputLayout consumption1Label
                = findViewById(R.id.editTextConsumption1Label);
        TextInputLayout consumption2Label
                = findViewById(R.id.editTextConsumption2Label);
        tank1Label.setHint(getString(R.string.tank1, " (L)"));
        consumption1Label.setHint(getString(R.string.efficiency, " (km / L)"));

        // Declared final so the anonymous listener below can use it. The tank and efficiency
        // labels are also used there; they work because they are never reassigned.
        final TableRow hybridVehicleRow = findViewById(R.id.rowHybridVehicle);

        fuelTypeSpinner = findViewById(R.id.spinnerFuelType);
        List<SpinnerItem> fuelTypeList = new ArrayList<>(7);
        fuelTypeList.add(new SpinnerItem(Vehicle.FuelType.GASOLINE, getString(R.string.gasoline)));
        fuelTypeList.add(new SpinnerItem(Vehicle.FuelType.GASOLINE_GPL, getString(R.string.gasolineGpl)));
        fuelTypeList.add(
                new SpinnerItem(Vehicle.FuelType.GASOLINE_METHANE, getString(R.string.gasolineMethane)));
        fuelTypeList.add(
                new SpinnerItem(Vehicle.FuelType.GASOLINE_ELECTRIC, getString(R.string.gasolineElectric)));
        fuelTypeList.add(new SpinnerItem(Vehicle.FuelType.DIESEL, getString(R.string.diesel)));
        fuelTypeList.add(new SpinnerItem(Vehicle.FuelType.ELECTRIC, getString(R.string.electric)));
        fuelTypeList.add(new SpinnerItem(Vehicle.FuelType.OTHER, getString(R.string.other)));
        ArrayAdapter<SpinnerItem> fuelTypeAdapter = new ArrayAdapter<>(
                this, android.R.layout.simple_spinner_item, fuelTypeList);
        fuelTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        fuelTypeSpinner.setAdapter(fuelTypeAdapter);
        fuelTypeSpinner.setHint(getString(R.string.fuelType));
        fuelTypeSpinner.setFloatingLabelText(getString(R.string.fuelType));
        // Changes the unit labels and shows or hides the second tank row to match the fuel type.
        // The listener uses consumption1Input, which is assigned further down in onCreate, so it
        // depends on no selection callback arriving before that assignment.
        fuelTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
                // When the selected entry is not a SpinnerItem, the else branch falls back to one
                // tank shown in litres.
                Object fuelType = adapter.getItemAtPosition(position);
                if (fuelType instanceof SpinnerItem) {
                    Integer val = (Integer) ((SpinnerItem) fuelType).value;
                    if (val == Vehicle.FuelType.GASOLINE || val == Vehicle.FuelType.DIESEL || val == Vehicle.FuelType.OTHER) {
                        // Gasoline, diesel, other
                        hybridVehicleRow.setVisibility(View.GONE);
                        tank1Label.setHint(getString(R.string.tank1, " (L)"));
                        consumption1Label.setHint(getString(R.string.efficiency, " (km / L)"));
                        // The IME action on the first efficiency field is DONE when it is the last
                        // visible input. It is NEXT when the second tank row is shown, so the
                        // keyboard moves on to that row.
                        consumption1Input.setImeOptions(EditorInfo.IME_ACTION_DONE);
                    } else if (val == Vehicle.FuelType.GASOLINE_GPL || val == Vehicle.FuelType.GASOLINE_METHANE) {
                        // Gasoline + GPL, gasoline + methane
                        hybridVehicleRow.setVisibility(View.VISIBLE);
                        tank1Label.setHint(getString(R.string.tank1, " (L)"));
                        consumption1Label.setHint(getString(R.string.efficiency, " (km / L)"));
                        tank2Label.setHint(getString(R.string.tank2, " (L)"));
                        consumption2Label.setHint(getString(R.string.efficiency, " (km / L)"));
                        consumption1Input.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                    } else if (val == Vehicle.FuelType.GASOLINE_ELECTRIC) {
                        // Gasoline + electric
                        hybridVehicleRow.setVisibility(View.VISIBLE);
                        tank1Label.setHint(getString(R.string.tank1, " (L)"));
                        consumption1Label.setHint(getString(R.string.efficiency, " (km / L)"));
                        // The electric half of a hybrid uses kWh for capacity and km/kWh for
                        // efficiency, while the first tank stays in litres.
                        tank2Label.setHint(getString(R.string.tank2, " (kWh)"));
                        consumption2Label.setHint(getString(R.string.efficiency, " (km / kWh)"));
                        consumption1Input.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                    } else if (val == Vehicle.FuelType.ELECTRIC) {
                        // Electric
                        hybridVehicleRow.setVisibility(View.GONE);
                        tank1Label.setHint(getString(R.string.tank1, " (kWh)"));
                        consumption1Label.setHint(getString(R.string.efficiency, " (km / kWh)"));
                        consumption1Input.setImeOptions(EditorInfo.IME_ACTION_DONE);
                    }
                } else {
                    // Entries that are not SpinnerItems get the same layout as gasoline: one row,
                    // litres, DONE.
                    hybridVehicleRow.setVisibility(View.GONE);
                    tank1Label.setHint(getString(R.string.tank1, " (L)"));
                    consumption1Label.setHint(getString(R.string.efficiency, " (km / L)"));
                    consumption1Input.setImeOptions(EditorInfo.IME_ACTION_DONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // With no selection, the form goes back to one tank and the first efficiency field
                // ends input.
                consumption1Input.setImeOptions(EditorInfo.IME_ACTION_DONE);
                hybridVehicleRow.setVisibility(View.GONE);
            }
        });

        numberPlateInput = findViewById(R.id.editTextNumberPlate);

        matriculationInput = findViewById(R.id.editTextMatriculation);
        // Save parses this field as dd/MM/yyyy, and onDateSet writes that same form, so typed and
        // picked dates must both end up in that pattern.
        matriculationInput.addTextChangedListener(new DateMaskWatcher(matriculationInput, "DDMMYYYY"));

        ImageButton matriculationButton = findViewById(R.id.buttonMatriculation);
        // Tints the calendar button a fixed grey.
        matriculationButton.setColorFilter(Color.rgb(149, 165, 166));
        matriculationButton.setOnClickListener(this::showDatePicker);

        displacementInput = findViewById(R.id.editTextDisplacement);
        label = findViewById(R.id.displacementLabel);
        label.setHint(getString(R.string.displacement, " (cc)"));

        powerInput = findViewById(R.id.editTextPower);
        label = findViewById(R.id.powerLabel);
        label.setHint(getString(R.string.power, " (kW)"));

        weightInput = findViewById(R.id.editTextWeight);
        label = findViewById(R.id.weightLabel);
        label.setHint(getString(R.string.weight, " (kg)"));

        seatsInput = findViewById(R.id.editTextSeats);

        tank1Input = findViewById(R.id.editTextTank1);
        consumption1Input = findViewById(R.id.editTextConsumption1);
        tank2Input = findViewById(R.id.editTextTank2);
        consumption2Input = findViewById(R.id.editTextConsumption2);

        notesInput = findViewById(R.id.editTextNotes);
        TextView notesTitle = findViewById(R.id.notesTitle);
        notesTitle.setText(getString(R.string.notes, ""));

        // Edit mode sets the title and loads the record. If no record matches the id, the form
        // stays empty.
        if (vehicleId != null) {
            setTitle(getString(R.string.editVehicle));

            vehicle = DBAdapterVehicle.getInstance(this).get(vehicleId);
            if (vehicle != null) {
                Logger.logVerbose(tag, "Loading vehicle: " + vehicle);

                // A saved image is shown only once read-storage permission is granted. Otherwise
                // the permission is requested with code 3, and onRequestPermissionsResult loads
                // the thumbnail after the user grants it.
                if (vehicle.getImage() != null) {
                    imagePath = vehicle.getImage();
                    if (ContextCompat.checkSelfPermission(
                            this, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(
                                this,
                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                3
                        );
                    } else {
                        loadImageThumbnail();
                    }
                }
                manufacturerInput.setText(vehicle.getManufacturer());
                modelInput.setText(vehicle.getModel());
                if (vehicle.getKmInitial() != null)
                    initialDistanceInput.setText(formatFloat(vehicle.getKmInitial()));
                // Each case selects the spinner entry that has the same value. A type with no case
                // leaves the spinner unselected, and save then reports missing data.
                switch (vehicle.getVehicleType()) {
                    case Vehicle.VehicleType.CAR:
                        selectSpinnerValue(vehicleTypeSpinner, Vehicle.VehicleType.CAR);
                        break;
                    case Vehicle.VehicleType.MOTORCYCLE:
                        selectSpinnerValue(vehicleTypeSpinner, Vehicle.VehicleType.MOTORCYCLE);
                        break;
                    case Vehicle.VehicleType.SCOOTER:
                        selectSpinnerValue(vehicleTypeSpinner, Vehicle.VehicleType.SCOOTER);
                        break;
                    case Vehicle.VehicleType.VAN:
                        selectSpinnerValue(vehicleTypeSpinner, Vehicle.VehicleType.VAN);
                        break;
                    case Vehicle.VehicleType.TRUCK:
                        selectSpinnerValue(vehicleTypeSpinner, Vehicle.VehicleType.TRUCK);
                        break;
                    case Vehicle.VehicleType.CAMPER:
                        selectSpinnerValue(vehicleTypeSpinner, Vehicle.VehicleType.CAMPER);
                        break;
                    case Vehicle.VehicleType.ROULOTTE:
                        selectSpinnerValue(vehicleTypeSpinner, Vehicle.VehicleType.ROULOTTE);
                        break;
                    case Vehicle.VehicleType.BOAT:
                        selectSpinnerValue(vehicleTypeSpinner, Vehicle.VehicleType.BOAT);
                        break;
                    case Vehicle.VehicleType.OTHER:
                        selectSpinnerValue(vehicleTypeSpinner, Vehicle.VehicleType.OTHER);
                        break;
                }
                switch (vehicle.getFuelType()) {
                    case Vehicle.FuelType.GASOLINE:
                        selectSpinnerValue(fuelTypeSpinner, Vehicle.FuelType.GASOLINE);
                        break;
                    case Vehicle.FuelType.GASOLINE_GPL:
                        selectSpinnerValue(fuelTypeSpinner, Vehicle.FuelType.GASOLINE_GPL);
                        // For the two gas hybrids the second tank input is also made visible; the
                        // fuel listener controls the visibility of the surrounding row.
                        tank2Input.setVisibility(View.VISIBLE);
                        break;
                    case Vehicle.FuelType.GASOLINE_METHANE:
                        selectSpinnerValue(fuelTypeSpinner, Vehicle.FuelType.GASOLINE_METHANE);
                        tank2Input.setVisibility(View.VISIBLE);
                        break;
                    case Vehicle.FuelType.GASOLINE_ELECTRIC:
                        selectSpinnerValue(fuelTypeSpinner, Vehicle.FuelType.GASOLINE_ELECTRIC);
                        break;
                    case Vehicle.FuelType.DIESEL:
                        selectSpinnerValue(fuelTypeSpinner, Vehicle.FuelType.DIESEL);
                        break;
                    case Vehicle.FuelType.ELECTRIC:
                        selectSpinnerValue(fuelTypeSpinner, Vehicle.FuelType.ELECTRIC);
                        break;
                    case Vehicle.FuelType.OTHER:
                        selectSpinnerValue(fuelTypeSpinner, Vehicle.FuelType.OTHER);
                        break;
                }
                if (vehicle.getNumberplate() != null)
                    numberPlateInput.setText(vehicle.getNumberplate());
                if (vehicle.getMatriculation() != null)
                    matriculationInput.setText(DateUtils.formatMillis(vehicle.getMatriculation(), "dd/MM/yyyy"));
                if (vehicle.getDisplacement() != null)
                    displacementInput.setText(formatFloat(vehicle.getDisplacement()));
                if (vehicle.getPower() != null)
                    powerInput.setText(formatFloat(vehicle.getPower()));
                if (vehicle.getWeight() != null)
                    weightInput.setText(formatFloat(vehicle.getWeight()));
                // Integer fields go through formatFloat as well, so a value such as 5 is shown as
                // "5" with no decimals.
                if (vehicle.getSeats() != null)
                    seatsInput.setText(formatFloat(vehicle.getSeats()));
                if (vehicle.getTank1() != null)
                    tank1Input.setText(formatFloat(vehicle.getTank1()));
                if (vehicle.getDeclaredEfficiency1() != null)
                    consumption1Input.setText(formatFloat(vehicle.getDeclaredEfficiency1()));
                if (vehicle.getTank2() != null)
                    tank2Input.setText(formatFloat(vehicle.getTank2()));
                if (vehicle.getDeclaredEfficiency2() != null)
                    consumption2Input.setText(formatFloat(vehicle.getDeclaredEfficiency2()));
                if (vehicle.getNotes() != null)
                    notesInput.setText(vehicle.getNotes());
            }
        }
    }

    /**
     * Opens the viewer with the current path as the "imagePath" extra, including an image picked
     * but not yet saved.
     */
    private void showFullScreenImage(View view) {
        if (imagePath != null) {
            Intent intent = new Intent(this, FullScreenImage.class);
            intent.putExtra("imagePath", imagePath);
            startActivity(intent);
        }
    }

    // Matriculation date picker.
    private void showDatePicker(View view) {
        // The picker always opens on today's date, whatever the field already holds.
        Calendar now = Calendar.getInstance();
        DatePickerDialog dialog = new DatePickerDialog(this, this, now.get(Calendar.YEAR),
                now.get(Calendar.MONTH), now.get(Calendar.DAY_OF_MONTH));
        dialog.show();
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int day) {
        String date = "";
        if (day < 10)
            date += "0";
        date += day + "/";
        if (month + 1 < 10)
            date += "0";
        date += (month + 1) + "/";
        date += year;
        matriculationInput.setText(date);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // Adds the Save action, which onOptionsItemSelected handles as action_save.
        inflater.inflate(R.menu.save, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home goes back without saving; only action_save writes to the database.
        switch (item.getItemId()) {
            case android.R.id.home:
                super.onBackPressed();
                break;
            case R.id.action_save:
                // Reusing the loaded object keeps fields the form does not show, such as the id,
                // which isValidInitialDistance needs.
                if (vehicle == null)
                    vehicle = new Vehicle();

                // Every field is copied into the vehicle before any check. A rejected save
                // therefore leaves the object changed but not saved, and the next save reads the
                // form again from the start.
                vehicle.setImage(imagePath);
                vehicle.setManufacturer(manufacturerInput.getText().toString().trim());
                vehicle.setModel(modelInput.getText().toString().trim());
                // With no real selection, the vehicle type is set to null, which the required-data
                // check below rejects.
                Object vtObj = vehicleTypeSpinner.getSelectedItem();
                if (vtObj instanceof SpinnerItem) {
                    Integer vt = (Integer) ((SpinnerItem) vtObj).value;
                    vehicle.setVehicleType(vt);
                } else {
                    vehicle.setVehicleType(null);
                }
                Object ftObj = fuelTypeSpinner.getSelectedItem();
                if (ftObj instanceof SpinnerItem) {
                    Integer ft = (Integer) ((SpinnerItem) ftObj).value;
                    vehicle.setFuelType(ft);
                } else {
                    vehicle.setFuelType(null);
                }
                String numberPlate = numberPlateInput.getText().toString().trim();
                // A blank number plate and blank notes are stored as null rather than as empty
                // strings.
                vehicle.setNumberplate(numberPlate.isEmpty() ? null : numberPlate);
                vehicle.setMatriculation(DateUtils.parseToMillis(matriculationInput.getText().toString(), "dd/MM/yyyy"));
                // Empty or non-numeric text becomes null, so "" or "12a" clears the field instead
                // of raising an error.
                vehicle.setDisplacement(parseInteger(displacementInput));
                vehicle.setPower(parseInteger(powerInput));
                vehicle.setWeight(parseInteger(weightInput));
                vehicle.setSeats(parseInteger(seatsInput));
                vehicle.setTank1(parseFloatValue(tank1Input));
                vehicle.setDeclaredEfficiency1(parseFloatValue(consumption1Input));
                vehicle.setTank2(parseFloatValue(tank2Input));
                vehicle.setDeclaredEfficiency2(parseFloatValue(consumption2Input));
                // A blank or malformed initial distance also becomes null here, and the next check
                // rejects it.
                vehicle.setKmInitial(parseFloatValue(initialDistanceInput));
                String notes = notesInput.getText().toString().trim();
                vehicle.setNotes(notes.isEmpty() ? null : notes);

                // Vehicle type and fuel type are null when no spinner entry is selected, so saving
                // without choosing them shows the required-data message and keeps the screen open.
                if (vehicle.getManufacturer() == null
                        || vehicle.getModel() == null || vehicle.getVehicleType() == null
                        || vehicle.getFuelType() == null) {
                    // Incomplete data
                    Toast.makeText(this, getString(R.string.enterAllRequiredData),
                            Toast.LENGTH_SHORT).show();
                    return true;
                }
                if (vehicle.getKmInitial() == null) {
                    // Initial distance cannot be missing
                    Toast.makeText(this, getString(R.string.enterAllRequiredData),
                            Toast.LENGTH_SHORT).show();
                    return true;
                }

                // Rejects an initial distance that conflicts with the charges already stored for
                // this vehicle.
                if (!isValidInitialDistance(vehicle)) {
                    Toast.makeText(this,
                            getString(R.string.invalidDistance), Toast.LENGTH_SHORT).show();
                    return true;
                }

                // vehicleId, not the vehicle's own id, decides between create and update.
                if (vehicleId == null) {
                    // Add
                    DBAdapterVehicle.getInstance(this).create(vehicle);
                } else {
                    // Edit
                    try {
                        // A refused update (null) shows the message and keeps the screen open.
                        if (DBAdapterVehicle.getInstance(this).update(vehicleId, vehicle) == null)
                            throw new OperationNotAllowedException();
                    } catch (OperationNotAllowedException e) {
                        Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
                        return true;
                    }
                }

                Logger.logVerbose(tag, "Saving vehicle: " + vehicle);

                // RESULT_OK tells the calling screen that a vehicle was saved. Returning with Home
                // or back sends no result.
                setResult(RESULT_OK, new Intent());
                finish();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    // The initial distance must not exceed the distance of the first full charge, also when
    // the partial charges entered before it are added.
    private boolean isValidInitialDistance(Vehicle vehicle) {
        // With no vehicle there is nothing to check, so the value is treated as invalid.
        if (vehicle == null)
            return false;
        // A vehicle that was never saved has no id and therefore no charges, so any initial
        // distance is accepted.
        if (vehicle.getId() == null)
            return true;
        // A missing initial distance cannot be compared, so it is rejected.
        if (vehicle.getKmInitial() == null)
            return false;

        // Fetches at most one charge: the earliest full charge (partial=0) that has a distance,
        // ordered by date ascending with limit "1".
        List<Charge> fullCharges = DBAdapterCharge.getInstance(this)
                .getVehicleCharges(vehicle.getId(), "partial=0 AND distance IS NOT NULL",
                        "date ASC", "1");
        Charge firstFullCharge = (fullCharges != null && !fullCharges.isEmpty())
                ? fullCharges.get(0) : null;
        // If there is no full charge yet, there is no upper bound, so the value is accepted.
        if (firstFullCharge == null)
            return true;
        // For example, an initial distance of 1000 with a first full charge at 900 is rejected
        // here.
        if (firstFullCharge.getDistance() < vehicle.getKmInitial())
            return false;

        // Fetches every partial charge with a distance dated before that full charge. The date is
        // put straight into the where clause.
        List<Charge> partialCharges = DBAdapterCharge.getInstance(this)
                .getVehicleCharges(vehicle.getId(),
                        "date<" + firstFullCharge.getDate() + " AND partial=1 AND distance IS NOT NULL",
                        null, null);
        if (partialCharges == null || partialCharges.size() == 0)
            return true;

        // Adds the partial distances to the initial distance. For example, 1000 + 150 + 200 =
        // 1350, which is more than a full charge at 1300, so the value is rejected; with the full
        // charge at 1400 it is accepted.
        float distance = vehicle.getKmInitial();
        for (Charge charge : partialCharges) {
            if (charge != null)
                distance += charge.getDistance();
        }
        return distance <= firstFullCharge.getDistance();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 7 is the image chooser. Results 1 and 2 carry the chosen image as a "uri" extra,
        // and result 3 means the image was deleted. Any other result leaves the image unchanged.
        if (requestCode == 7
                && (resultCode == 1
                || resultCode == 2)) {
            // Image taken from the camera or the gallery
            Uri uri = data.getParcelableExtra("uri");
            imagePath = uri.toString();
            imageView.setImageURI(uri);
        } else if (requestCode == 7
                && resultCode == 3) {
            // Image deleted
            imagePath = null;
            // Clearing imagePath means the next save stores no image and tapping the picture no
            // longer opens the viewer.
            imageView.setImageResource(R.drawable.header);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 3 matches the request made in onCreate. If permission is denied, no thumbnail is
        // loaded.
        if (requestCode == 3) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                loadImageThumbnail();
            }
        }
    }

    /**
     * Catches any exception, including the NumberFormatException thrown for empty text, and
     * returns null so the field is treated as not entered.
     */
    private static Integer parseInteger(EditText editText) {
        try {
            return Integer.valueOf(editText.getText().toString());
        } catch (Exception e) {
            return null;
        }
    }

    private static Float parseFloatValue(EditText editText) {
        try {
            return Float.valueOf(editText.getText().toString());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Requests a thumbnail as wide and as tall as the screen. It passes the application context
     * rather than the activity.
     */
    private void loadImageThumbnail() {
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        int width = size.x;

        new ImageLoadTask(getApplicationContext(), imagePath, imageView, null, width, width).execute();
    }

    /**
     * Whole values print with no decimals and others with one decimal: 12.0 gives "12" and 12.34
     * gives "12.3". Locale.US keeps the dot as the decimal separator so Float.valueOf can read the
     * text back on save.
     */
    private static String formatFloat(float val) {
        int intVal = (int) val;
        return (intVal == val) ? String.format(Locale.US, "%d", intVal) : String.format(Locale.US, "%.1f", val);
    }

    /**
     * Checks every adapter item without stopping early, so the last match wins. When nothing
     * matches, the current selection stays as it is.
     */
    private static void selectSpinnerValue(MaterialSpinner spinner, Integer value) {
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            Object item = spinner.getAdapter().getItem(i);
            if (item instanceof SpinnerItem && value.equals(((SpinnerItem) item).value))
                spinner.setSelection(i);
        }
    }

    /**
     * Recurses through the view tree. Text fields get no listener, so touching one keeps the
     * keyboard open. The lint warning is suppressed because the listener never calls performClick.
     */
    @SuppressLint("ClickableViewAccessibility")
    private void setupTouchToHideKeyboard(View view) {
        if (!(view instanceof EditText)) {
            view.setOnTouchListener(this::hideKeyboard);
        }

        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View child = ((ViewGroup) view).getChildAt(i);
                setupTouchToHideKeyboard(child);
            }
        }
    }

    /**
     * Returns false so the touch is not consumed and the touched view still handles it as usual.
     */
    private boolean hideKeyboard(View view, MotionEvent motionEvent) {
        InputMethodManager inputManager =
                (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null && getCurrentFocus() != null)
            inputManager.hideSoftInputFromWindow(
                    getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        return false;
    }

    /**
     * Uses the app's own actions for camera, gallery and delete. The chooser is built around the
     * delete intent, with camera and gallery added as extra entries. The result arrives in
     * onActivityResult under request code 7.
     */
    private void pickImage(View view) {
        Intent fromCamera = new Intent("it.fenbetra.mycars.getImageFromCamera");
        Intent fromGallery = new Intent("it.fenbetra.mycars.getImageFromGallery");
        Intent deleteImage = new Intent("it.fenbetra.mycars.deleteImage");
        // The text/plain type is set on all three intents so they match whichever activities
        // declare these actions with that type.
        fromCamera.setType("text/plain");
        fromGallery.setType("text/plain");
        deleteImage.setType("text/plain");

        Intent chooser = Intent.createChooser(deleteImage, getString(R.string.image));
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[] { fromCamera, fromGallery });
        startActivityForResult(chooser, 7);
    }
}
