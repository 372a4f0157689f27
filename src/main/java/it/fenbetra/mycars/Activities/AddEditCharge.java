/*
 * Presents a form that creates or edits one vehicle expense (a Charge), such as a refuel,
 * maintenance, repair, contravention or other cost, and stores it through the DBAdapter
 * singletons. onCreate wires every widget and reads the intent to choose the mode: a chargeId
 * means editing, and a chargeType without a chargeId means the vehicle is picked in a spinner.
 * When editing, it fills the form from the stored charge and its type-specific child. The selected
 * charge type decides which cards are shown and whether location updates run; those updates keep
 * lastLocation and can fill in the nearest stored gas station. The save action rebuilds the charge
 * from the form, checks required data and odometer order, creates or relocates the gas station,
 * writes the charge and finishes, unless a coordinate confirmation dialog must answer first.
 */
package it.fenbetra.mycars.Activities;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;

import com.google.android.gms.ads.AdView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import fr.ganfra.materialspinner.MaterialSpinner;

import it.fenbetra.mycars.AdBanner;
import it.fenbetra.mycars.ConfirmDialog;
import it.fenbetra.mycars.Database.DBAdapterCharge;
import it.fenbetra.mycars.Database.DBAdapterChargeOther;
import it.fenbetra.mycars.Database.DBAdapterGasStation;
import it.fenbetra.mycars.Database.DBAdapterVehicle;
import it.fenbetra.mycars.Exceptions.OperationNotAllowedException;
import it.fenbetra.mycars.LicenseManager;
import it.fenbetra.mycars.Layout.SpinnerItem;
import it.fenbetra.mycars.Models.Charge;
import it.fenbetra.mycars.Models.ChargeContravention;
import it.fenbetra.mycars.Models.ChargeMaintenance;
import it.fenbetra.mycars.Models.ChargeOther;
import it.fenbetra.mycars.Models.ChargeRefuel;
import it.fenbetra.mycars.Models.ChargeRepair;
import it.fenbetra.mycars.Models.GasStation;
import it.fenbetra.mycars.Models.Vehicle;
import it.fenbetra.mycars.R;
import it.fenbetra.mycars.tasks.ImageLoadTask;
import it.fenbetra.mycars.Utils.DateMaskWatcher;
import it.fenbetra.mycars.Utils.DateUtils;
import it.fenbetra.mycars.Utils.FullScreenImage;
import it.fenbetra.mycars.Utils.LocationUtils;
import it.fenbetra.mycars.Utils.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/**
 * Serves as its own DatePickerDialog listener, receiving the picked date in onDateSet, and as the
 * ConfirmDialog callback, receiving the gas station coordinate answer in onResult. The form state
 * in the fields below is shared by onCreate, the widget listeners and the save action.
 */
public final class AddEditCharge extends AppCompatActivity implements DatePickerDialog.OnDateSetListener, ConfirmDialog.DialogCallback {
  private MaterialSpinner chargeTypeSpinner;
  private TextInputEditText notesInput;
  private TextInputEditText dateInput;
  private TextInputEditText costInput;
  private TextInputEditText litersInput;
  private TextInputEditText priceInput;
  private AutoCompleteTextView placeFuelInput;
  private TextInputEditText maintenanceDescriptionInput;
  private TextInputEditText repairDescriptionInput;
  private TextInputEditText mechanicInput;
  private TextInputEditText reasonInput;
  private TextInputEditText verbalInput;
  private TextInputEditText registerInput;
  private AutoCompleteTextView otherDescriptionInput;
  private TextInputEditText distanceInput;
  private MaterialSpinner vehicleSpinner;
  private MaterialSpinner tankSpinner;
  private MaterialSpinner odometerSpinner;
  /**
   * Null for a new record. When the intent supplies it, onCreate loads that charge and the save
   * action updates it instead of creating one. It also keeps location updates off, because they
   * start only while this is null.
   */
  private Long chargeId;
  private ImageView imageView;
  private AdView adView;
  private LocationManager locationManager = null;
  private LocationListener locationListener = null;
  /**
   * Best fix seen so far; a candidate replaces it only when LocationUtils.isBetterLocation prefers
   * the candidate. The save action uses it to give a station coordinates or to move them, and
   * onResult copies it into the station after the user confirms.
   */
  private Location lastLocation = null;
  private String logTag = getClass().getSimpleName();
  /**
   * The loaded record when editing, otherwise created on the first save attempt. Each save
   * overwrites its fields from the form before validating, so a rejected save leaves it holding
   * the form's values.
   */
  private Charge charge;
  /**
   * URI string of the attached image, taken from the loaded record or from the picker result, and
   * set to null when the picker reports removal. While null, tapping the preview opens nothing and
   * the saved charge carries no image.
   */
  private String imagePath = null;
  /**
   * While true, each location update during a refuel may replace the station name with the nearest
   * stored station. Typing into the focused station field clears it, and the localization button
   * sets it again.
   */
  private boolean autoFillStationName = true;
  /**
   * Raised when the save action opens the coordinate replacement dialog. The save action then
   * skips finish, and onResult closes the screen once the user answers.
   */
  private boolean pendingCoordinateUpdate = false;
  /**
   * The last two fuel fields the user edited, the older in slot 0 and the newer in slot 1, coded 1
   * for cost, 2 for litres, 3 for price and 0 for none yet. recalculateFuelFields updates it in
   * place and computes the third field from the pair. It lives as long as the screen, so the order
   * carries over between edits.
   */
  private int[] fuelCalcOrder = {0, 0};
  /**
   * Vehicle id from the intent; getSelectedVehicleId returns it only when no vehicle spinner is
   * shown.
   */
  private Long vehicleId;
  private CardView fuelCard;
  private CardView maintenanceCard;
  private CardView repairCard;
  private CardView contraventionCard;
  private CardView otherCard;
  private CardView notesCard;
  private TableRow distanceRow;
  /**
   * True only when the intent carries a chargeType but no chargeId. In that mode the vehicle comes
   * from vehicleSpinner, the type spinner is hidden with the type preselected, no up arrow is
   * shown, and the save action sets no RESULT_OK.
   */
  private boolean hasVehicleSpinner = false;
  /**
   * Read from the gasStationGPS preference, default true. When false, locationManager and
   * locationListener stay null, which is why every start or stop of location updates sits behind
   * this flag.
   */
  private Boolean gpsEnabled;

  /**
   * Opens FullScreenImage with the stored path in the imagePath extra; without an attached image
   * the tap is ignored.
   */
  private void showFullScreenImage(final View view)
  {
    if (imagePath != null) {
      Intent intent = new Intent(AddEditCharge.this, FullScreenImage.class);
      intent.putExtra("imagePath", imagePath);
      startActivity(intent);
    }
  }

  /**
   * Starts at the current date rather than at the date already in the field. Because this activity
   * is passed as the listener, the chosen date arrives in onDateSet, which rewrites the field.
   */
  private void showDatePicker(final View view) {
    Calendar cal = Calendar.getInstance();
    new DatePickerDialog(this,
      this,
      cal.get(Calendar.YEAR),
      cal.get(Calendar.MONTH),
      cal.get(Calendar.DAY_OF_MONTH)
    ).show();
  }

  /**
   * The four quick-fill handlers set a whole amount and call recalculateFuelFields directly with
   * costInput as the edited field. The direct call records cost in the edit order and recomputes
   * the dependent field even when the cost field has no focus, whatever the fuelprice preference
   * says. Example: with only litres edited so far at 25, tapping 50 turns the order into {2,1} and
   * writes a price of "2".
   */
  private void fillCost50(final View view) {
    costInput.setText("50");
    recalculateFuelFields(this.fuelCalcOrder, this.costInput);
  }

  private void fillCost20(final View view) {
    costInput.setText("20");
    recalculateFuelFields(this.fuelCalcOrder, this.costInput);
  }

  private void fillCost10(final View view) {
    costInput.setText("10");
    recalculateFuelFields(this.fuelCalcOrder, this.costInput);
  }

  private void fillCost5(final View view) {
    costInput.setText("5");
    recalculateFuelFields(this.fuelCalcOrder, this.costInput);
  }

  /**
   * Builds the form in a fixed order: preferences and views first, then every listener and
   * adapter, then the vehicle spinner in chooser mode, then the tank options, and last the stored
   * values when editing. Loading stored values last means every widget and adapter they write into
   * already exists.
   */
  @Override
  public void onCreate(final Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);

    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

    // Captured once: the fuelprice preference (default true) decides whether typing in cost,
    // litres or price starts the automatic calculation through the watchers below.
    boolean fuelPriceEnabled = prefs.getBoolean("fuelprice", true);

    setContentView(R.layout.add_edit_charge);

    // Nasconde la tastiera quando si clicca su qualsiasi parte libera della vista
    setupKeyboardDismiss(findViewById(R.id.addEditCharge));

    // Retrieve chargeId, vehicleId and chargeType from intent
    this.chargeId = getIntent().hasExtra("chargeId")
      ? getIntent().getExtras().getLong("chargeId")
      : null;

    // hasExtra keeps an absent extra as null instead of the 0 that getLong or getInt would return.
    // That is what lets the null checks below tell a new record, an edit and chooser mode apart.
    this.vehicleId = getIntent().hasExtra("vehicleId")
      ? getIntent().getExtras().getLong("vehicleId")
      : null;

    Integer chargeType = getIntent().hasExtra("chargeType")
      ? getIntent().getExtras().getInt("chargeType")
      : null;

    Toolbar toolbar;

    toolbar = findViewById(R.id.toolbar);

    setSupportActionBar(toolbar);

    imageView = findViewById(R.id.image);

