/*
 * Provides the screen that creates a new document record or edits an existing one, chosen by
 * whether the launching intent carries a "documentId" extra. onCreate wires the views, fills the
 * form from the stored record in edit mode, and lets the type spinner show or hide the cards that
 * belong to each type. The two date buttons set dateTarget before opening a picker, and onDateSet
 * reads it to choose which field to fill. The image button starts a chooser whose result comes
 * back to onActivityResult under request code 8 and updates imagePath. The save menu item copies
 * the form into document, checks it, and then creates or updates it through DBAdapterDocument.
 */
package it.fenbetra.mycars.Activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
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

import it.fenbetra.mycars.Database.DBAdapterDocument;
import it.fenbetra.mycars.Exceptions.OperationNotAllowedException;
import it.fenbetra.mycars.Layout.SpinnerItem;
import it.fenbetra.mycars.Models.Document;
import it.fenbetra.mycars.Models.DocumentDrivingLicense;
import it.fenbetra.mycars.Models.DocumentIcc;
import it.fenbetra.mycars.Models.DocumentOther;
import it.fenbetra.mycars.R;
import it.fenbetra.mycars.tasks.ImageLoadTask;
import it.fenbetra.mycars.Utils.DateMaskWatcher;
import it.fenbetra.mycars.Utils.FullScreenImage;
import it.fenbetra.mycars.Utils.Logger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public final class AddEditDocument extends AppCompatActivity implements DatePickerDialog.OnDateSetListener {

  /**
   * Tag passed to Logger for the verbose load and save messages.
   */
  private String logTag = getClass().getSimpleName();

  /**
   * Set to 1 by showStartDatePicker and to 2 by showEndDatePicker, and read by onDateSet to pick
   * the field to fill. Any other value, including the default 0, makes onDateSet write nothing.
   */
  private int dateTarget;

  private EditText startDateField;
  private EditText endDateField;
  private EditText dlOwnerField;
  private EditText dlNumberField;
  private EditText dlCategoryField;
  private EditText otherDescriptionField;

  private ImageView imageView;

  private CardView drivingLicenseCard;
  private CardView otherDocumentCard;
  private CardView notesCard;

  private MaterialSpinner documentTypeSpinner;
  private EditText notesField;

  /**
   * A null value means create mode. A non-null value means edit mode, and save then calls update
   * with this id instead of create.
   */
  private Long documentId;
  /**
   * Holds the record loaded in edit mode. Save replaces a null value with a new Document and
   * overwrites its fields from the form.
   */
  private Document document;

  /**
   * Path or URI string of the attached image, or null when there is none. It is copied into the
   * document on save and passed to the full-screen viewer.
   */
  private String imagePath = null;

  @Override
  public final void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.add_edit_document);

    //Set up touch listener for non-text box views to hide keyboard.
    View rootView = findViewById(R.id.coordinator);
    setupKeyboardDismiss(rootView);

    // hasExtra is checked first because getLong returns 0 for a missing key, and null has to stay
    // distinguishable to mark create mode.
    documentId = getIntent().hasExtra("documentId") ? getIntent().getExtras().getLong("documentId") : null;

    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
      // On API 21 and later the layout extends behind the status bar while keeping stable insets.
      this.getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
    }
    Toolbar toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    //actionBar
    assert getDelegate().getSupportActionBar() != null;
    getDelegate().getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    getDelegate().getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);

    imageView = findViewById(R.id.image);
    // Tapping the image does nothing until imagePath is set (see openFullScreenImage).
    imageView.setOnClickListener(this::openFullScreenImage);
    FloatingActionButton fab = findViewById(R.id.fab);
    if (fab != null)
      fab.setOnClickListener(this::launchImagePicker);

    //Date From.
    startDateField = findViewById(R.id.editTextDocumentFrom);
    // Save parses this text as dd/MM/yyyy, so any text that does not parse that way is stored as a
    // null date.
    startDateField.addTextChangedListener(new DateMaskWatcher(startDateField, "DDMMYYYY"));
    ImageButton buttonFrom = findViewById(R.id.buttonDateFrom);
    // Both calendar buttons get the same grey tint.
    buttonFrom.setColorFilter(Color.rgb(149, 165, 166));
    buttonFrom.setOnClickListener(this::showStartDatePicker);

    //Date To.
    endDateField = findViewById(R.id.editTextDocumentTo);
    endDateField.addTextChangedListener(new DateMaskWatcher(endDateField, "DDMMYYYY"));
    ImageButton buttonTo = findViewById(R.id.buttonDateTo);
    buttonTo.setColorFilter(Color.rgb(149, 165, 166));
    buttonTo.setOnClickListener(this::showEndDatePicker);

    drivingLicenseCard = findViewById(R.id.cardDrivingLicense);
    otherDocumentCard = findViewById(R.id.cardOtherDocument);
    notesCard = findViewById(R.id.cardNotes);

    //Document type.
    documentTypeSpinner = findViewById(R.id.spinnerDocumentType);
    // The list order fixes the spinner positions. Loading an existing document finds the entry by
    // its value through selectSpinnerItem, not by position.
    List<SpinnerItem> list = new ArrayList<>(3);
    list.add(new SpinnerItem(Document.DocumentType.DRIVING_LICENSE, getString(R.string.drivingLicense)));
    list.add(new SpinnerItem(Document.DocumentType.ICC, getString(R.string.ICC)));
    list.add(new SpinnerItem(Document.DocumentType.OTHER, getString(R.string.other)));
    ArrayAdapter<SpinnerItem> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, list);
    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    documentTypeSpinner.setAdapter(adapter);
    documentTypeSpinner.setHint(getString(R.string.type));
    documentTypeSpinner.setFloatingLabelText(getString(R.string.type));
    // Lists every card the listener can hide. Each branch makes its own subset visible and sets
    // every other card here to GONE.
    CardView[] allCards = { drivingLicenseCard, otherDocumentCard, notesCard };
    documentTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

      @Override
      public void onItemSelected(AdapterView<?> parent, View selectedView, int selectedItemPosition, long selectedId) {
        Object selected = parent.getItemAtPosition(selectedItemPosition);
        if (selected instanceof SpinnerItem) {
          SpinnerItem selectedItem = (SpinnerItem) selected;
          Integer itemId = (Integer) selectedItem.value;
          // DRIVING_LICENSE and ICC share drivingLicenseCard. A value matching none of the three
          // types leaves the card visibility as it was.
          if (itemId != Document.DocumentType.DRIVING_LICENSE && itemId != Document.DocumentType.ICC) {
            if (itemId == Document.DocumentType.OTHER) {
              //Other document.
              List<CardView> cards = Arrays.asList(otherDocumentCard, notesCard);
              for (CardView card : cards)
                card.setVisibility(View.VISIBLE);
              for (int i=0; i<allCards.length; i++)
                if (!cards.contains(allCards[i]))
                  allCards[i].setVisibility(View.GONE);
            }
          }
          else {
            //Driving licence or ICC.
            List<CardView> cards = Arrays.asList(drivingLicenseCard, notesCard);
            for (CardView card : cards)
              card.setVisibility(View.VISIBLE);
            for (int i=0; i<allCards.length; i++)
              if (!cards.contains(allCards[i]))
                allCards[i].setVisibility(View.GONE);
          }
        }
        else
          for (int i=0; i<allCards.length; i++)
            allCards[i].setVisibility(View.GONE);
      }

      @Override
      public void onNothingSelected(AdapterView<?> parent) {
        for (int i=0; i<allCards.length; i++)
          allCards[i].setVisibility(View.GONE);
      }

    });

    dlOwnerField = findViewById(R.id.editTextDlOwner);
    dlNumberField = findViewById(R.id.editTextDlNumber);
    dlCategoryField = findViewById(R.id.editTextDlCategory);
    otherDescriptionField = findViewById(R.id.editTextOtherDescription);
    notesField = findViewById(R.id.notes);

    TextInputLayout notesLabel = findViewById(R.id.notesLabel);
    // The notes string takes a format argument, which is filled with an empty string here.
    notesLabel.setHint(getString(R.string.notes, ""));

    //If documentId is found, I edit the existing document.
    if (documentId != null) {
      //Set toolbar title.
      setTitle(getString(R.string.editDocument));

      document = DBAdapterDocument.getInstance(this).get(documentId);
      if (document != null) {
        Logger.logVerbose(logTag, "Loading document: " + document);

        //Misc.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        Calendar cal = Calendar.getInstance();

        //Image.
        if (document.getImage() != null) {
          imagePath = document.getImage();

          // Without read permission the request is made with code 3, and the image is not loaded
          // during this onCreate pass.
          if (ContextCompat.checkSelfPermission(getBaseContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)
            ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, 3);
          else {
            Display display = this.getWindowManager().getDefaultDisplay();
            Point size = new Point();
            display.getSize(size);

            // The display width is passed as both size arguments, so the image is requested at a
            // square size as wide as the screen.
            new ImageLoadTask(getApplicationContext(), imagePath, imageView, null, size.x, size.x).execute();
          }
        }

        //Dates.
        if (document.getStartDate() != null) {
          try {
            // A single Calendar is reused for both dates. setTimeInMillis replaces the whole
            // instant, so the start value cannot leak into the end value.
            cal.setTimeInMillis(document.getStartDate());
            startDateField.setText(sdf.format(cal.getTime()));
          }
          catch (Exception e) {
            e.printStackTrace();
          }
        }
        if (document.getEndDate() != null) {
          try {
            cal.setTimeInMillis(document.getEndDate());
            endDateField.setText(sdf.format(cal.getTime()));
          }
          catch (Exception e) {
            e.printStackTrace();
          }
        }

        //Notes.
        if (document.getNotes() != null)
          notesField.setText(document.getNotes());

        // A stored type matching no case leaves the spinner unselected and the type-specific
        // fields empty.
        int documentType = document.getType();
        switch (documentType) {
          case Document.DocumentType.DRIVING_LICENSE: {
            //Driving licence.
            selectSpinnerItem(documentTypeSpinner, Document.DocumentType.DRIVING_LICENSE);
            DocumentDrivingLicense drivingLicense = (DocumentDrivingLicense) document.getChild();
            if (drivingLicense != null && drivingLicense.getOwner() != null)
              dlOwnerField.setText(drivingLicense.getOwner());
            if (drivingLicense != null && drivingLicense.getNumber() != null)
              dlNumberField.setText(drivingLicense.getNumber());
            if (drivingLicense != null && drivingLicense.getCategory() != null)
              dlCategoryField.setText(drivingLicense.getCategory());
            break;
          }
          case Document.DocumentType.ICC: {
            //ICC.
            selectSpinnerItem(documentTypeSpinner, Document.DocumentType.ICC);
            // ICC data shares the owner, number and category fields with the driving licence.
            DocumentIcc icc = (DocumentIcc) document.getChild();
            if (icc != null && icc.getOwner() != null)
              dlOwnerField.setText(icc.getOwner());
            if (icc != null && icc.getNumber() != null)
              dlNumberField.setText(icc.getNumber());
            if (icc != null && icc.getCategory() != null)
              dlCategoryField.setText(icc.getCategory());
            break;
          }
          case Document.DocumentType.OTHER: {
            //Other document.
            selectSpinnerItem(documentTypeSpinner, Document.DocumentType.OTHER);
            DocumentOther other = (DocumentOther) document.getChild();
            if (other != null && other.getDescription() != null)
              otherDescriptionField.setText(other.getDescription());
            break;
          }
        }
      }
    }

  }

  private void openFullScreenImage(View v) {
    if (imagePath != null) {
      Intent intent = new Intent(this, FullScreenImage.class);
      intent.putExtra("imagePath", imagePath);
      startActivity(intent);
    }
  }

  /**
   * The picker always opens on today's date, not on the date already in the field.
   */
  private void showStartDatePicker(View v) {
    dateTarget = 1;
    Calendar calendar = Calendar.getInstance();
    DatePickerDialog dialog = new DatePickerDialog(this, this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    dialog.show();
  }

  private void showEndDatePicker(View v) {
    dateTarget = 2;
    Calendar calendar = Calendar.getInstance();
    DatePickerDialog dialog = new DatePickerDialog(this, this, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    dialog.show();
  }

  @Override
  public final void onDateSet(DatePicker view, int year, int month, int day) {
    //Fill text field according to DatePicker selected date.
    String dayString = "";
    String dayMonthString = "";
    String dateString = "";

    // The day is zero-padded to two digits. For example, day 5, month 2 and year Y produce
    // "05/03/Y".
    if (day < 10) {
      dayString += "0";
    }
    dayString += day;

    // Each string extends the previous one, so dateString ends up holding the whole date.
    dayMonthString = dayString;
    dayMonthString += "/";
    // DatePicker months are 0-based. Testing month < 9 pads exactly the displayed months 1 to 9.
    if (month < 9)
      dayMonthString += "0";
    dayMonthString += (month + 1);

    dateString = dayMonthString;
    dateString += "/";
    dateString += year;

    if (dateTarget == 1)
      startDateField.setText(dateString);
    else if (dateTarget == 2)
      endDateField.setText(dateString);
  }

  @Override
  public final boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.save, menu);
    return true;
  }

  @Override
  public final void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Code 8 matches the request made in launchImagePicker. Result codes 1 and 2 must carry a
    // "uri" extra. Code 3 clears the image and shows the header drawable instead. Any other code
    // changes nothing.
    if (requestCode == 8) {
      if (resultCode == 1 || resultCode == 2) {
        Uri selectedImage = data.getParcelableExtra("uri");
        imagePath = selectedImage.toString();
        imageView.setImageURI(selectedImage);
      }
      else if (resultCode == 3) {
        imagePath = null;
        imageView.setImageResource(R.drawable.header);
      }
    }
  }

  @Override
  public final boolean onOptionsItemSelected(MenuItem item) {
    // Handle item selection
    int id = item.getItemId();
    switch (id) {
      case android.R.id.home: {
        // Home goes to the parent activity without saving.
        NavUtils.navigateUpFromSameTask(this);
        return true;
      }
      case R.id.action_save: {
        // Null in create mode, or when the record for documentId was not found.
        if (document == null)
          document = new Document();

        // A null imagePath is written too, so removing the image also clears it on the stored
        // record.
        document.setImage(imagePath);

        //Document type.
        Object selectedItem = documentTypeSpinner.getSelectedItem();
        if (selectedItem instanceof SpinnerItem) {
          SpinnerItem spinnerItem = (SpinnerItem) selectedItem;
          Integer typeId = (Integer) spinnerItem.value;
          document.setType(typeId);
          // Each case builds a fresh child object, replacing any previous one. Trimmed fields that
          // are empty are stored as null.
          switch (typeId) {
            case Document.DocumentType.DRIVING_LICENSE:
              //Driving licence.
              DocumentDrivingLicense documentDrivingLicense = new DocumentDrivingLicense();
              String dlOwner = dlOwnerField.getText().toString().trim();
              documentDrivingLicense.setOwner(dlOwner.isEmpty() ? null : dlOwner);
              String dlNumber = dlNumberField.getText().toString().trim();
              documentDrivingLicense.setNumber(dlNumber.isEmpty() ? null : dlNumber);
              String dlCategory = dlCategoryField.getText().toString().trim();
              documentDrivingLicense.setCategory(dlCategory.isEmpty() ? null : dlCategory);
              document.setChild(documentDrivingLicense);
              break;
            case Document.DocumentType.ICC:
              //ICC.
              DocumentIcc documentIcc = new DocumentIcc();
              String owner = dlOwnerField.getText().toString().trim();
              documentIcc.setOwner(owner.isEmpty() ? null : owner);
              String number = dlNumberField.getText().toString().trim();
              documentIcc.setNumber(number.isEmpty() ? null : number);
              String category = dlCategoryField.getText().toString().trim();
              documentIcc.setCategory(category.isEmpty() ? null : category);
              document.setChild(documentIcc);
              break;
            case Document.DocumentType.OTHER:
              //Other document.
              DocumentOther documentOther = new DocumentOther();
              String otherDescription = otherDescriptionField.getText().toString().trim();
              documentOther.setDescription(otherDescription.isEmpty() ? null : otherDescription);
              document.setChild(documentOther);
              break;
            default:
              // An unknown type value is stored as a null type, which then fails the required-data
              // check below and shows its message.
              document.setType(null);
              document.setChild(null);
          }
        }
        else {
          document.setType(null);
          document.setChild(null);
        }

        //Dates.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
        Calendar cal = Calendar.getInstance();

        // An empty or unparsable field throws, and the catch stores a null date.
        try {
          //Date From.
          cal.setTime(sdf.parse(startDateField.getText().toString()));
          document.setStartDate(cal.getTimeInMillis());
        }
        catch (Exception e) {
          document.setStartDate(null);
        }
        try {
          //Date To.
          cal.setTime(sdf.parse(endDateField.getText().toString()));
          document.setEndDate(cal.getTimeInMillis());
        }
        catch (Exception e) {
          document.setEndDate(null);
        }

        //Notes.
        String notes = notesField.getText().toString().trim();
        document.setNotes(notes.isEmpty() ? null : notes);

        // The form values are already copied into document at this point. A start after the end
        // shows the message and keeps the screen open.
        if ((document.getStartDate() != null && document.getEndDate() != null) && document.getStartDate() > document.getEndDate()) {
          Toast.makeText(this, getString(R.string.invalidDates), Toast.LENGTH_SHORT).show();
          return true;
        }

        // Save requires a type. OTHER also needs a non-null description, while DRIVING_LICENSE and
        // ICC need nothing more.
        if (document.getType() != null && (document.getType() != Document.DocumentType.OTHER || (document.getChild() != null && ((DocumentOther) document.getChild()).getDescription() != null))) {
          //Empty result intent.
          Intent resultIntent = new Intent();
          //Insert part.
          if (documentId == null)
            DBAdapterDocument.getInstance(this).create(document);
          else {
            try {
              // If the update is refused (update returns null), its message is shown and the
              // screen stays open with the edits.
              if (DBAdapterDocument.getInstance(this).update(documentId, document) == null)
                throw new OperationNotAllowedException();
            }
            catch (OperationNotAllowedException e) {
              Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
              return true;
            }
          }

          Logger.logVerbose(logTag, "Saving document: " + document);

          // The result intent carries no extras, so the caller only learns that a save succeeded.
          setResult(RESULT_OK, resultIntent);
          finish();
          return true;
        }
        else {
          // Reached when the type is missing, or when an OTHER document has no description.
          Toast.makeText(this, getString(R.string.enterAllRequiredData), Toast.LENGTH_SHORT).show();
          return true;
        }
      }
    }

    // Menu items other than home and save go to the default handling.
    return super.onOptionsItemSelected(item);
  }

  /**
   * Checks every adapter entry and selects each SpinnerItem whose value equals itemId, so the last
   * match wins. With no match the selection is left alone. itemId must be non-null because equals
   * is called on it.
   */
  private static void selectSpinnerItem(MaterialSpinner spinner, Integer itemId) {
    for (int i=0; i<spinner.getAdapter().getCount(); i++) {
      Object item = spinner.getAdapter().getItem(i);
      if (item instanceof SpinnerItem) {
        Integer spinnerItemId = (Integer) ((SpinnerItem) item).value;
        if (itemId.equals(spinnerItemId))
          spinner.setSelection(i);
      }
    }
  }

  /**
   * Walks the whole view tree from the given root. Each non-EditText view, containers included,
   * hides the keyboard when touched, while text fields keep their normal touch handling so they
   * can still take focus.
   */
  @SuppressLint("ClickableViewAccessibility")
  private void setupKeyboardDismiss(View view) {
    //Set up touch listener for non-text box views to hide keyboard.
    if(!(view instanceof EditText))
      view.setOnTouchListener(this::handleTouchHideKeyboard);
    //If a layout container, iterate over children and seed recursion.
    if(view instanceof ViewGroup)
      for (int i = 0; i < ((ViewGroup)view).getChildCount(); i++)
        setupKeyboardDismiss(((ViewGroup)view).getChildAt(i));
  }

  private boolean handleTouchHideKeyboard(View v, MotionEvent event) {
    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
    // getCurrentFocus is checked because with no focused view there is no window token to hide the
    // keyboard from.
    if (imm != null && getCurrentFocus() != null)
      imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    // Returning false leaves the touch unconsumed, so clicks and scrolling on the view still work.
    return false;
  }

  private void launchImagePicker(View v) {
    Intent cameraIntent = new Intent("it.fenbetra.mycars.getImageFromCamera");
    Intent galleryIntent = new Intent("it.fenbetra.mycars.getImageFromGallery");
    Intent deleteIntent = new Intent("it.fenbetra.mycars.deleteImage");

    cameraIntent.setType("text/plain");
    galleryIntent.setType("text/plain");
    deleteIntent.setType("text/plain");

    // The delete intent is the chooser's main intent, and the camera and gallery intents are added
    // as extra initial choices. All three share the "text/plain" type set above. The chosen action
    // reports back through onActivityResult with request code 8.
    Intent chooser = Intent.createChooser(deleteIntent, getString(R.string.image));
    chooser.putExtra(Intent.EXTRA_INITIAL_INTENTS, new Intent[]{cameraIntent, galleryIntent});
    startActivityForResult(chooser, 8);
  }
}
