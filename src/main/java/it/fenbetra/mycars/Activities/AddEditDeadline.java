/*
 * Creates or edits a deadline for a vehicle. The vehicleId and deadlineId extras decide the mode:
 * with a deadlineId, the record is loaded from DBAdapterDeadline and its values fill the form. The
 * type spinner decides which detail cards are visible. Dates are typed through a mask or set
 * through a DatePickerDialog, which writes to the field named by dateTarget. An image picked
 * through a chooser comes back under request code 10 and is kept in imagePath. The save action
 * builds a Deadline from all fields, checks it, creates or updates it, and finishes with
 * RESULT_OK.
 */
package it.fenbetra.mycars.Activities;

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
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NavUtils;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;

import fr.ganfra.materialspinner.MaterialSpinner;

import it.fenbetra.mycars.Database.DBAdapterDeadline;
import it.fenbetra.mycars.Exceptions.OperationNotAllowedException;
import it.fenbetra.mycars.Layout.SpinnerItem;
import it.fenbetra.mycars.Models.Deadline;
import it.fenbetra.mycars.Models.DeadlineInsurance;
import it.fenbetra.mycars.Models.DeadlineOther;
import it.fenbetra.mycars.Models.DeadlineVed;
import it.fenbetra.mycars.R;
import it.fenbetra.mycars.tasks.ImageLoadTask;
import it.fenbetra.mycars.Utils.DateMaskWatcher;
import it.fenbetra.mycars.Utils.DateUtils;
import it.fenbetra.mycars.Utils.FullScreenImage;
import it.fenbetra.mycars.Utils.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public final class AddEditDeadline extends AppCompatActivity implements DatePickerDialog.OnDateSetListener {

    /**
     * Prefix for the verbose log written when an existing deadline is loaded.
     */
    private String tag = getClass().getSimpleName();

    /**
     * Both ids are null when their extra is absent. A null deadlineId means create mode on save,
     * and a non-null one means update.
     */
    private Long vehicleId;
    private Long deadlineId;

    /**
     * Holds the record loaded in edit mode, or null until the first save creates one. Later save
     * attempts reuse the same object, so a failed check does not lose what was built.
     */
    private Deadline deadline;

    private ImageView imageView;
    /**
     * A stored image path or a picked URI string, saved unchanged into the deadline. Null means no
     * image.
     */
    private String imagePath = null;

    // Date fields
    private EditText fromDateField;
    private EditText toDateField;

    // Selection spinner
    private MaterialSpinner typeSpinner;

    // Fields for type
    private CardView rcaCard;
    private CardView vedCard;
    private CardView otherCard;
    private CardView notesCard;
    private EditText rcaCompanyField;
    private EditText rcaNumberField;
    private EditText rcaCostField;
    private EditText vedCostField;
    private EditText descriptionField;
    private EditText notesField;

    /**
     * Set to 1 by the from-date button and 2 by the to-date button before the dialog opens.
     * onDateSet writes to the matching field, and the initial 0 matches neither.
     */
    private int dateTarget;

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_edit_deadline);

        View rootView = findViewById(R.id.addEditDeadline);

        // The listeners are attached once to the tree that exists now. Views added later do not
        // hide the keyboard on touch.
        attachKeyboardDismiss(rootView);

        // getLong is called only when the extra exists, so a missing extra gives null rather than
        // 0.
        vehicleId = getIntent().hasExtra("vehicleId") ? getIntent().getExtras().getLong("vehicleId") : null;
        deadlineId = getIntent().hasExtra("deadlineId") ? getIntent().getExtras().getLong("deadlineId") : null;

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        assert getSupportActionBar() != null;
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);

        imageView = findViewById(R.id.image);
        imageView.setOnClickListener(AddEditDeadline.this::openFullScreenImage);

        FloatingActionButton picker = findViewById(R.id.fab);

        if (picker != null)
            picker.setOnClickListener(AddEditDeadline.this::pickImage);

        // DatePicker view
        fromDateField = findViewById(R.id.editTextDeadlineFrom);
        // On save, the text of both date fields is parsed with the dd/MM/yyyy pattern, which is
        // the same form onDateSet writes.
        fromDateField.addTextChangedListener(new DateMaskWatcher(fromDateField, "DDMMYYYY"));

        ImageButton fromDateButton = findViewById(R.id.buttonDateFrom);
        fromDateButton.setColorFilter(Color.rgb(149, 165, 166));
        fromDateButton.setOnClickListener(AddEditDeadline.this::showFromDatePicker);

        toDateField = findViewById(R.id.editTextDeadlineTo);
        toDateField.addTextChangedListener(new DateMaskWatcher(toDateField, "DDMMYYYY"));

        ImageButton toDateButton = findViewById(R.id.buttonDateTo);
        toDateButton.setColorFilter(Color.rgb(149, 165, 166));
        toDateButton.setOnClickListener(AddEditDeadline.this::showToDatePicker);

        // Cards (fields for deadline type)
        rcaCard = findViewById(R.id.cardRCA);
        vedCard = findViewById(R.id.cardVED);
        otherCard = findViewById(R.id.cardOther);
        notesCard = findViewById(R.id.cardNotes);

        typeSpinner = findViewById(R.id.spinnerDeadlineType);

        // Each option's value is a DeadlineType constant. Both the card listener and
        // selectSpinnerType cast it back to Integer, so the values must stay Integers.
        List<SpinnerItem> options = new ArrayList<>(4);
        options.add(new SpinnerItem(Deadline.DeadlineType.INSURANCE, getString(R.string.RCA)));
        options.add(new SpinnerItem(Deadline.DeadlineType.INSPECTION, getString(R.string.inspection)));
        options.add(new SpinnerItem(Deadline.DeadlineType.VED, getString(R.string.VED)));
        options.add(new SpinnerItem(Deadline.DeadlineType.OTHER, getString(R.string.other)));

        ArrayAdapter<SpinnerItem> typesAdapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, options);
        typesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeSpinner.setAdapter(typesAdapter);
        typeSpinner.setHint(getString(R.string.type));
        typeSpinner.setFloatingLabelText(getString(R.string.type));

        // Each branch below shows its own cards and then hides every other card in this array. For
        // example, VED leaves vedCard and notesCard visible, and rcaCard and otherCard gone.
        final CardView[] allCards = new CardView[]{ rcaCard, vedCard, otherCard, notesCard };

        typeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Object selectedItem = parent.getItemAtPosition(position);

                // Any selected item that is not a SpinnerItem hides every card.
                if (!(selectedItem instanceof SpinnerItem)) {
                    for (CardView card : allCards)
                        card.setVisibility(View.GONE);

                    return;
                }

                Integer selectedId = (Integer) ((SpinnerItem) selectedItem).value;
                CardView[] currentCards;

                // The notes card is shown for all four types. Inspection shows only the notes
                // card, so it has no type-specific fields.
                if (selectedId == Deadline.DeadlineType.INSURANCE) {
                    currentCards = new CardView[]{ rcaCard, notesCard };
                    List<CardView> currentCardsList = Arrays.asList(currentCards);

                    for (CardView card : currentCardsList)
                        card.setVisibility(View.VISIBLE);

                    for (CardView card : allCards)
                        if (!currentCardsList.contains(card))
                            card.setVisibility(View.GONE);

                } else if (selectedId == Deadline.DeadlineType.INSPECTION) {
                    currentCards = new CardView[] { notesCard };
                    List<CardView> currentCardsList = Arrays.asList(currentCards);

                    for (CardView card : currentCardsList)
                        card.setVisibility(View.VISIBLE);

                    for (CardView card : allCards)
                        if (!currentCardsList.contains(card))
                            card.setVisibility(View.GONE);

                } else if (selectedId == Deadline.DeadlineType.VED) {
                    currentCards = new CardView[] { vedCard, notesCard };
                    List<CardView> currentCardsList = Arrays.asList(currentCards);

                    for (CardView card : currentCardsList)
                        card.setVisibility(View.VISIBLE);

                    for (CardView card : allCards)
                        if (!currentCardsList.contains(card))
                            card.setVisibility(View.GONE);

                } else if (selectedId == Deadline.DeadlineType.OTHER) {
                    currentCards = new CardView[]{ otherCard, notesCard };
                    List<CardView> currentCardsList = Arrays.asList(currentCards);

                    for (CardView card : currentCardsList)
                        card.setVisibility(View.VISIBLE);

                    for (CardView card : allCards)
                        if (!currentCardsList.contains(card))
                            card.setVisibility(View.GONE);
                }
            }

            @Override
            public final void onNothingSelected(AdapterView<?> parent) {
                for (CardView card : allCards)
                    card.setVisibility(View.GONE);
            }
        });

        // Fields for type
        rcaCompanyField = findViewById(R.id.editTextRCACompany);
        rcaNumberField = findViewById(R.id.editTextRCANumber);
        rcaCostField = findViewById(R.id.editTextRCACost);

        TextInputLayout rcaCostFieldLabel = findViewById(R.id.editTextRCACostLabel);
        // Both cost labels use the same format string with a euro suffix. The notes label below
        // fills the same slot with an empty argument.
        rcaCostFieldLabel.setHint(getString(R.string.cost, " (€)"));

        vedCostField = findViewById(R.id.editTextVEDCost);

        TextInputLayout vedCostFieldLabel = findViewById(R.id.editTextVEDCostLabel);
        vedCostFieldLabel.setHint(getString(R.string.cost, " (€)"));

        descriptionField = findViewById(R.id.editTextDeadlineDescription);
        notesField = findViewById(R.id.editTextNotes);

        TextInputLayout notesFieldLabel = findViewById(R.id.editTextNotesLabel);
        notesFieldLabel.setHint(getString(R.string.notes, ""));

        // If the id finds no record, deadline stays null and the form stays blank. A later save
        // then builds a new Deadline, but because deadlineId is set it goes down the update path.
        if (deadlineId != null) {
            setTitle(getString(R.string.editDeadline));
            deadline = DBAdapterDeadline.getInstance(this).get(deadlineId);

            if (deadline != null) {
                Logger.logVerbose(tag, "Loading deadline: " + deadline);

                if (deadline.getImage() != null) {
                    imagePath = deadline.getImage();

                    // The stored image is drawn at once if read permission is already granted.
                    // Otherwise permission is requested with code 3, and the image is drawn once it
                    // is granted. imagePath is still kept, so saving does not drop the image.
                    if (ContextCompat.checkSelfPermission(this.getBaseContext(), "android.permission.READ_EXTERNAL_STORAGE")
                            != PackageManager.PERMISSION_GRANTED) {
                        ActivityCompat.requestPermissions(this, new String[]{"android.permission.READ_EXTERNAL_STORAGE"},
                                3);
                    } else {
                        Display display = getWindowManager().getDefaultDisplay();
                        Point size = new Point();
                        display.getSize(size);

                        // The image is decoded with the screen width as both target dimensions.
                        new ImageLoadTask(getApplicationContext(), imagePath, imageView, null, size.x, size.x).execute();
                    }
                }

                // Stored milliseconds are shown in the same dd/MM/yyyy form that save parses back.
                if (deadline.getStartDate() != null)
                    fromDateField.setText(DateUtils.formatMillis(deadline.getStartDate(), "dd/MM/yyyy"));

                if (deadline.getEndDate() != null)
                    toDateField.setText(DateUtils.formatMillis(deadline.getEndDate(), "dd/MM/yyyy"));

                if (deadline.getNotes() != null)
                    notesField.setText(deadline.getNotes());

                // Selecting the spinner entry also fires onItemSelected, which shows the matching
                // cards. The child is cast by type, and a null child or null child field leaves
                // that input empty. A type not listed here leaves the spinner unselected.
                switch (deadline.getType()) {
                    case Deadline.DeadlineType.INSURANCE:
                        selectSpinnerType(typeSpinner, Deadline.DeadlineType.INSURANCE);

                        DeadlineInsurance insurance = (DeadlineInsurance) deadline.getChild();

                        if (insurance != null) {
                            if (insurance.getCompany() != null)
                                rcaCompanyField.setText(insurance.getCompany());

                            if (insurance.getNumber() != null)
                                rcaNumberField.setText(insurance.getNumber());

                            if (insurance.getCost() != null)
                                rcaCostField.setText(formatCost(insurance.getCost()));
                        }
                        break;

                    case Deadline.DeadlineType.INSPECTION:
                        selectSpinnerType(typeSpinner, Deadline.DeadlineType.INSPECTION);
                        break;

                    case Deadline.DeadlineType.VED:
                        selectSpinnerType(typeSpinner, Deadline.DeadlineType.VED);

                        DeadlineVed ved = (DeadlineVed) deadline.getChild();

                        if (ved != null && ved.getCost() != null)
                            vedCostField.setText(formatCost(ved.getCost()));
                        break;

                    case Deadline.DeadlineType.OTHER:
                        selectSpinnerType(typeSpinner, Deadline.DeadlineType.OTHER);

                        DeadlineOther other = (DeadlineOther) deadline.getChild();

                        if (other != null && other.getDescription() != null)
                            descriptionField.setText(other.getDescription());
                        break;
                }
            }
        }
    }

    private void openFullScreenImage(View v) {
        // Tapping the image does nothing while no image is set.
        if (imagePath != null) {
            Intent intent = new Intent(AddEditDeadline.this, FullScreenImage.class);
            intent.putExtra("imagePath", imagePath);
            startActivity(intent);
        }
    }

    private void showFromDatePicker(View v) {
        // Both pickers open on today's date, not on the date already in the field.
        dateTarget = 1;
        Calendar cal = Calendar.getInstance();
        DatePickerDialog dialog =
                new DatePickerDialog(this, this, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        dialog.show();
    }

    private void showToDatePicker(View v) {
        dateTarget = 2;
        Calendar cal = Calendar.getInstance();
        DatePickerDialog dialog = new DatePickerDialog(this, this, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH));
        dialog.show();
    }

    @Override
    public final void onDateSet(DatePicker view, int year, int month, int day) {
        // The picker's month is zero-based, so month+1 is displayed, and padding applies when
        // month<9, which means a displayed value below 10. For example, day 5 and month 0 give
        // "05/01/" followed by the year; day 12 and month 10 give "12/11/".
        String date = "", zero = "0";

        date += (day < 10 ? zero : "") + day + "/";
        date += (month < 9 ? zero : "") + (month + 1) + "/";
        date += year;

        if (dateTarget == 1)
            fromDateField.setText(date);

        else if (dateTarget == 2)
            toDateField.setText(date);

    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {
        // The save item's action_save is handled in onOptionsItemSelected.
        getMenuInflater().inflate(R.menu.save, menu);
        return true;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 10 is the chooser from pickImage. Results 1 and 2 must carry a "uri" extra,
        // which becomes imagePath and is shown. Result 3 clears the image and restores the header
        // drawable. Any other result leaves the image as it was.
        if (requestCode == 10) {
            if (resultCode == 1 || resultCode == 2) {
                Uri uri = data.getParcelableExtra("uri");
                imagePath = uri.toString();
                imageView.setImageURI(uri);

            } else if (resultCode == 3) {
                imagePath = null;
                imageView.setImageResource(R.drawable.header);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Code 3 is the read request made in onCreate for the stored image, drawn once granted.
        if (requestCode == 3 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Point size = new Point();
            getWindowManager().getDefaultDisplay().getSize(size);
            new ImageLoadTask(getApplicationContext(), imagePath, imageView, null, size.x, size.x).execute();
        }
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Leaving through the up arrow saves nothing, so edits are dropped.
                NavUtils.navigateUpFromSameTask(this);
                return true;

            case R.id.action_save:
                // Save order: fill the deadline from the extras and fields, check it, write it to
                // the database, then finish.
                if (deadline == null)
                    deadline = new Deadline();

                // The id and vehicle id are taken from the launch extras on every save,
                // overwriting whatever the loaded record held.
                deadline.setId(deadlineId);
                deadline.setVehicleId(vehicleId);
                deadline.setImage(imagePath);

                // The child is rebuilt from the form for the selected type. Switching type
                // therefore replaces the previous child and drops its data.
                Object selectedType = typeSpinner.getSelectedItem();

                if (selectedType instanceof SpinnerItem) {
                    Integer type = (Integer) ((SpinnerItem) selectedType).value;
                    deadline.setType(type);

                    switch (type) {
                        case Deadline.DeadlineType.INSURANCE:
                            DeadlineInsurance insurance = new DeadlineInsurance();
                            String company = rcaCompanyField.getText().toString().trim();
                            insurance.setCompany(company.isEmpty() ? null : company);

                            String number = rcaNumberField.getText().toString().trim();
                            insurance.setNumber(number.isEmpty() ? null : number);

                            try {
                                // Float.valueOf throws on empty or malformed text, and the catch
                                // stores a null cost instead. For example, "" gives null and
                                // "12.5" gives 12.5f.
                                insurance.setCost(Float.valueOf(rcaCostField.getText().toString()));
                            } catch (Exception e) {
                                insurance.setCost(null);
                            }

                            deadline.setChild(insurance);
                            break;

                        case Deadline.DeadlineType.INSPECTION:
                            deadline.setChild(null);
                            break;

                        case Deadline.DeadlineType.VED:
                            DeadlineVed ved = new DeadlineVed();

                            try {
                                ved.setCost(Float.valueOf(vedCostField.getText().toString()));
                            } catch (Exception e) {
                                ved.setCost(null);
                            }

                            deadline.setChild(ved);
                            break;

                        case Deadline.DeadlineType.OTHER:
                            DeadlineOther other = new DeadlineOther();

                            String description = descriptionField.getText().toString().trim();
                            other.setDescription(description.isEmpty() ? null : description);

                            deadline.setChild(other);
                            break;

                        default:
                            // An unrecognised value is treated as no type, so the check below
                            // rejects the save.
                            deadline.setType(null);
                            deadline.setChild(null);
                            break;
                    }
                } else {
                    deadline.setType(null);
                    deadline.setChild(null);
                }

                // Blank notes are stored as null, the same as blank company, number and
                // description.
                String notes = notesField.getText().toString().trim();
                deadline.setNotes(notes.isEmpty() ? null : notes);

                // The end date is required below, while a start date that fails to parse simply
                // stays null.
                deadline.setStartDate(DateUtils.parseToMillis(fromDateField.getText().toString(), "dd/MM/yyyy"));
                deadline.setEndDate(DateUtils.parseToMillis(toDateField.getText().toString(), "dd/MM/yyyy"));

                // Checks run in this order: type present, a description for OTHER, end date
                // present, then start not after end. Each failure shows a toast and returns true,
                // so the screen stays open with the edits.
                Integer deadlineType = deadline.getType();

                if (deadlineType == null) {
                    Toast.makeText(this, getString(R.string.enterAllRequiredData), Toast.LENGTH_SHORT).show();
                    return true;

                } else {
                    switch (deadlineType) {
                        case Deadline.DeadlineType.OTHER:
                            DeadlineOther child = (DeadlineOther) deadline.getChild();

                            if (child == null || child.getDescription() == null) {
                                Toast.makeText(this, getString(R.string.enterAllRequiredData), Toast.LENGTH_SHORT).show();
                                return true;
                            }
                            break;

                        default:
                            break;
                    }
                }

                if (deadline.getEndDate() == null) {
                    Toast.makeText(this, getString(R.string.enterAllRequiredData), Toast.LENGTH_SHORT).show();
                    return true;
                }

                // For example, if the start parses to a later time than the end, invalidDates is
                // shown and nothing is written.
                if (deadline.getStartDate() != null && deadline.getStartDate() > deadline.getEndDate()) {
                    Toast.makeText(this, getString(R.string.invalidDates), Toast.LENGTH_SHORT).show();
                    return true;
                }

                // A new record is created when there is no deadlineId. Otherwise the update result
                // is checked, and a null result counts as refused.
                if (deadlineId == null)
                    DBAdapterDeadline.getInstance(this).create(deadline);
                else {
                    try {
                        if (DBAdapterDeadline.getInstance(this).update(deadlineId, deadline) == null)
                            throw new OperationNotAllowedException();
                    } catch (OperationNotAllowedException e) {
                        // A refused update (null) shows the message and keeps the screen open
                        // with the edits.
                        Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
                        return true;
                    }
                }

                // Returns RESULT_OK to the caller with an empty intent and no extras.
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                finish();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Selects the position whose item value equals type. The loop does not stop at a match, so if
     * several items match, the last one wins. With no match, the selection is left unchanged. type
     * must not be null, because equals is called on it.
     */
    private static void selectSpinnerType(MaterialSpinner spinner, Integer type) {
        for (int i = 0; i < spinner.getAdapter().getCount(); i++) {
            Object item = spinner.getAdapter().getItem(i);

            if (item instanceof SpinnerItem) {
                Integer id = (Integer) ((SpinnerItem) item).value;

                if (type.equals(id))
                    spinner.setSelection(i);
            }
        }
    }

    /**
     * Whole values print without decimals and others with all their decimals. Both use a dot, so
     * Float.valueOf reads the same value back on save. 50.0 gives "50", 12.5 gives "12.5" and
     * 12.34 gives "12.34".
     */
    private static String formatCost(float cost) {
        return cost == (int) cost ? String.format(Locale.US, "%d", (int) cost) : String.valueOf(cost);
    }

    // Hides the soft keyboard when any view other than a text field is touched
    @SuppressLint("ClickableViewAccessibility")
    private void attachKeyboardDismiss(View rootView) {
        // Every view except a text field gets the touch listener, recursively through all nested
        // groups. Touching a text field therefore keeps the keyboard open.
        if (!(rootView instanceof EditText))
            rootView.setOnTouchListener(AddEditDeadline.this::onTouch);

        if (rootView instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) rootView).getChildCount(); i++) {
                View innerView = ((ViewGroup) rootView).getChildAt(i);
                attachKeyboardDismiss(innerView);
            }
        }
    }

    /**
     * Returning false leaves the touch unconsumed, so the touched view still handles its own
     * clicks and scrolls.
     */
    private boolean onTouch(View v, MotionEvent event) {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);

        if (imm != null && getCurrentFocus() != null)
            imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        return false;
    }

    /**
     * The remove intent is the chooser's main target, and the camera and gallery intents are added
     * as extra initial entries. All three use the app's own actions with a text/plain type. The
     * result returns to onActivityResult under request code 10.
     */
    private void pickImage(View v) {
        Intent intentCamera = new Intent("it.fenbetra.mycars.getImageFromCamera");
        Intent intentGallery = new Intent("it.fenbetra.mycars.getImageFromGallery");
        Intent intentRemove = new Intent("it.fenbetra.mycars.deleteImage");

        intentCamera.setType("text/plain");
        intentGallery.setType("text/plain");
        intentRemove.setType("text/plain");

        Intent chooser = Intent.createChooser(intentRemove, getString(R.string.image));
        chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{intentCamera, intentGallery});
        startActivityForResult(chooser, 10);
    }

}