    imageView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        showFullScreenImage(view);
      }
    });

    // Checked for null because findViewById returns null when the layout has no view with this id.
    FloatingActionButton pickImageButton = findViewById(R.id.fab);

    if (pickImageButton != null) {
      pickImageButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          pickImage(view);
        }
      });
    }

    // Se specificato il tipo ma non l'id, l'attività è chiamata con veicolo da selezionare
    if (chargeType != null && chargeId == null) {
      hasVehicleSpinner = true;
    }

    // Gestione rilevazione GPS
    gpsEnabled = prefs.getBoolean("gasStationGPS", true);

    if (gpsEnabled) {
      // Setup location listener
      this.locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);

      // On every update the fix first competes for lastLocation. Then, only while Refuel is
      // selected, the nearest stored station to this update's location is looked up with
      // getNearest and 25. Its name is written into the station field only if auto-fill is still
      // on and the field does not already hold that name, which avoids needless rewrites.
      this.locationListener = new LocationListener() {
        public void onLocationChanged(final Location location) {
          if (LocationUtils.isBetterLocation(location, lastLocation)) {
            lastLocation = location;
          }

          // Reads the selected type as a SpinnerItem holding an Integer without a type check.
          // Updates start only from the Refuel branch of the type listener or from onStart after a
          // SpinnerItem check.
          if ((Integer) ((SpinnerItem) chargeTypeSpinner.getSelectedItem()).value == Charge.ChargeType.REFUEL) {
            // Ottengo il nome del distributore impostato dall'utente
            String currentStationName = placeFuelInput.getText().toString().trim();

            // Ottengo il distributore più vicino alla posizione attuale
            GasStation currentGasStation = DBAdapterGasStation.getInstance(AddEditCharge.this)
              .getNearest(location, 25);

            if (currentGasStation != null && autoFillStationName && !currentStationName.equals(currentGasStation.getName())) {
              placeFuelInput.setText(currentGasStation.getName());
            }
          }
        }

        // The provider status callbacks are required by the interface and do nothing here.
        public void onStatusChanged(String provider, int status, Bundle extras) {}

        public void onProviderEnabled(String provider) {}

        public void onProviderDisabled(final String provider) {}
      };
    }

    // Date fields
    dateInput = findViewById(R.id.editTextDate);

    dateInput.addTextChangedListener(new DateMaskWatcher(dateInput, "DDMMYYYY"));

    Calendar calendar = Calendar.getInstance();

    // The field starts at today in dd/MM/yyyy, the same pattern the save action parses. The
    // DateMaskWatcher attached above shapes typed digits to the DDMMYYYY mask.
    dateInput.setText(DateUtils.formatMillis(calendar.getTimeInMillis(), "dd/MM/yyyy"));

    final ImageButton dateButton = findViewById(R.id.buttonDate);
    dateButton.setColorFilter(Color.rgb(149, 165, 166));
    dateButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(final View v) {
        showDatePicker(v);
      }
    });

    this.costInput = findViewById(R.id.editTextCost);
    ((TextInputLayout) findViewById(R.id.costLabel)).setHint(getString(R.string.cost, " (\u20ac)"));
    this.litersInput = findViewById(R.id.editTextFuelLiters);
    this.priceInput = findViewById(R.id.editTextFuelPrice);

    // Only edits made while this field has focus start the calculation. recalculateFuelFields
    // writes into the other, unfocused fields, so their watchers ignore those writes and the three
    // watchers cannot trigger one another in a loop.
    this.costInput.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Avvia il calcolo automatico se abilitato
        if (fuelPriceEnabled && costInput.isFocused()) {
          recalculateFuelFields(fuelCalcOrder, costInput);
        }
      }

      @Override
      public void afterTextChanged(Editable s) {}
    });

    // All six cards go into the cards array below; setCardsVisibility hides every one of them that
    // is not chosen for the selected type.
    this.fuelCard = findViewById(R.id.cardFuel);
    this.maintenanceCard = findViewById(R.id.cardMaintenance);
    this.repairCard = findViewById(R.id.cardRepair);
    this.contraventionCard = findViewById(R.id.cardContravention);
    this.otherCard = findViewById(R.id.cardOther);
    this.notesCard = findViewById(R.id.cardNotes);

    // Popolo lo spinner con le voci corrette di tipo rifornimento/manutenzione ecc
    this.chargeTypeSpinner = findViewById(R.id.spinnerChargeType);

    // The list order is the display order. Each SpinnerItem carries its Charge.ChargeType value,
    // which the type listener, selectSpinnerValue and the save action read back from value. A new
    // type therefore needs an entry here and a branch in each type switch of this class.
    List<SpinnerItem> spinnerItems = new ArrayList<>(12);
    spinnerItems.add(new SpinnerItem(Charge.ChargeType.REFUEL, getString(R.string.refuel)));
    spinnerItems.add(new SpinnerItem(Charge.ChargeType.MAINTENANCE, getString(R.string.maintenance)));
    spinnerItems.add(new SpinnerItem(Charge.ChargeType.REPAIR, getString(R.string.repair)));
    spinnerItems.add(new SpinnerItem(Charge.ChargeType.PARKING, getString(R.string.parking)));
    spinnerItems.add(new SpinnerItem(Charge.ChargeType.TOLL, getString(R.string.toll)));
    spinnerItems.add(new SpinnerItem(Charge.ChargeType.CONTRAVENTION, getString(R.string.contravention)));
    spinnerItems.add(new SpinnerItem(Charge.ChargeType.WASH, getString(R.string.wash)));
    spinnerItems.add(new SpinnerItem(Charge.ChargeType.TYRES, getString(R.string.tyres)));
    spinnerItems.add(new SpinnerItem(Charge.ChargeType.INSURANCE, getString(R.string.RCA)));
    spinnerItems.add(new SpinnerItem(Charge.ChargeType.INSPECTION, getString(R.string.inspection)));
    spinnerItems.add(new SpinnerItem(Charge.ChargeType.VED, getString(R.string.VED)));
    spinnerItems.add(new SpinnerItem(Charge.ChargeType.OTHER, getString(R.string.other)));

    ArrayAdapter<SpinnerItem> dataAdapter = new ArrayAdapter<SpinnerItem>(this,
      android.R.layout.simple_spinner_item,
      spinnerItems);

    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

    chargeTypeSpinner.setAdapter(dataAdapter);
    chargeTypeSpinner.setHint(getString(R.string.type));
    chargeTypeSpinner.setFloatingLabelText(getString(R.string.type));

    final TextInputLayout fuelLitersLabel = findViewById(R.id.editTextFuelLitersLabel);
    final TextInputLayout fuelPriceLabel = findViewById(R.id.editTextFuelPriceLabel);

    // Cattura la nascita di eventi sulla selezione dell'oggetto dal menu
    final CardView[] cards = {fuelCard, maintenanceCard, repairCard, contraventionCard, otherCard, notesCard};
    // Runs whenever the type changes. It first refreshes the tank spinner visibility, then shows
    // the cards for that type. Refuel also refreshes the unit hints and, on a new record with GPS
    // on, starts location updates and shows the localization button. Every other type stops
    // updates, so they run only while a refuel is being entered.
    chargeTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
        updateFuelTypeVisibility();
        Object selectedItem = parent.getItemAtPosition(position);

        if (selectedItem instanceof SpinnerItem) {
          Integer value = (Integer) ((SpinnerItem) selectedItem).value;

          // Visibilità per rifornimento
          if (value == Charge.ChargeType.REFUEL) {
            Long vehicleId = getSelectedVehicleId();

            updateHints(vehicleId, fuelLitersLabel, fuelPriceLabel);

            // Location is used only when creating. Editing a refuel never starts updates, so
            // auto-fill never replaces a stored station name.
            if (chargeId == null && gpsEnabled) {
              startLocationUpdates(locationManager, locationListener);

              ImageButton imageButton = findViewById(R.id.buttonLocalization);
              imageButton.setVisibility(View.VISIBLE);
              imageButton.setColorFilter(Color.rgb(149, 165, 166));
              imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                  // Turns auto-fill back on after the user typed a name, so the next location
                  // update can overwrite the station name again.
                  AddEditCharge.this.autoFillStationName = true;
                }
              });
            }

            setCardsVisibility(cards, new CardView[]{fuelCard, notesCard});

            // Visibilità per manutenzione
          } else if (value == Charge.ChargeType.MAINTENANCE) {
            if (gpsEnabled) {
              LocationUtils.stopUpdates(locationManager, locationListener);
            }

            setCardsVisibility(cards, new CardView[]{maintenanceCard, notesCard});

            // Visibilità per riparazione
          } else if (value == Charge.ChargeType.REPAIR) {
            if (gpsEnabled) {
              LocationUtils.stopUpdates(locationManager, locationListener);
            }

            setCardsVisibility(cards, new CardView[]{repairCard, notesCard});

            // Visibilità per posteggio
          } else if (value == Charge.ChargeType.PARKING) {
            if (gpsEnabled) {
              LocationUtils.stopUpdates(locationManager, locationListener);
            }

            setCardsVisibility(cards, new CardView[]{notesCard});

            // Visibilità per pedaggio
          } else if (value == Charge.ChargeType.TOLL) {
            if (gpsEnabled) {
              LocationUtils.stopUpdates(locationManager, locationListener);
            }

            setCardsVisibility(cards, new CardView[]{notesCard});

            // Visibilità per sanzione
          } else if (value == Charge.ChargeType.CONTRAVENTION) {
            if (gpsEnabled) {
              LocationUtils.stopUpdates(locationManager, locationListener);
            }

            setCardsVisibility(cards, new CardView[]{contraventionCard, notesCard});

            // Visibilità per lavaggio
          } else if (value == Charge.ChargeType.WASH) {
            if (gpsEnabled) {
              LocationUtils.stopUpdates(locationManager, locationListener);
            }

            setCardsVisibility(cards, new CardView[]{notesCard});

            // Visibilità per gomme
          } else if (value == Charge.ChargeType.TYRES) {
            if (gpsEnabled) {
              LocationUtils.stopUpdates(locationManager, locationListener);
            }

            setCardsVisibility(cards, new CardView[]{notesCard});
            // Visibilità per assicurazione RC Auto
          } else if (value == Charge.ChargeType.INSURANCE) {
            if (gpsEnabled) {
              LocationUtils.stopUpdates(locationManager, locationListener);
            }

            setCardsVisibility(cards, new CardView[]{notesCard});

            // Visibilità per revisione
          } else if (value == Charge.ChargeType.INSPECTION) {
            if (gpsEnabled) {
              LocationUtils.stopUpdates(locationManager, locationListener);
            }

            setCardsVisibility(cards, new CardView[]{notesCard});

            // Visibilità per bollo auto
          } else if (value == Charge.ChargeType.VED) {
            if (gpsEnabled) {
              LocationUtils.stopUpdates(locationManager, locationListener);
            }

            setCardsVisibility(cards, new CardView[]{notesCard});

            // Visibilità per altri costi
          } else if (value == Charge.ChargeType.OTHER) {
            if (gpsEnabled) {
              LocationUtils.stopUpdates(locationManager, locationListener);
            }

            setCardsVisibility(cards, new CardView[]{otherCard, notesCard});
          }
        } else {
          if (gpsEnabled) {
            LocationUtils.stopUpdates(locationManager, locationListener);
          }

          setCardsVisibility(cards, null);
        }
      }

      @Override
      public void onNothingSelected(final AdapterView<?> parent) {
        setCardsVisibility(cards, null);
      }
    });

    // Default units until a vehicle is known; updateHints replaces them once a vehicle and a tank
    // are selected.
    fuelLitersLabel.setHint(getString(R.string.liters, " (L)"));
    fuelPriceLabel.setHint(getString(R.string.fuelPrice, " (\u20ac / L)"));

    // Crea istanza lista serbatoio
    this.tankSpinner = findViewById(R.id.spinnerTankSelection);
    tankSpinner.setHint(getString(R.string.tank));
    tankSpinner.setFloatingLabelText(getString(R.string.tank));

    // The tank matters for dual-tank vehicles, where updateHints reads the tank's text to pick
    // litre, kWh or kg labels. With no selection the litre labels return.
    this.tankSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
      @Override
      public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
        Long vehicleId = getSelectedVehicleId();

        updateHints(vehicleId, fuelLitersLabel, fuelPriceLabel);
      }

      @Override
      public void onNothingSelected(final AdapterView<?> parent) {
        fuelLitersLabel.setHint(getString(R.string.liters, " (L)"));
        fuelPriceLabel.setHint(getString(R.string.fuelPrice, " (\u20ac / L)"));
      }
    });

    // Pulsanti di pieno rapido
    findViewById(R.id.button50euros).setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        fillCost50(view);
      }
    });

    findViewById(R.id.button20euros).setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        fillCost20(view);
      }
    });

    findViewById(R.id.button10euros).setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        fillCost10(view);
      }
    });

    findViewById(R.id.button5euros).setOnClickListener(new View.OnClickListener() {
      public void onClick(View view) {
        fillCost5(view);
      }
    });

    this.litersInput.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Avvia il calcolo automatico se abilitato
        if (fuelPriceEnabled && litersInput.isFocused()) {
          recalculateFuelFields(fuelCalcOrder, litersInput);
        }
      }

      @Override
      public void afterTextChanged(Editable s) {}
    });

    this.priceInput.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Avvia il calcolo automatico se abilitato
        if (fuelPriceEnabled && priceInput.isFocused()) {
          recalculateFuelFields(fuelCalcOrder, priceInput);
        }
      }

      @Override
      public void afterTextChanged(Editable s) {}
    });

    this.placeFuelInput = findViewById(R.id.editTextPlaceFuel);

    this.placeFuelInput.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Only typing by the user, with the field focused, turns auto-fill off. Names written by
        // the location listener or by loading a stored refuel leave it on.
        if (placeFuelInput.isFocused()) {
          // Imposta su false per disabilitare la modalità automatica su nome del distributore
          autoFillStationName = false;
        }
      }

      @Override
      public void afterTextChanged(Editable s) {}
    });

    // Stored station names become autocomplete suggestions. When getAll returns null the field
    // still works, just without suggestions. On save the typed text is matched to a station by
    // exact name.
    List<GasStation> gasStations = DBAdapterGasStation.getInstance(this).getAll();
    List<String> gasStationTitles;

    if (gasStations != null) {
      gasStationTitles = new ArrayList<>();
      for (GasStation st : gasStations) {
        gasStationTitles.add(st.getName());
      }

      ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, gasStationTitles);
      this.placeFuelInput.setAdapter(adapter);
    }

    this.maintenanceDescriptionInput = findViewById(R.id.editTextDescriptionMaintenance);
    this.repairDescriptionInput = findViewById(R.id.editTextDescriptionRepair);
    this.mechanicInput = findViewById(R.id.editTextMechanic);
    this.reasonInput = findViewById(R.id.editTextReasonContravention);
    this.verbalInput = findViewById(R.id.editTextVerbalContravention);
    this.registerInput = findViewById(R.id.editTextRegisterContravention);
    this.otherDescriptionInput = findViewById(R.id.editTextDescriptionOtherCharge);

    List<ChargeOther> chargeOtherList = DBAdapterChargeOther.getInstance(this).getAll();
    List<String> chargeOtherDescriptions;

    // Descriptions of earlier other-cost details become suggestions in the same way; a repeated
    // description is added as many times as it occurs.
    if (chargeOtherList != null) {
      chargeOtherDescriptions = new ArrayList<>();
      for (ChargeOther co : chargeOtherList) {
        chargeOtherDescriptions.add(co.getDescription());
      }

      ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, chargeOtherDescriptions);
      this.otherDescriptionInput.setAdapter(adapter);
    }

    this.distanceRow = findViewById(R.id.rowDistance);
    this.distanceInput = findViewById(R.id.editTextDistance);
    this.odometerSpinner = findViewById(R.id.spinnerOdometer);

    // Modalità contachilometri: 0 parziale e totale, 1 solo parziale, altrimenti solo totale
    int odometerMode = 0;
    this.distanceRow.setVisibility(View.VISIBLE);

    List<SpinnerItem> values;

    // Mode 0 lists partial (true) first and total (false) second. Edit loading relies on this
    // order, choosing index 0 for a partial reading and 1 for a total one, and the save action
    // reads the Boolean back as the partial flag.
    if (odometerMode == 0) {
      values = new ArrayList<>(2);
      values.add(new SpinnerItem(true, getString(R.string.partial)));
      values.add(new SpinnerItem(false, getString(R.string.total)));
    } else if (odometerMode == 1) {
      values = new ArrayList<>(1);
      values.add(new SpinnerItem(true, getString(R.string.partial)));
    } else {
      values = new ArrayList<>(1);
      values.add(new SpinnerItem(false, getString(R.string.total)));
    }

    setSpinnerItems(odometerSpinner, values);
    odometerSpinner.setSelection(0);

    this.notesInput = findViewById(R.id.editTextNotes);
    ((TextInputLayout) findViewById(R.id.editTextNotesLabel)).setHint(getString(R.string.notes, ""));

    // Mostra lo spinner del veicolo quando il veicolo va scelto dall'utente
    if (hasVehicleSpinner) {
      this.vehicleSpinner = findViewById(R.id.spinnerVehicleSelection);
      this.vehicleSpinner.setVisibility(View.VISIBLE);
      // A vehicle change rebuilds the tank options for that vehicle's fuel type, then reapplies
      // tank visibility and unit hints. With no vehicle selected, the tank options are left alone
      // and the litre labels return.
      this.vehicleSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long id) {
          Long vehicleId = getSelectedVehicleId();

          updateFuelTypeOptions(vehicleId);
          updateFuelTypeVisibility();
          updateHints(vehicleId, fuelLitersLabel, fuelPriceLabel);
        }

        @Override
        public void onNothingSelected(final AdapterView<?> parent) {
          updateFuelTypeOptions(null);
          updateFuelTypeVisibility();
          updateHints(null, fuelLitersLabel, fuelPriceLabel);
        }
      });

      // Each entry carries the vehicle id as its value and shows manufacturer and model;
      // getSelectedVehicleId casts that value back to Long. If getAll returns null the spinner is
      // empty and no vehicle can be chosen, so save stops at the vehicle check.
      List<Vehicle> vehicleList = DBAdapterVehicle.getInstance(this).getAll();
      List<SpinnerItem> vehicleTitles = new ArrayList<>();

      if (vehicleList != null) {
        for (Vehicle vehicle : vehicleList) {
          vehicleTitles.add(new SpinnerItem(vehicle.getId(), vehicle.getManufacturer() + " " + vehicle.getModel()));
        }
      }

      ArrayAdapter<SpinnerItem> adapter = new ArrayAdapter<SpinnerItem>(this,
        android.R.layout.simple_spinner_item,
        vehicleTitles);

      adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

      vehicleSpinner.setAdapter(adapter);
      vehicleSpinner.setHint(getString(R.string.vehicle));
      vehicleSpinner.setFloatingLabelText(getString(R.string.vehicle));

      // Se c'è al massimo un veicolo lo seleziono direttamente, poi nascondo il tipo attività
      int count = adapter.getCount();

      if (count <= 1) {
        vehicleSpinner.setSelection(count);
      }

      // In this mode the type comes from the intent, so its spinner is hidden and its frame shrunk
      // to zero size to free the space. The switch below selects that type and uses its name as
      // the screen title. An unknown chargeType matches no case and leaves the type unselected.
      chargeTypeSpinner.setVisibility(View.INVISIBLE);

      LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, 0);
      findViewById(R.id.frameChargeType).setLayoutParams(p);

      if (chargeType != null) {
        switch (chargeType) {
          case Charge.ChargeType.REFUEL:
            selectSpinnerValue(chargeTypeSpinner, Charge.ChargeType.REFUEL);
            setTitle(getString(R.string.refuel).intern());
            break;
          case Charge.ChargeType.MAINTENANCE:
            selectSpinnerValue(chargeTypeSpinner, Charge.ChargeType.MAINTENANCE);
            setTitle(getString(R.string.maintenance).intern());
            break;
          case Charge.ChargeType.REPAIR:
            selectSpinnerValue(chargeTypeSpinner, Charge.ChargeType.REPAIR);
            setTitle(getString(R.string.repair).intern());
            break;
          case Charge.ChargeType.PARKING:
            selectSpinnerValue(chargeTypeSpinner, Charge.ChargeType.PARKING);
            setTitle(getString(R.string.parking).intern());
            break;
          case Charge.ChargeType.TOLL:
            selectSpinnerValue(chargeTypeSpinner, Charge.ChargeType.TOLL);
            setTitle(getString(R.string.toll).intern());
            break;
          case Charge.ChargeType.CONTRAVENTION:
            selectSpinnerValue(chargeTypeSpinner, Charge.ChargeType.CONTRAVENTION);
            setTitle(getString(R.string.contravention).intern());
            break;
          case Charge.ChargeType.WASH:
            selectSpinnerValue(chargeTypeSpinner, Charge.ChargeType.WASH);
            setTitle(getString(R.string.wash).intern());
            break;
          case Charge.ChargeType.TYRES:
            selectSpinnerValue(chargeTypeSpinner, Charge.ChargeType.TYRES);
            setTitle(getString(R.string.tyres).intern());
            break;
          case Charge.ChargeType.INSURANCE:
            selectSpinnerValue(chargeTypeSpinner, Charge.ChargeType.INSURANCE);
            setTitle(getString(R.string.RCA).intern());
            break;
          case Charge.ChargeType.INSPECTION:
            selectSpinnerValue(chargeTypeSpinner, Charge.ChargeType.INSPECTION);
            setTitle(getString(R.string.inspection).intern());
            break;
          case Charge.ChargeType.VED:
            selectSpinnerValue(chargeTypeSpinner, Charge.ChargeType.VED);
            setTitle(getString(R.string.VED).intern());
            break;
          case Charge.ChargeType.OTHER:
            selectSpinnerValue(chargeTypeSpinner, Charge.ChargeType.OTHER);
            setTitle(getString(R.string.other).intern());
            break;
        }
      }
    }

    // Only screens opened for a known vehicle get the up arrow, which onOptionsItemSelected
    // handles with NavUtils.navigateUpFromSameTask.
    if (!hasVehicleSpinner) {
      assert getDelegate().getSupportActionBar() != null;
      getDelegate().getSupportActionBar().setDisplayHomeAsUpEnabled(true);

      getDelegate().getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);
    }

    // Runs in every mode. With no vehicle id yet, updateFuelTypeOptions returns at once. The
    // visibility call shows the tank spinner only for a refuel on a dual-tank vehicle.
    updateFuelTypeOptions(getSelectedVehicleId());
    updateFuelTypeVisibility();

    // In caso stiamo modificando un inserimento
    if (chargeId != null) {
      setTitle(getString(R.string.editCharge));
      // Estraggo il record dal database
      charge = DBAdapterCharge.getInstance(this).get(chargeId);

      // Se il record esiste popolo i campi del form
      if (charge != null) {
        Logger.logVerbose(logTag, "Loading charge: " + charge);
        dateInput.setText(DateUtils.formatMillis(charge.getDate(), "dd/MM/yyyy"));

        if (charge.getCost() != null) {
          costInput.setText(formatNumber(charge.getCost()));
        }

        if (charge.getNotes() != null) {
          notesInput.setText(charge.getNotes());
        }

        if (charge.getDistance() != null) {
          distanceInput.setText(formatNumber(charge.getDistance()));
        }

        // A null partial flag keeps the spinner at index 0, partial, as selected earlier in
        // onCreate.
        if (charge.isPartial() != null) {
          if (charge.isPartial()) {
            odometerSpinner.setSelection(0);
          } else {
            odometerSpinner.setSelection(1);
          }
        }

        if (charge.getImage() != null) {
          imagePath = charge.getImage();

          // Reading the image needs storage permission. Without it, request code 3 asks for it and
          // onRequestPermissionsResult loads the preview once granted. imagePath is set before the
          // check, so the image stays attached either way.
          if (ContextCompat.checkSelfPermission(getBaseContext(), android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
              new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE},
              3);
          } else {
            loadImagePreview();
          }
        }

        // Each branch selects the stored type, which shows the matching cards through the type
        // listener, then copies the type-specific child fields when a child exists. The child is
        // cast according to the type, so getChild must return the class that matches getType.
        switch (charge.getType()) {
          // Caso operazione di rifornimento
          case Charge.ChargeType.REFUEL:
            selectSpinnerValue(chargeTypeSpinner, Charge.ChargeType.REFUEL);
            // When present, the tank is selected by value among the options built for this
            // vehicle; a value absent from those options leaves the tank selection unchanged.
            // Litres and price go through formatNumber, so a stored 0 shows as an empty field.
            final ChargeRefuel chargeRefuel = (ChargeRefuel) charge.getChild();

            // Se è presente il dettaglio del rifornimento
            if (chargeRefuel != null) {
              // Selezione tipo di carburante
              selectSpinnerValue(tankSpinner, chargeRefuel.getTank());

              // Imposto i relativi valori all"interno dei campi del form
              if (chargeRefuel.getLiters() != null) {
                litersInput.setText(formatNumber(chargeRefuel.getLiters()));
              }

              if (chargeRefuel.getPrice() != null) {
                priceInput.setText(formatNumber(chargeRefuel.getPrice()));
              }

              // Only the station id is stored with the refuel, so the name is looked up for
              // display; if that station no longer exists the field stays empty.
              if (chargeRefuel.getPlaceId() != null) {
                // Ottengo il distributore con l'id selezionato
                GasStation gasStation = DBAdapterGasStation.getInstance(this).get(chargeRefuel.getPlaceId());

                if (gasStation != null) {
                  placeFuelInput.setText(gasStation.getName());
                }
              }
            }
            break;
          // Caso operazione di manutenzione
          case Charge.ChargeType.MAINTENANCE:
            selectSpinnerValue(chargeTypeSpinner, Charge.ChargeType.MAINTENANCE);
            final ChargeMaintenance chargeMaintenance = (ChargeMaintenance) charge.getChild();

            // Se è presente il dettaglio della manutenzione
            if (chargeMaintenance != null) {
              // Imposto i relativi valori all"interno dei campi del form
              maintenanceDescriptionInput.setText(chargeMaintenance.getDescription());
            }
            break;
          // Caso operazione di riparazione
          case Charge.ChargeType.REPAIR:
            selectSpinnerValue(chargeTypeSpinner, Charge.ChargeType.REPAIR);
            final ChargeRepair chargeRepair = (ChargeRepair) charge.getChild();

            // Se è presente il dettaglio della riparazione
            if (chargeRepair != null) {
              // Imposto i relativi valori all"interno dei campi del form
              repairDescriptionInput.setText(chargeRepair.getDescription());
              if (chargeRepair.getMechanic() != null) {
                mechanicInput.setText(chargeRepair.getMechanic());
              }
            }
            break;
          // Caso operazione di pagamento dei parcheggi
          case Charge.ChargeType.PARKING:
            selectSpinnerValue(chargeTypeSpinner, Charge.ChargeType.PARKING);
            break;
          // Caso operazione di pagamento dei pedaggi autostradali
          case Charge.ChargeType.TOLL:
            selectSpinnerValue(chargeTypeSpinner, Charge.ChargeType.TOLL);
            break;
          // Caso operazione di sanzione
          case Charge.ChargeType.CONTRAVENTION:
            selectSpinnerValue(chargeTypeSpinner, Charge.ChargeType.CONTRAVENTION);

            final ChargeContravention chargeContravention = (ChargeContravention) charge.getChild();

            // Se è presente il dettaglio della sanzione
            if (chargeContravention != null) {
              // Imposto i relativi valori all"interno dei campi del form
              if (chargeContravention.getReason() != null) {
                reasonInput.setText(chargeContravention.getReason());
              }
              if (chargeContravention.getVerbal() != null) {
                verbalInput.setText(chargeContravention.getVerbal());
              }
              if (chargeContravention.getRegister() != null) {
                registerInput.setText(chargeContravention.getRegister());
              }
            }
            break;
          // Caso operazione di lavaggio
          case Charge.ChargeType.WASH:
            selectSpinnerValue(chargeTypeSpinner, Charge.ChargeType.WASH);
            break;
          // Caso operazione di controllo/cambio gomme
          case Charge.ChargeType.TYRES:
            selectSpinnerValue(chargeTypeSpinner, Charge.ChargeType.TYRES);
            break;
          // Caso operazione di Rinnovo dell'assicurazione RC Auto
          case Charge.ChargeType.INSURANCE:
            selectSpinnerValue(chargeTypeSpinner, Charge.ChargeType.INSURANCE);
            break;
          // Caso operazione di Revisione automobilistica
          case Charge.ChargeType.INSPECTION:
            selectSpinnerValue(chargeTypeSpinner, Charge.ChargeType.INSPECTION);
            break;
          // Caso operazione di Pagamento bollo automobilistico
          case Charge.ChargeType.VED:
            selectSpinnerValue(chargeTypeSpinner, Charge.ChargeType.VED);
            break;
          // Caso altri costi
          case Charge.ChargeType.OTHER:
            selectSpinnerValue(chargeTypeSpinner, Charge.ChargeType.OTHER);

            final ChargeOther chargeOther = (ChargeOther) charge.getChild();

            // Se è presente il dettaglio dell'altro costo
            if (chargeOther != null) {
              // Imposto i relativi valori all"interno dei campi del form
              otherDescriptionInput.setText(chargeOther.getDescription());
            }
            break;
        }
      }
    }
  }

  /**
   * For a new record already set to Refuel, each start resumes location updates, matching onStop,
   * which stops them on every stop. Edits and disabled GPS skip this.
   */
  @Override
  public void onStart() {
    super.onStart();

    if (chargeId == null && gpsEnabled) {
      // Avvio la rilevazione della posizione se è selezionato il rifornimento
      Object item = chargeTypeSpinner.getSelectedItem();

      if (item instanceof SpinnerItem) {
        Integer selectedChargeType = (Integer) ((SpinnerItem) item).value;

        if (selectedChargeType == Charge.ChargeType.REFUEL) {
          // Without permission this asks with code 2, and startLocationUpdates below asks again
          // with the same code; the grant handler for code 2 then starts both providers.
          if (ContextCompat.checkSelfPermission(getBaseContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this,
              new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
              2);
          }

          startLocationUpdates(locationManager, locationListener);
        }
      }
    }
  }

  /**
   * The ad banner follows the licence. Without pro access a banner is added once and kept in
   * adView; with pro access an existing banner is destroyed and hidden. Any remaining adView is
   * then resumed, pairing with the pause in onPause.
   */
  @Override
  public void onResume() {
    super.onResume();

    boolean purchased = LicenseManager.hasProAccess(this);

    if (!purchased && adView == null) {
      adView = AdBanner.addBannerAd((FrameLayout) findViewById(R.id.adsLayout), this.getApplicationContext());
    } else if (purchased && adView != null) {
      adView.destroy();
      adView.setVisibility(View.GONE);
    }

    if (adView != null) {
      adView.resume();
    }
  }

  /**
   * Pauses the banner before the superclass call, mirroring onResume, which resumes it after the
   * superclass call.
   */
  @Override
  public void onPause() {
    // Metto in pausa il banner
    if (adView != null) {
      adView.pause();
    }

    super.onPause();
  }

  /**
   * Stops location updates on every stop when GPS is enabled, whatever the selected type; onStart
   * restarts them when the screen returns to a new refuel.
   */
  @Override
  public void onStop() {
    super.onStop();

    // Se l"attività è in pausa disattivo le callback del GPS per ottimizzare la carica del device
    if (gpsEnabled) {
      LocationUtils.stopUpdates(locationManager, locationListener);
    }
  }

  /**
   * Releases the banner before the superclass tears the activity down.
   */
  @Override
  public void onDestroy() {
    if (adView != null) {
      adView.destroy();
    }
    super.onDestroy();
  }

  /**
   * monthOfYear is zero-based, so a month below 9 gets a leading zero before 1 is added. Example:
   * day 5 with monthOfYear 8 gives "05/09/" followed by the year, and monthOfYear 11 gives "12"
   * with no padding. The result matches the dd/MM/yyyy pattern the save action parses.
   */
  @Override
  public void onDateSet(final DatePicker view, final int year, final int monthOfYear, final int dayOfMonth) {
    String date = "";
    if (dayOfMonth < 10) {
      date = date + "0";
    }
    date = date + dayOfMonth + "/";

    if (monthOfYear < 9) {
      date = date + "0";
    }

    date = date + (monthOfYear + 1) + "/";
    date = date + year;

    dateInput.setText(date);
  }

  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    getMenuInflater().inflate(R.menu.save, menu);

    return true;
  }

  /**
   * Handles the up arrow and the save action; every save path returns true, so the item is
   * consumed whether or not the save succeeded. Save builds the charge from the form, then checks
   * in order: vehicle, required date, cost and type, odometer order, and type-specific data. The
   * first failure shows a toast and keeps the form open.
   */
  @Override
  public boolean onOptionsItemSelected(final MenuItem menuItem) {
    // Get clicked item id
    int id = menuItem.getItemId();

    if (id == android.R.id.home) {
      NavUtils.navigateUpFromSameTask(this);

      return true;
    } else if (id == R.id.action_save) {
      // When editing, the loaded record is reused so it keeps its id; a new record starts empty
      // here.
      if (this.charge == null) {
        this.charge = new Charge();
      }

      // Inizializzo o ricreo il WeakEntity associato
      this.charge.setVehicleId(getSelectedVehicleId());
      this.charge.setImage(imagePath);

      // Uses the same dd/MM/yyyy pattern the field is filled with; a null result makes the
      // required-data check below reject the save.
      this.charge.setDate(DateUtils.parseToMillis(this.dateInput.getText().toString(), "dd/MM/yyyy"));

      // Any parse failure, including an empty field, leaves cost null, which the required check
      // rejects. Float.valueOf expects a dot as the decimal separator, and formatNumber writes
      // numbers that way.
      try {
        this.charge.setCost(Float.valueOf(this.costInput.getText().toString()));
      } catch (Exception e) {
        this.charge.setCost(null);
      }

      // Note facoltative
      String notes = this.notesInput.getText().toString().trim();
      this.charge.setNotes((notes.isEmpty() ? null : notes));

      // Distance is optional; a null distance skips the odometer order checks.
      try {
        this.charge.setDistance(Float.valueOf(this.distanceInput.getText().toString()));
      } catch (Exception e) {
        this.charge.setDistance(null);
      }

      // The selected entry's value is the partial flag: true for a partial reading, false for a
      // total one.
      SpinnerItem selectedOdometer = (SpinnerItem) odometerSpinner.getSelectedItem();
      this.charge.setPartial((Boolean) selectedOdometer.value);

      Object item = chargeTypeSpinner.getSelectedItem();
      Integer selectedChargeType = null;

      // The type decides which child entity is built. Types without details store a null child,
      // and a value outside the known types clears the type so the required check fails.
      if (item instanceof SpinnerItem) {
        selectedChargeType = (Integer) ((SpinnerItem) item).value;
        this.charge.setType(selectedChargeType);

        // Check the selected option to build the matching WeakEntity
        switch (selectedChargeType) {
          case Charge.ChargeType.REFUEL:
            ChargeRefuel chargeRefuel = new ChargeRefuel();

            // Ottengo il tipo di carburante selezionato parsando l"intero
            item = tankSpinner.getSelectedItem();
            // With no SpinnerItem selected the tank is null, and the refuel check rejects the save
            // later.
            chargeRefuel.setTank(item instanceof SpinnerItem ? (Integer) ((SpinnerItem) item).value : null);

            // Get input data
            try {
              chargeRefuel.setLiters(Float.valueOf(this.litersInput.getText().toString()));
            } catch (Exception e) {
              chargeRefuel.setLiters(null);
            }

            try {
              chargeRefuel.setPrice(Float.valueOf(this.priceInput.getText().toString()));
            } catch (Exception e) {
              chargeRefuel.setPrice(null);
            }

            // Ottengo il nome dal suo widget e cerco il suo id, potrebbe infatti essere nuovo
            String placeTitle = placeFuelInput.getText().toString().trim();
            // An exact name match reuses that station's id. A non-empty name with no match leaves
            // placeId null, and validation then creates the station from it.
            GasStation station = DBAdapterGasStation.getInstance(this).getByName(placeTitle);

            chargeRefuel.setPlaceId(station == null ? null : station.getId());

            this.charge.setChild(chargeRefuel);
            break;
          case Charge.ChargeType.MAINTENANCE:
            ChargeMaintenance chargeMaintenance = new ChargeMaintenance();

            String description = maintenanceDescriptionInput.getText().toString().trim();

            // Assign its values
            chargeMaintenance.setDescription(description.isEmpty() ? null : description);
            this.charge.setChild(chargeMaintenance);
            break;
          case Charge.ChargeType.REPAIR:
            ChargeRepair chargeRepair = new ChargeRepair();

            // Assign its values
            description = repairDescriptionInput.getText().toString().trim();
            chargeRepair.setDescription(description.isEmpty() ? null : description);

            String mechanic = mechanicInput.getText().toString().trim();
            chargeRepair.setMechanic(mechanic.isEmpty() ? null : mechanic);
            this.charge.setChild(chargeRepair);
            break;
          case Charge.ChargeType.PARKING:
            this.charge.setChild(null);
            break;
          case Charge.ChargeType.TOLL:
            this.charge.setChild(null);
            break;
          case Charge.ChargeType.CONTRAVENTION:
            ChargeContravention chargeContravention = new ChargeContravention();

            // Assign its values
            String reason = this.reasonInput.getText().toString().trim();
            chargeContravention.setReason(reason.isEmpty() ? null : reason);

            String verbal = this.verbalInput.getText().toString().trim();
            chargeContravention.setVerbal(verbal.isEmpty() ? null : verbal);

            String register = this.registerInput.getText().toString().trim();
            chargeContravention.setRegister(register.isEmpty() ? null : register);
            this.charge.setChild(chargeContravention);
            break;
          case Charge.ChargeType.WASH:
            this.charge.setChild(null);
            break;
          case Charge.ChargeType.TYRES:
            this.charge.setChild(null);
            break;
          case Charge.ChargeType.INSURANCE:
            this.charge.setChild(null);
            break;
          case Charge.ChargeType.INSPECTION:
            this.charge.setChild(null);
            break;
          case Charge.ChargeType.VED:
            this.charge.setChild(null);
            break;
          case Charge.ChargeType.OTHER:
            ChargeOther chargeOther = new ChargeOther();

            // Assegno il suo valore
            description = otherDescriptionInput.getText().toString().trim();
            chargeOther.setDescription(description.isEmpty() ? null : description);
            this.charge.setChild(chargeOther);
            break;
          default:
            this.charge.setType(null);
            this.charge.setChild(null);
            break;
        }
      } else {
        this.charge.setType(null);
        this.charge.setChild(null);
      }

      // Reloaded from the database because this.charge has just been overwritten from the form.
      // Only its id is used, to keep the edited record out of the odometer neighbour queries.
      final Charge oldCharge = this.chargeId != null
        ? DBAdapterCharge.getInstance(this).get(this.chargeId)
        : null;

      if (this.charge.getVehicleId() == null) {
        Toast.makeText(this,
          getString(R.string.enterAllRequiredData),
          Toast.LENGTH_SHORT).show();

        return true;
      }

      if (this.charge.getDate() == null || this.charge.getCost() == null || this.charge.getType() == null) {
        Toast.makeText(this,
          getString(R.string.enterAllRequiredData),
          Toast.LENGTH_SHORT).show();

        return true;
      } else {
        // Controllo correttezza parziale della distanza percorsa prima del salvataggio
        boolean validPartialDistance = true;

        if (this.charge != null) {
          final Charge currentEntity = this.charge;

          if (currentEntity != null && currentEntity.getDistance() != null) {
            final Boolean isPartial = currentEntity.isPartial();
            final Long oldRowId = oldCharge != null ? oldCharge.getId() : null;
            // This selection finds the earliest total (non-partial) reading of the vehicle dated
            // on or after this charge. The record being edited is excluded, so
            // it is not compared with its own saved value.
            final String nextChargeSelection = "date>=" + currentEntity.getDate()
              + " AND partial=0 AND distance IS NOT NULL" + (oldRowId != null ? " AND id!=" + oldRowId : "");

            // Se il chilometraggio non è parziale
            // Non deve essere inferiore al precedente
            //
            // Ottengo il primo record successivo alla data di quello corrente
            List<Charge> chargesList = DBAdapterCharge.getInstance(this)
              .getVehicleCharges(currentEntity.getVehicleId(),
                nextChargeSelection,
                "date ASC",
                "1");

            // Null when the vehicle has no later total reading, which disables the upper bound.
            Charge nextEntity = chargesList != null && !chargesList.isEmpty()
              ? chargesList.get(0)
              : null;

            // This selection finds the latest total reading dated on or before this charge, again
            // excluding the record being edited.
            final String prevChargeSelection = "date<=" + currentEntity.getDate()
              + " AND partial=0 AND distance IS NOT NULL" + (oldRowId != null ? " AND id!=" + oldRowId : "");

            // Ottengo l'ultimo record precedente alla data di quello corrente
            chargesList = DBAdapterCharge.getInstance(this)
              .getVehicleCharges(currentEntity.getVehicleId(),
                prevChargeSelection,
                "date DESC",
                "1");

            // Null when the vehicle has no earlier total reading, which disables the lower bound.
            Charge prevEntity = chargesList != null && !chargesList.isEmpty()
              ? chargesList.get(0)
              : null;

            // Example with total readings of 1000 before and 1500 after: a total of 1200 passes,
            // 900 fails against the earlier reading, and 1600 fails against the later one. The
            // lower bound applies only to total readings, but the upper bound applies to partial
            // ones too, so a partial 1600 also fails. A reading dated the same as this charge is
            // caught by both queries.
            if ((!isPartial && prevEntity != null && currentEntity.getDistance() < prevEntity.getDistance())
              || (nextEntity != null && currentEntity.getDistance() > nextEntity.getDistance())) {
              validPartialDistance = false;
            }
          }
        } else {
          validPartialDistance = false;
        }

        if (!validPartialDistance) {
          Toast.makeText(this,
            getString(R.string.invalidDistance),
            Toast.LENGTH_SHORT).show();

          return true;
        } else {
          // Type-specific checks and gas station updates run only after the generic checks pass,
          // and before the charge is written, so a station created here already has the id the
          // refuel will reference.
          switch (charge.getType()) {
            case Charge.ChargeType.REFUEL:
              // Controllo la presenza di informazioni sufficienti ad effettuare un inserimento
              final ChargeRefuel chargeRefuel = (ChargeRefuel) this.charge.getChild();

              if (chargeRefuel != null) {
                // Controllo la presenza del tipo di serbatoio, che è necessario per gestire le
                // differenze di Carburante
                if (chargeRefuel.getTank() == null) {
                  Toast.makeText(this,
                    getString(R.string.enterAllRequiredData),
                    Toast.LENGTH_SHORT).show();

                  return true;
                } else {
                  // Controllo della presenza del nuovo Distributore
                  String value = placeFuelInput.getText().toString().trim();

                  // Se l"utente ha inserito del testo: un nome non trovato nella lista crea il
                  // distributore, uno trovato ne aggiorna le coordinate
                  if (!value.isEmpty()) {
                    // A new station gets only its name, with null coordinates and accuracy; a
                    // later refuel there with a location fix takes the branch below and fills them
                    // in.
                    if (chargeRefuel.getPlaceId() == null) {
                      // Inserisco il valore del distributore all"interno del database
                      chargeRefuel.setPlaceId(DBAdapterGasStation.getInstance(this)
                        .create(new GasStation(null,
                          value,
                          null,
                          null,
                          null)));
                    } else if (chargeRefuel.getPlaceId() != null && lastLocation != null) {
                      // Ottengo il distributore con l"id selezionato
                      final Long gasStationId = chargeRefuel.getPlaceId();
                      // Reached only with a location fix; without one, an existing station keeps
                      // its stored coordinates.
                      final GasStation gasStation = DBAdapterGasStation.getInstance(this)
                        .get(gasStationId);

                      if (gasStation != null) {
                        // Se il distributore analizzato era stato inizialmente salvato senza
                        // alcuna coordinata tecnica
                        if (gasStation.getLatitude() == null) {
                          gasStation.setLatitude(lastLocation.getLatitude());
                          gasStation.setLongitude(lastLocation.getLongitude());
                          gasStation.setAccuracy(lastLocation.getAccuracy());

                          // A refused station update is ignored so that the charge is still saved.
                          try {
                            // aggiorno il distributore
                            DBAdapterGasStation.getInstance(this).update(gasStationId, gasStation);
                          } catch (OperationNotAllowedException e1) {
                          } // Ignora le eccezioni
                        } else {
                          // Calcola il margine di scarto tra la posizione salvata
                          final float accuracyThreshold = 250;
                          // distanceBetween writes metres into results[0], and Location accuracy
                          // is a radius in metres where smaller means more precise. Example with a
                          // stored accuracy of 80: a fix 300 m away opens the dialog; a fix 100 m
                          // away with accuracy 30 replaces the coordinates; the same fix with
                          // accuracy 120 changes nothing.
                          final float newAccuracy = lastLocation.getAccuracy();
                          final float accuracy = gasStation.getAccuracy();
                          final float[] results = new float[3];

                          Location.distanceBetween(lastLocation.getLatitude(),
                            lastLocation.getLongitude(),
                            gasStation.getLatitude(),
                            gasStation.getLongitude(),
                            results);

                          // Controlliamo se la precisione dei dati per il gas station è
                          // considerevolmente peggiorata, da consigliare la sostituzione
                          if (results[0] > accuracyThreshold) {
                            // The station id and the distance travel in the bundle, and request
                            // code 7 routes the answer to onResult, which updates the station. The
                            // flag set here stops this save from finishing the activity, because
                            // onResult finishes it after the answer.
                            final Bundle bundle = new Bundle();
                            bundle.putLong("gasStationId", gasStationId);
                            bundle.putFloat("distance", results[0]);
                            this.pendingCoordinateUpdate = true;

                            new ConfirmDialog(this,
                              this,
                              getString(R.string.gasStation),
                              getString(R.string.replaceCoordinates, LocationUtils.formatDistance(results[0])),
                              7 /* requestCode */,
                              bundle);

                            // Se la precisione del nuovo modello è migliore della precedente
                          } else if (newAccuracy < accuracy) {
                            // Sostituisci latitudine e longitudine
                            gasStation.setLatitude(lastLocation.getLatitude());
                            gasStation.setLongitude(lastLocation.getLongitude());
                            gasStation.setAccuracy(lastLocation.getAccuracy());

                            try {
                              // aggiorno il distributore
                              DBAdapterGasStation.getInstance(this).update(gasStationId, gasStation);
                            } catch (OperationNotAllowedException e1) {
                            } // Ignora le eccezioni
                          }
                        }
                      }
                    }
                  }
                }
              }
              break;
            case Charge.ChargeType.MAINTENANCE:
            case Charge.ChargeType.REPAIR:
            case Charge.ChargeType.PARKING:
            case Charge.ChargeType.TOLL:
            case Charge.ChargeType.CONTRAVENTION:
            case Charge.ChargeType.WASH:
            case Charge.ChargeType.TYRES:
            case Charge.ChargeType.INSURANCE:
            case Charge.ChargeType.INSPECTION:
            case Charge.ChargeType.VED:
              // These types need nothing beyond the generic checks.
              break;
            case Charge.ChargeType.OTHER:
              // Controllo la presenza di informazioni sufficienti ad effettuare un inserimento
              final ChargeOther chargeOther = (ChargeOther) this.charge.getChild();

              // La descrizione è obbligatoria per gli altri costi
              if (chargeOther == null || chargeOther.getDescription() == null) {
                Toast.makeText(this,
                  getString(R.string.enterAllRequiredData),
                  Toast.LENGTH_SHORT).show();

                return true;
              }
              break;
            default:
              Toast.makeText(this,
                getString(R.string.enterAllRequiredData),
                Toast.LENGTH_SHORT).show();

              return true;
          }

          // A null chargeId creates a record. Otherwise the record is updated, and a refused
          // update (null) shows the message and keeps the screen open.
          if (this.chargeId == null) {
            DBAdapterCharge.getInstance(this).create(this.charge);
          } else {
            try {
              // Aggiorno il record nel database
              if (DBAdapterCharge.getInstance(this).update(this.chargeId, this.charge) == null)
                throw new OperationNotAllowedException();
            } catch (OperationNotAllowedException e) {
              Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
              return true;
            }
          }

          // Debug
          Logger.logVerbose(this.logTag, "Saving charge: " + charge);

          // Se l"attività non ha il tipo di attività impostato forzo il result OK per
          // aggiornare l"activity parent
          if (!hasVehicleSpinner) {
            // The result intent carries no extras; it only tells the caller that a charge was
            // saved.
            Intent intent = new Intent();
            setResult(RESULT_OK, intent);
          }

          // Ritornare allo stack di navigazione precedente
          if (!pendingCoordinateUpdate) {
            // When the dialog is pending, the charge is already saved but the screen stays open
            // until onResult finishes it.
            finish();
          }
        }
      }
      return true;
    }

    return super.onOptionsItemSelected(menuItem);
  }

  // Ottiene l"id del veicolo selezionato mediante spinner o ricevuto dall'intent
  private Long getSelectedVehicleId() {
    // In chooser mode the id comes only from the spinner, even if the intent also carried a
    // vehicleId; with nothing selected it is null.
    if (hasVehicleSpinner) {
      Object value = vehicleSpinner.getSelectedItem();

      return value instanceof SpinnerItem
        ? (Long) ((SpinnerItem) value).value
        : null;
    } else if (vehicleId != null) {
      return vehicleId;
    } else {
      return null;
    }
  }

  // Aggiorna il tipo di carburante disponibili in base al veicolo selezionato
  private void updateFuelTypeOptions(final Long vehicleId) {
    // A null id, an unknown vehicle or a vehicle without a fuel type leaves the tank options as
    // they are.
    if (vehicleId == null) {
      return;
    }

    final Vehicle vehicle = DBAdapterVehicle.getInstance(this)
      .get(vehicleId);

    if (vehicle == null || vehicle.getFuelType() == null) {
      return;
    }

    // Tank values are positional: 1 is the vehicle's primary fuel and 2 its second one, so a
    // stored 2 means GPL, methane or electric depending on the vehicle's fuel type.
    Integer vehicleFuelType = vehicle.getFuelType();

    if (vehicleFuelType == Vehicle.FuelType.GASOLINE) {
      // Se il veicolo può avere solo benzina
      List<SpinnerItem> titles = new ArrayList<>(1);
      titles.add(new SpinnerItem(1, getString(R.string.gasoline)));

      // Imposto i titoli all"interno dello spinner
      setSpinnerItems(tankSpinner, titles);

      // Imposto l"index a 1, non c'è altra scelta
      tankSpinner.setSelection(1);
    } else if (vehicleFuelType == Vehicle.FuelType.GASOLINE_GPL) {
      // Se il veicolo può avere sia benzina che gpl
      List<SpinnerItem> titles = new ArrayList<>(2);
      titles.add(new SpinnerItem(1, getString(R.string.gasoline)));
      titles.add(new SpinnerItem(2, getString(R.string.gpl)));

      // Imposto i titoli all"interno dello spinner
      setSpinnerItems(tankSpinner, titles);
    } else if (vehicleFuelType == Vehicle.FuelType.GASOLINE_METHANE) {
      // Se il veicolo può avere sia benzina che metano
      List<SpinnerItem> titles = new ArrayList<>(2);
      titles.add(new SpinnerItem(1, getString(R.string.gasoline)));
      titles.add(new SpinnerItem(2, getString(R.string.methane)));

      // Imposto i titoli all"interno dello spinner
      setSpinnerItems(tankSpinner, titles);
    } else if (vehicleFuelType == Vehicle.FuelType.GASOLINE_ELECTRIC) {
      // Se il veicolo può avere sia benzina sia corrente elettrica
      List<SpinnerItem> titles = new ArrayList<>(2);
      titles.add(new SpinnerItem(1, getString(R.string.gasoline)));
      titles.add(new SpinnerItem(2, getString(R.string.electric)));

      // Imposto i titoli all"interno dello spinner
      setSpinnerItems(tankSpinner, titles);
    } else if (vehicleFuelType == Vehicle.FuelType.DIESEL) {
      // Se il veicolo può avere solo dielsel
      List<SpinnerItem> titles = new ArrayList<>(1);
      titles.add(new SpinnerItem(1, getString(R.string.diesel)));

      // Imposto i titoli all"interno dello spinner
      setSpinnerItems(tankSpinner, titles);

      // Imposto l"index a 1 (Gasolio), non c'è altra scelta
      tankSpinner.setSelection(1);
    } else if (vehicleFuelType == Vehicle.FuelType.ELECTRIC) {
      // Se il veicolo può avere solo corrente elettrica
      List<SpinnerItem> titles = new ArrayList<>(1);
      titles.add(new SpinnerItem(1, getString(R.string.electric)));

      // Imposto i titoli all"interno dello spinner
      setSpinnerItems(tankSpinner, titles);
      // Electric-only vehicles get a single hidden option; updateFuelTypeVisibility also keeps the
      // spinner hidden for this type.
      tankSpinner.setSelection(1);

      tankSpinner.setVisibility(View.GONE);
    } else if (vehicleFuelType == Vehicle.FuelType.OTHER) {
      // Se il veicolo può avere solo altri combustibili
      List<SpinnerItem> titles = new ArrayList<>(1);
      titles.add(new SpinnerItem(1, getString(R.string.other)));

      // Imposto i titoli all"interno dello spinner
      setSpinnerItems(tankSpinner, titles);

      // Imposto l"index a 1, non c'è altra scelta
      tankSpinner.setSelection(1);
    }
  }

  // Verifica se sia necessario lo spinner del tipo di serbatoio/carburante
  private void updateFuelTypeVisibility() {
    // The tank spinner is shown only for a refuel on a dual-tank vehicle (GPL, methane or electric
    // alongside gasoline). Single-tank vehicles have just one tank option, so the spinner stays
    // hidden, and a selection that is not a SpinnerItem hides it too.
    Object value = chargeTypeSpinner.getSelectedItem();

    if (value instanceof SpinnerItem) {
      int selectedType = (Integer) ((SpinnerItem) value).value;

      // Se è stata selezionata l"attività di rifornimento
      boolean isElementVisible = (selectedType == Charge.ChargeType.REFUEL);

      if (isElementVisible) {
        // Visibile solo per veicoli con più serbatoi (gpl, elettrico ibrido, metano)
        Vehicle vehicle = DBAdapterVehicle.getInstance(this)
          .get(this.getSelectedVehicleId());

        isElementVisible = vehicle != null
          && (vehicle.getFuelType() == Vehicle.FuelType.GASOLINE_METHANE
          || vehicle.getFuelType() == Vehicle.FuelType.GASOLINE_GPL
          || vehicle.getFuelType() == Vehicle.FuelType.GASOLINE_ELECTRIC);
      }

      // Imposto la visibilità del tipo di carburante in base ai dati rilevati
      tankSpinner.setVisibility(isElementVisible ? View.VISIBLE : View.GONE);
    } else {
      // Nascondo il selettore di tipo di carburante
      tankSpinner.setVisibility(View.GONE);
    }
  }

  // Imposta gli elementi dello spinner tramite un nuovo adapter
  private void setSpinnerItems(MaterialSpinner spinner, List<SpinnerItem> items) {
    // Each call builds a fresh adapter, replacing whatever options the spinner held before.
    ArrayAdapter<SpinnerItem> dataAdapter = new ArrayAdapter<SpinnerItem>(this,
      android.R.layout.simple_spinner_item,
      items);

    dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

    spinner.setAdapter(dataAdapter);
  }

  /**
   * Computes the third fuel value from the two most recently edited fields. Cost and litres give
   * price = cost / litres, cost and price give litres = cost / price, and litres and price give
   * cost = litres × price. The edited field is pushed into calcOrder first, and nothing is
   * computed until two different fields have been edited. Results go through formatNumber, and a
   * zero divisor clears the target field instead.
   */
  private void recalculateFuelFields(final int[] calcOrder, EditText inputField)
  {
    // Ottengo il valore corrente di costo, litri e prezzo al litro
    float fuelCost = 0;

    // Empty or unparsable text counts as 0 for all three values, so the zero-divisor checks below
    // also cover blank fields.
    try {
      fuelCost = Float.valueOf(this.costInput.getText().toString());
    } catch (Exception e) {
    }

    float fuelLiters = 0;

    try {
      fuelLiters = Float.valueOf(this.litersInput.getText().toString());
    } catch (Exception e) {
    }

    float fuelPrice = 0;

    try {
      fuelPrice = Float.valueOf(this.priceInput.getText().toString());
    } catch (Exception e) {
    }

    // Calcolo l'indice del campo appena modificato
    int fieldPressed = 0;

    // Maps the edited field to its code: 1 for cost, 2 for litres, 3 for price; any other field
    // leaves 0.
    if (inputField == this.costInput) {
      fieldPressed = 1;
    } else if (inputField == this.litersInput) {
      fieldPressed = 2;
    } else if (inputField == this.priceInput) {
      fieldPressed = 3;
    }

    // Accoda il campo premuto nella lista dei eventi occorsi (first-in, first-out)
    if (calcOrder[1] == 0) {
      calcOrder[1] = fieldPressed;
    } else if (calcOrder[1] != fieldPressed) {
      // Editing a different field shifts the newer entry into slot 0; editing the same field again
      // leaves the pair as is. Example from {0,0}: typing cost gives {0,1}, then litres gives
      // {1,2}, more litres digits keep {1,2}, and then price gives {2,3}.
      calcOrder[0] = calcOrder[1];
      calcOrder[1] = fieldPressed;
    }

    // Ricalcola il terzo valore in base agli ultimi due campi modificati
    if (calcOrder[1] == 1) {
      // Cost was edited last, after litres: a cost of 60 over 40 litres writes "1.500" into price.
      if (calcOrder[0] == 2) {
        // Ottengo il prezzo al litro e lo accodo all"interno dell"input
        if (fuelLiters == 0) {
          // Zero litres would divide by zero, so the price is cleared instead.
          this.priceInput.setText("");
        } else {
          this.priceInput.setText(formatNumber(fuelCost/fuelLiters));
        }
      } else if (calcOrder[0] == 3) {
        // Ottengo la quantità di carburante e la accodo all"interno dell"input
        if (fuelPrice == 0) {
          this.litersInput.setText("");
        } else {
          this.litersInput.setText(formatNumber(fuelCost/fuelPrice));
        }
      }
    } else if (calcOrder[1] == 2) {
      // Litres were edited last. After cost, this writes the price (60 over 40 litres gives
      // "1.500"); after price, it writes the cost (40 litres at 1.5 gives "60").
      if (calcOrder[0] == 1) {
        // Ottengo il prezzo al litro e lo accodo all"interno dell"input
        if (fuelLiters == 0) {
          this.priceInput.setText("");
        } else {
          this.priceInput.setText(formatNumber(fuelCost/fuelLiters));
        }
      } else if (calcOrder[0] == 3) {
        // Ottengo il costo e lo accodo all"interno dell"input
        this.costInput.setText(formatNumber(fuelLiters * fuelPrice));
      }
    } else if (calcOrder[1] == 3) {
      // Price was edited last. After cost, this writes the litres (60 at 1.5 gives "40"), and a
      // zero price clears litres; after litres, it writes the cost.
      if (calcOrder[0] == 1) {
        // Ottengo la quantità di carburante e la accodo all"interno dell"input
        if (fuelPrice == 0) {
          this.litersInput.setText("");
        } else {
          this.litersInput.setText(formatNumber(fuelCost/fuelPrice));
        }
      } else if (calcOrder[0] == 2) {
        // Ottengo il costo e lo accodo all"interno dell"input
        this.costInput.setText(formatNumber(fuelLiters * fuelPrice));
      }
    }
  }

  /**
   * Without fine location permission, this only requests it with code 2 and leaves lastLocation
   * unchanged. With the permission, updates come from both network and GPS on every change (0 ms,
   * 0 m). The network's and then the GPS last known fix replace lastLocation only if they are
   * better.
   */
  private void startLocationUpdates(LocationManager locationManager, LocationListener locationListener)
  {
    Location lastKnownLocation = null;

    if (ContextCompat.checkSelfPermission(getBaseContext(), android.Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
      ActivityCompat.requestPermissions(AddEditCharge.this,
        new String[]{android.Manifest.permission.ACCESS_FINE_LOCATION},
        2);
    } else {
      // Richiedo gli aggiornamenti della posizione dalla rete
      locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);

      // Ottengo l"ultima posizione nota dalla rete, se migliore di quella attuale
      Location networkLocation = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
      if (networkLocation != null && LocationUtils.isBetterLocation(networkLocation, lastLocation)) {
        lastLocation = networkLocation;
      }

      // Richiedo anche gli aggiornamenti della posizione dal GPS
      locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);

      // Ottengo l"ultima posizione nota dal GPS
      lastKnownLocation = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
    }

    // Se riesco ad ottenere una ultima posizione valida
    if (lastKnownLocation != null && LocationUtils.isBetterLocation(lastKnownLocation, lastLocation)) {
      lastLocation = lastKnownLocation;
    }
  }

  // Seleziona nello spinner la voce con il valore indicato
  private static void selectSpinnerValue(MaterialSpinner spinner, Integer value) {
    // Scans every position and selects each match, so with repeated values the last one wins and
    // no match leaves the selection unchanged. value must not be null, and each SpinnerItem's
    // value is cast to Integer. That suits the type and tank spinners, not the vehicle spinner,
    // whose values are Long.
    for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
      Object item = spinner.getAdapter().getItem(i);

      if (item instanceof SpinnerItem && value.equals((Integer) ((SpinnerItem) item).value)) {
        spinner.setSelection(i);
      }
    }
  }

  /**
   * Zero becomes empty text, so a zero number shows as a blank field. Whole values print without
   * decimals (40.0 gives "40") and others with three decimals (1.8765 gives "1.877", 2.5 gives
   * "2.500"). Locale.US keeps the decimal separator a dot, which Float.valueOf parses back on
   * save.
   */
  private static String formatNumber(float value) {
// Imposta una quantità sufficiente di posre decimali a seconda del nuemero introdotto
    if (value == 0) {
      return "";
    } else {
      int intValue = (int) value;

      if (intValue == value) {
        return String.format(Locale.US, "%d", intValue);
      } else {
        return String.format(Locale.US, "%.3f", value);
      }
    }
  }

  /**
   * Receives the image chooser result for request code 9. Result 1 or 2 carries the image URI in
   * the uri extra, which is shown and kept as imagePath; result 3 detaches the image and restores
   * the header drawable. Any other code, including a cancelled chooser, leaves the image as it is.
   */
  @Override
  public void onActivityResult(final int requestCode, final int resultCode, final Intent data)
  {
    if (requestCode == 9) {
      // Se l"immagine è stata impostata correttamente all"interno del form
      if (resultCode == 1 || resultCode == 2) {
        Uri selectedImage = data.getParcelableExtra("uri");

        imagePath = selectedImage.toString();
        imageView.setImageURI(selectedImage);

        // Se l"immagine è stata rimossa all"interno del form
      } else if (resultCode == 3) {
        imagePath = null;
        imageView.setImageResource(R.drawable.header);
      }
    }
  }

  /**
   * Passes the display width in pixels for both size arguments of ImageLoadTask, which loads
   * imagePath into imageView. It is called from edit loading or after storage permission is
   * granted.
   */
  private void loadImagePreview() {
    // Usa la larghezza dello schermo per caricare l'anteprima
    Display display = getWindowManager().getDefaultDisplay();
    Point size = new Point();
    display.getSize(size);

    new ImageLoadTask(getApplicationContext(),
      imagePath,
      imageView,
      null,
      size.x,
      size.x)
      .execute();
  }

  /**
   * Code 2 comes from the location requests and code 3 from the storage request in edit mode. A
   * grant starts updates from both providers or loads the preview; a denial leaves location or the
   * preview off. A SecurityException from the providers is logged, not thrown.
   */
  @Override
  public void onRequestPermissionsResult(final int requestCode, final String[] permissions, final int[] grantResults)
  {
    switch (requestCode) {
      case 2:
        // Se viene concesso il permesso di accedere alla posizione fine-grained, abilito la posizione
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          try {
            //noinspection MissingPermission
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener);
          } catch (SecurityException e) {
            Log.e("SecurityException", getString(R.string.permissionNotGranted));
          }
        }
        break;
      case 3:
        // Se viene concesso il permesso di accedere al salvataggio esterno carico il preview dell"immagine
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          loadImagePreview();
        }
        break;
      default:
        break;
    }
  }

  /**
   * ConfirmDialog answer to request 7 from the save action, which has already written the charge.
   * Result 10 copies lastLocation into the station whose id came in the bundle and stores it.
   * Whatever the answer, the activity then finishes, because the save left it open for this
   * dialog.
   */
  @Override
  public void onResult(final int requestCode, final int resultCode, final Bundle data)
  {
    if (requestCode == 7) {
      if (resultCode == 10) {
        final Long gasStationId = data == null ? null : data.getLong("gasStationId");

        if (gasStationId != null) {
          final GasStation gasStation = DBAdapterGasStation.getInstance(this).get(gasStationId);

          if (gasStation != null) {
            gasStation.setLatitude(lastLocation.getLatitude());
            gasStation.setLongitude(lastLocation.getLongitude());
            gasStation.setAccuracy(lastLocation.getAccuracy());
          }

          try {
            // aggiorno il distributore
            DBAdapterGasStation.getInstance(this).update(gasStationId, gasStation);
          } catch (OperationNotAllowedException e) {
          }
        }
      }

      finish();
    }
  }

  /**
   * Walks the view tree from the given root and gives every view that is not an EditText a touch
   * listener that hides the keyboard. Touching labels, cards or the background closes it, while
   * touching an input does not. Returning false lets each touch continue to the view's own
   * handling, so buttons and spinners still work. Views added after onCreate get no listener.
   */
  @SuppressLint("ClickableViewAccessibility")
  private void setupKeyboardDismiss(View view) {
    // Controlla se l"elemento non è una EditText (per evitare che la tastiera si chiuda quando si clicca negli input)
    if (!(view instanceof EditText)) {
      view.setOnTouchListener((v, event) -> {
        // Chiude la tastiera quando si effettua un tocco al di fuori di un campo
        hideKeyboardOnTouch(v, event);
        return false;
      });
    }

    // Applica ricorsivamente la funzione a eventuali viste figlie
    if (view instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
        View innerView = ((ViewGroup) view).getChildAt(i);
        setupKeyboardDismiss(innerView);
      }
    }
  }

  /**
   * Hides the keyboard of whichever view holds focus, not of the touched view; with no focused
   * view nothing happens.
   */
  private boolean hideKeyboardOnTouch(View v, MotionEvent event) {
    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    if (inputMethodManager != null && getCurrentFocus() != null) {
      inputMethodManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }
    return false;  // return false so that the touch event is not consumed
  }

  /**
   * Offers a chooser of three app-specific actions, with remove as the main intent and camera and
   * gallery as extra initial intents. The picked activity answers in onActivityResult under
   * request code 9.
   */
  private void pickImage(final View view) {
    // Gestisco l"opzione di scelta dell"immagine
    Intent cameraIntent = new Intent("it.fenbetra.mycars.getImageFromCamera");
    Intent galleryIntent = new Intent("it.fenbetra.mycars.getImageFromGallery");
    Intent removeImageIntent = new Intent("it.fenbetra.mycars.deleteImage");

    // Imposto un tipo generico per identificare l"applicazione per gestirlo
    cameraIntent.setType("text/plain");
    galleryIntent.setType("text/plain");
    removeImageIntent.setType("text/plain");

    // Costruisco il chooser con le opzioni fotocamera, galleria e rimozione
    Intent openInCommandChooser = Intent.createChooser(removeImageIntent,
      getString(R.string.image));

    openInCommandChooser.putExtra(Intent.EXTRA_INITIAL_INTENTS,  new Intent[] {
      cameraIntent,
      galleryIntent});

    startActivityForResult(openInCommandChooser, 9);
  }

  // Aggiornamento hint dei campi di input in base al tipo di carburante
  private void updateHints(final Long vehicleId, final TextInputLayout fuelLitersLabel, final TextInputLayout fuelPriceLabel) {
    // Sets the unit labels of the fuel fields: litres for gasoline, diesel, other and both tanks
    // of GPL vehicles, kWh for electric, kg for methane. For dual-tank vehicles the choice follows
    // the selected tank's text. A GASOLINE_ELECTRIC vehicle on its electric tank falls through to
    // the ELECTRIC case, and any other tank text keeps the current labels.
    if (vehicleId == null) {
      fuelLitersLabel.setHint(getString(R.string.liters, " (L)"));
      fuelPriceLabel.setHint(getString(R.string.fuelPrice, " (\u20ac / L)"));
    } else {
      Vehicle vehicle = DBAdapterVehicle.getInstance(this)
        .get(vehicleId);

      if (vehicle != null) {
        switch (vehicle.getFuelType()) {
          case Vehicle.FuelType.GASOLINE:
          case Vehicle.FuelType.GASOLINE_GPL:
          case Vehicle.FuelType.DIESEL:
          case Vehicle.FuelType.OTHER:
            fuelLitersLabel.setHint(getString(R.string.liters, " (L)"));
            fuelPriceLabel.setHint(getString(R.string.fuelPrice, " (\u20ac / L)"));
            break;
          case Vehicle.FuelType.GASOLINE_ELECTRIC: {
            // Compared by text, so this depends on the selected item's toString matching the
            // resource strings used to build the tank options in updateFuelTypeOptions.
            String fuelType = tankSpinner.getSelectedItem().toString();

            if (fuelType.equals(getString(R.string.gasoline))) {
              fuelLitersLabel.setHint(getString(R.string.liters, " (L)"));
              fuelPriceLabel.setHint(getString(R.string.fuelPrice, " (\u20ac / L)"));
              break;
            } else if (!fuelType.equals(getString(R.string.electric))) {
              break;
            }
          }
          // Per la ricarica elettrica prosegue con le etichette dell'energia
          case Vehicle.FuelType.ELECTRIC:
            // Imposto etichetta per energia elettrica
            fuelLitersLabel.setHint(getString(R.string.energy, " (kWh)"));
            fuelPriceLabel.setHint(getString(R.string.energyPrice, " (\u20ac / kWh)"));
            break;
          case Vehicle.FuelType.GASOLINE_METHANE: {
            String fuelType = tankSpinner.getSelectedItem().toString();

            if (fuelType.equals(getString(R.string.gasoline))) {
              fuelLitersLabel.setHint(getString(R.string.liters, " (L)"));
              fuelPriceLabel.setHint(getString(R.string.fuelPrice, " (\u20ac / L)"));
            } else if (fuelType.equals(getString(R.string.methane))) {
              // Imposto etichetta per gas naturali
              fuelLitersLabel.setHint(getString(R.string.quantity, " (kg)"));
              fuelPriceLabel.setHint(getString(R.string.fuelPrice, " (\u20ac / kg)"));
            }
            break;
          }
          default:
            break;
        }
      }
    }
  }

  // Mostra solo le card selezionate e nasconde le altre
  private static void setCardsVisibility(CardView[] cards, CardView[] selectedCards) {
    // A null selection hides every card. Otherwise the chosen cards are shown first and every
    // other card in cards is hidden; List.contains matches the same card objects passed in both
    // arrays.
    if (selectedCards == null) {
      for (CardView card : cards) {
        card.setVisibility(View.GONE);
      }
    } else {
      List<CardView> selectedCardsList = Arrays.asList(selectedCards);

      for (CardView card : selectedCardsList) {
        card.setVisibility(View.VISIBLE);
      }

      for (CardView card : cards) {
        if (!selectedCardsList.contains(card)) {
          card.setVisibility(View.GONE);
        }
      }
    }
  }
}
