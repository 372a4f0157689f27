/*
 * Shows one vehicle's charges as a list that grows in pages, with a month spinner of cost totals,
 * type and order filters, a details dialog, and multi-select edit and delete. refresh(true) first
 * rebuilds the thirteen spinner totals in an AsyncTask and then starts a DataLoadTask with this
 * fragment as its DataLoadListener. loadItems turns the shared fields into a query:
 * selectedTypeFilter, dateFilterStart/End, page and the saved order preference. onItemsLoaded then
 * shows the result. Add and edit screens use request code 4, and on success the host reloads its
 * fragments through PagingCallback. Deletion waits for the ConfirmDialog answer (request 3, result
 * 10), and an EventBus "charges" message, received only between onStart and onStop, also triggers
 * a reload.
 */
package it.fenbetra.mycars.Activities.VehicleDetails;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;

import it.fenbetra.mycars.Activities.AddEditCharge;
import it.fenbetra.mycars.Activities.Graphs.GraphsCharges;
import it.fenbetra.mycars.ConfirmDialog;
import it.fenbetra.mycars.Database.DBAdapterGasStation;
import it.fenbetra.mycars.Exceptions.OperationNotAllowedException;
import it.fenbetra.mycars.LicenseManager;
import it.fenbetra.mycars.Layout.BaseListFragment;
import it.fenbetra.mycars.Layout.recycler.RecyclerClickHelper;
import it.fenbetra.mycars.Layout.recycler.DividerItemDecoration;
import it.fenbetra.mycars.Models.Charge;
import it.fenbetra.mycars.Models.ChargeContravention;
import it.fenbetra.mycars.Models.ChargeMaintenance;
import it.fenbetra.mycars.Models.ChargeOther;
import it.fenbetra.mycars.Models.ChargeRefuel;
import it.fenbetra.mycars.Models.ChargeRepair;
import it.fenbetra.mycars.Models.GasStation;
import it.fenbetra.mycars.Models.Vehicle;
import it.fenbetra.mycars.R;
import it.fenbetra.mycars.Utils.FullScreenImage;
import it.fenbetra.mycars.Utils.Logger;
import it.fenbetra.mycars.Utils.StringUtils;
import it.fenbetra.mycars.adapters.DetailAdapter;
import it.fenbetra.mycars.adapters.records.ChargeAdapter;
import it.fenbetra.mycars.callbacks.ActivityCallbacks;
import it.fenbetra.mycars.callbacks.MenuCallbacks;
import it.fenbetra.mycars.callbacks.PagingCallback;
import it.fenbetra.mycars.Annotations.StringHolder;
import it.fenbetra.mycars.Annotations.RestClient;
import it.fenbetra.mycars.tasks.DataLoadListener;
import it.fenbetra.mycars.tasks.DataLoadTask;
import it.fenbetra.mycars.tasks.ImageLoadTask;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as its own list click listener, action mode callback, menu handler, confirm-dialog callback
 * and data loader, so all these paths share the fields below.
 */
public final class ChargesFragment extends BaseListFragment implements RecyclerClickHelper.MenuActionListener, ActivityCallbacks, MenuCallbacks, ConfirmDialog.DialogCallback, DataLoadListener<Charge> {

    /**
     * Read from the fragment arguments; stays 0 when there are no arguments, and every query and
     * intent uses it to pick the vehicle.
     */
    private long vehicleId;

    private ChargeAdapter chargesAdapter;

    /**
     * updateEmptyState shows exactly one of these two cards: the list card when there are rows,
     * the empty card otherwise.
     */
    private CardView chargesCard, emptyChargesCard;

    private RecyclerView chargesList;
    private Spinner monthSpinner;

    /**
     * Same list object the adapter receives in onItemsLoaded, so a click position from the
     * RecyclerView indexes the same charge here.
     */
    private List<Charge> charges;
    /**
     * Image of the charge whose details dialog was opened last; read again by the full-screen
     * viewer and after the storage permission is granted.
     */
    private String imagePath;
    /**
     * Kept so onRequestPermissionsResult can load the image into the dialog that asked for the
     * permission.
     */
    private MaterialDialog detailsDialog;
    /**
     * Type ids taken from R.array.charges_id; null means no type filter, and an empty array
     * becomes the clause type=-1.
     */
    private Integer[] selectedTypeFilter;
    /**
     * Epoch-millisecond bounds of the month picked in the spinner; loadItems applies the date
     * clause only when both are non-null.
     */
    private Long dateFilterStart, dateFilterEnd;

    // Pagination vars
    private int page = 1, visibleItemCount, totalCharges = -1, totalItemCount, firstVisiblePosition;
    /**
     * loadingMore keeps the scroll listener from starting a second page load from the same scroll
     * pass. page counts blocks of 20 rows. totalCharges stays -1 until loadItems first reads the
     * count.
     */
    private boolean loadingMore = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments may be missing, so vehicleId keeps its default in that case.
        Bundle arguments = getArguments();
        if (arguments != null) {
            vehicleId = arguments.getLong("vehicleId");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.charges, container, false);

        // Without this call, onCreateOptionsMenu and onOptionsItemSelected are never invoked for
        // this fragment.
        setHasOptionsMenu(true);

        chargesCard = v.findViewById(R.id.cardCharges);
        chargesList = v.findViewById(R.id.listCharges);

        final LinearLayoutManager layoutManager = new LinearLayoutManager(v.getContext());
        chargesList.setLayoutManager(layoutManager);
        chargesList.addItemDecoration(new DividerItemDecoration(getActivity()));
        // This fragment is passed as the MenuActionListener; onItemClick and onItemLongClick below
        // are its overrides.
        chargesList.addOnItemTouchListener(new RecyclerClickHelper(chargesList, this));

        // Pagination
        chargesList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Values are read again on every scroll event, so the end-of-list test always sees
                // the current layout.
                firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
                totalItemCount = layoutManager.getItemCount();
                visibleItemCount = layoutManager.getChildCount();

                // The last row is on screen when first visible + visible count reaches the item
                // count. Example: 20 rows loaded, first visible 14, 6 visible gives 20 >= 20. With
                // totalCharges 35 this loads page 2, a limit of 40. The test compares against the
                // unfiltered count from getCount, or loads whenever that count is still unknown.
                if (!loadingMore && firstVisiblePosition + visibleItemCount >= totalItemCount && chargesAdapter != null
                        && (totalItemCount < totalCharges || totalCharges == -1)) {
                    loadingMore = true;
                    // The page grows before the load reads it.
                    page++;
                    // Passing false skips rebuilding the month totals, which do not depend on how
                    // many rows are shown.
                    refresh(false);
                    loadingMore = false;
                }
            }
        });

        monthSpinner = v.findViewById(R.id.spinnerMonthSelection);
        monthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The first entry removes the date filter, the others select a month going backwards
                if (position == 0) {
                    dateFilterStart = null;
                    dateFilterEnd = null;
                } else {
                    // Example: position 3 starts from the first instant of the current month and
                    // adds -2 months. dateFilterStart is then the first millisecond of the month
                    // two before now, and setMonthEnd on the same Calendar gives that month's last
                    // millisecond. Position 1 adds 0 and selects the current month.
                    Calendar cal = Calendar.getInstance();
                    setMonthStart(cal);
                    cal.add(Calendar.MONTH, position * -1 + 1);
                    dateFilterStart = cal.getTimeInMillis();
                    setMonthEnd(cal);
                    dateFilterEnd = cal.getTimeInMillis();
                }
                // Only the list is reloaded; the spinner entries themselves stay as they are.
                refresh(false);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        swipeRefresh = v.findViewById(R.id.swipeRefreshLayout);
        // Pull-to-refresh is available only while RestClient.isMockMode() is true.
        swipeRefresh.setEnabled(RestClient.isMockMode());
        swipeRefresh.setOnRefreshListener(this::startSync);

        emptyChargesCard = v.findViewById(R.id.cardEmptyCharges);

        // Builds the spinner totals and the first page of 20 rows.
        reloadData();

        return v;
    }

    private void startSync() {
        getDbLogAdapter().sync(swipeRefresh);
    }

    @Override
    public void onItemClick(View child, int position) {
        // While action mode is open, a tap changes the selection instead of opening details. Edit
        // stays visible only when exactly one charge is selected.
        if (actionMode != null) {
            chargesAdapter.toggleSelection(position);
            int checkedCount = chargesAdapter.selectedItems.size();
            if (checkedCount == 0) {
                // Ending action mode runs onDestroyActionMode, which clears the adapter's
                // selections.
                actionMode.finish();
            } else if (checkedCount == 1) {
                editMenuItem.setVisible(true);
                updateSelectionTitle(actionMode, 1);
            } else if (checkedCount > 1) {
                editMenuItem.setVisible(false);
                updateSelectionTitle(actionMode, checkedCount);
            }
        } else {
            if (getContext() == null) {
                return;
            }

            // The dialog is shown before its views are looked up, because the list and image views
            // belong to its custom layout.
            detailsDialog = new MaterialDialog.Builder(getContext())
                    .title(getString(R.string.details))
                    .customView(R.layout.dialog_details, false)
                    .negativeText(getString(R.string.close))
                    .show();

            RecyclerView listView = (RecyclerView) detailsDialog.findViewById(R.id.listDetails);
            listView.setLayoutManager(new LinearLayoutManager(getContext()));

            // Rows are label/value pairs. The type row is inserted at 0, date at 1 and cost at 2,
            // and every other row is appended, so the final order is type, date, cost,
            // type-specific rows, distance, notes.
            final List<String[]> details = new ArrayList<>();
            Charge current = charges.get(position);

            Logger.logVerbose("Charges", "Charge: " + current);
            // The dialog is already showing at this point, so a null charge leaves it open with no
            // rows.
            if (current == null) {
                return;
            }

            if (current.getImage() != null) {
                imagePath = current.getImage();
                ImageView chargeImage = (ImageView) detailsDialog.findViewById(R.id.image);
                chargeImage.setVisibility(View.VISIBLE);
                chargeImage.setOnClickListener(this::showFullScreenImage);
                // Without read access the image is not loaded here. The request uses code 4, and
                // the image is loaded later from onRequestPermissionsResult.
                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    if (getActivity() != null) {
                        // Called on the fragment rather than the activity, so the answer comes
                        // back to this fragment's onRequestPermissionsResult.
                        requestPermissions(
                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 4);
                    }
                } else {
                    loadDetailImage(detailsDialog, imagePath);
                }
            }

            switch (current.getType()) {
                case Charge.ChargeType.REFUEL:
                    // add(0, ...) puts the type first even though the date and cost rows are
                    // inserted afterwards.
                    details.add(0, new String[]{getString(R.string.type), getString(R.string.refuel)});
                    Vehicle vehicle = getVehicleAdapter().get(vehicleId);
                    if (vehicle != null) {
                        Integer vehicleFuelType = vehicle.getFuelType();
                        ChargeRefuel refuel = (ChargeRefuel) current.getChild();
                        // Tank 1 is the first fuel and tank 2 the second fuel of a dual-fuel
                        // vehicle. The fuel-type row is added only for the three dual-fuel kinds
                        // and only for tanks 1 or 2.
                        if (refuel != null && refuel.getTank() != null) {
                            Integer chargeTank = refuel.getTank();
                            switch (vehicleFuelType) {
                                case Vehicle.FuelType.GASOLINE_GPL:
                                    if (chargeTank == 1) {
                                        details.add(new String[]{getString(R.string.fuelType), getString(R.string.gasoline)});
                                    } else if (chargeTank == 2) {
                                        details.add(new String[]{getString(R.string.fuelType), getString(R.string.gpl)});
                                    }
                                    break;
                                case Vehicle.FuelType.GASOLINE_ELECTRIC:
                                    if (chargeTank == 1) {
                                        details.add(new String[]{getString(R.string.fuelType), getString(R.string.gasoline)});
                                    } else if (chargeTank == 2) {
                                        details.add(new String[]{getString(R.string.fuelType), getString(R.string.electric)});
                                    }
                                    break;
                                case Vehicle.FuelType.GASOLINE_METHANE:
                                    if (chargeTank == 1) {
                                        details.add(new String[]{getString(R.string.fuelType), getString(R.string.gasoline)});
                                    } else if (chargeTank == 2) {
                                        details.add(new String[]{getString(R.string.fuelType), getString(R.string.methane)});
                                    }
                                    break;
                                default:
                                    break;

                            }
                            // The unit follows vehicle kind and tank: tank 1 of an ELECTRIC
                            // vehicle is kWh and any other tank 1 is litres; tank 2 is litres for
                            // GPL and kWh for the electric hybrid. Example: 35.25 on tank 1 of a
                            // petrol car shows as "35.250 L".
                            if (refuel.getLiters() != null) {
                                Float liters = refuel.getLiters();
                                if (chargeTank == 1) {
                                    if (vehicleFuelType == Vehicle.FuelType.ELECTRIC) {
                                        details.add(new String[]{getString(R.string.quantity, ""), formatValue(liters, 3, "kWh")});
                                    } else {
                                        details.add(new String[]{getString(R.string.quantity, ""), formatValue(liters, 3, "L")});
                                    }
                                } else if (chargeTank == 2) {
                                    if (vehicleFuelType == Vehicle.FuelType.GASOLINE_GPL) {
                                        details.add(new String[]{getString(R.string.quantity, ""), formatValue(liters, 3, "L")});
                                    } else if (vehicleFuelType == Vehicle.FuelType.GASOLINE_ELECTRIC) {
                                        details.add(new String[]{getString(R.string.quantity, ""), formatValue(liters, 3, "kWh")});
                                    }
                                }
                            }
                            // Price units follow the same rules, with methane priced per kg on the
                            // second tank. Three decimals are kept because fuel prices are quoted
                            // finer than cents.
                            if (refuel.getPrice() != null) {
                                Float price = refuel.getPrice();
                                if (chargeTank == 1) {
                                    if (vehicleFuelType == Vehicle.FuelType.ELECTRIC) {
                                        details.add(new String[]{getString(R.string.fuelPrice, ""), formatValue(price, 3, "€ / kWh")});
                                    } else {
                                        details.add(new String[]{getString(R.string.fuelPrice, ""), formatValue(price, 3, "€ / L")});
                                    }
                                } else if (chargeTank == 2) {
                                    if (vehicleFuelType == Vehicle.FuelType.GASOLINE_GPL) {
                                        details.add(new String[]{getString(R.string.fuelPrice, ""), formatValue(price, 3, "€ / L")});
                                    } else if (vehicleFuelType == Vehicle.FuelType.GASOLINE_METHANE) {
                                        details.add(new String[]{getString(R.string.fuelPrice, ""), formatValue(price, 3, "€ / kg")});
                                    } else if (vehicleFuelType == Vehicle.FuelType.GASOLINE_ELECTRIC) {
                                        details.add(new String[]{getString(R.string.fuelPrice, ""), formatValue(price, 3, "€ / kWh")});
                                    }
                                }
                            }
                            // The station name comes from a separate gas-station table keyed by
                            // the charge's place id; no row is added when the id has no match.
                            if (refuel.getPlaceId() != null) {
                                GasStation station = DBAdapterGasStation.getInstance(getActivity().getApplicationContext()).get(refuel.getPlaceId());
                                if (station != null) {
                                    details.add(new String[]{getString(R.string.gasStation), station.getName()});
                                }
                            }
                        }
                    }
                    break;
                case Charge.ChargeType.MAINTENANCE:
                    details.add(0, new String[]{getString(R.string.type), getString(R.string.maintenance)});
                    ChargeMaintenance maintenance = (ChargeMaintenance) current.getChild();
                    if (maintenance != null && maintenance.getDescription() != null) {
                        details.add(new String[]{getString(R.string.description), maintenance.getDescription()});
                    }
                    break;
                case Charge.ChargeType.REPAIR:
                    details.add(0, new String[]{getString(R.string.type), getString(R.string.repair)});
                    ChargeRepair repair = (ChargeRepair) current.getChild();
                    if (repair != null) {
                        if (repair.getDescription() != null) {
                            details.add(new String[]{getString(R.string.description), repair.getDescription()});
                        }
                        if (repair.getMechanic() != null) {
                            details.add(new String[]{getString(R.string.mechanic), repair.getMechanic()});
                        }
                    }
                    break;
                case Charge.ChargeType.PARKING:
                    details.add(0, new String[]{getString(R.string.type), getString(R.string.parking)});
                    break;
                case Charge.ChargeType.TOLL:
                    details.add(0, new String[]{getString(R.string.type), getString(R.string.toll)});
                    break;
                case Charge.ChargeType.CONTRAVENTION:
                    details.add(0, new String[]{getString(R.string.type), getString(R.string.contravention)});
                    ChargeContravention contravention = (ChargeContravention) current.getChild();
                    if (contravention != null) {
                        if (contravention.getReason() != null) {
                            details.add(new String[]{getString(R.string.reason), contravention.getReason()});
                        }
                        if (contravention.getVerbal() != null) {
                            details.add(new String[]{getString(R.string.verbalNumber), contravention.getVerbal()});
                        }
                        if (contravention.getRegister() != null) {
                            details.add(new String[]{getString(R.string.registerNumber), contravention.getRegister()});
                        }
                    }
                    break;
                case Charge.ChargeType.WASH:
                    details.add(0, new String[]{getString(R.string.type), getString(R.string.wash)});
                    break;
                case Charge.ChargeType.TYRES:
                    details.add(0, new String[]{getString(R.string.type), getString(R.string.tyres)});
                    break;
                case Charge.ChargeType.INSURANCE:
                    details.add(0, new String[]{getString(R.string.type), getString(R.string.RCA)});
                    break;
                case Charge.ChargeType.INSPECTION:
                    details.add(0, new String[]{getString(R.string.type), getString(R.string.inspection)});
                    break;
                case Charge.ChargeType.VED:
                    details.add(0, new String[]{getString(R.string.type), getString(R.string.VED)});
                    break;
                case Charge.ChargeType.OTHER:
                    details.add(0, new String[]{getString(R.string.type), getString(R.string.other)});
                    ChargeOther other = (ChargeOther) current.getChild();
                    if (other != null && other.getDescription() != null) {
                        details.add(new String[]{getString(R.string.description), other.getDescription()});
                    }
                    break;
                default:
                    break;
            }

            // The pattern gives a two-digit day and month and a four-digit year, using the
            // device's default locale.
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
            // Any failure while reading or formatting the date is only printed, and the dialog is
            // still shown.
            try {
                Calendar cal = Calendar.getInstance();
                cal.setTimeInMillis(current.getDate());
                // Inserting at index 1 pushes the appended type-specific rows down, behind the
                // date.
                details.add(1, new String[]{getString(R.string.date), sdf.format(cal.getTime())});
            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // Index 2 sits right after type and date. Example: a cost of 12.5 shows "12.50 €",
            // while 40.0 shows "40 €" because formatValue drops decimals for whole numbers.
            details.add(2, new String[]{getString(R.string.cost, ""), formatValue(current.getCost(), 2, "€")});

            if (current.getDistance() != null) {
                // Partial distances are labelled partial, all others total, in front of the
                // formatted kilometres.
                String total = current.isPartial() ? getString(R.string.partial) + ": " : getString(R.string.total) + ": ";
                details.add(new String[]{getString(R.string.distance), total + formatValue(current.getDistance(), 0, "km")});
            }

            if (current.getNotes() != null) {
                details.add(new String[]{getString(R.string.notes, ""), current.getNotes()});
            }

            listView.setAdapter(new DetailAdapter(details));
        }
    }

    /**
     * Uses the path of the charge whose dialog was opened last, since this listener is only set
     * when that charge had an image.
     */
    private void showFullScreenImage(View view) {
        Intent intent = new Intent(getActivity(), FullScreenImage.class);
        intent.putExtra("imagePath", imagePath);
        startActivity(intent);
    }

    @Override
    public void onItemLongClick(int position) {
        // A long press always toggles the pressed row. Action mode starts on the first selection,
        // and from then on plain taps also toggle rows through onItemClick.
        chargesAdapter.toggleSelection(position);
        int checkedCount = chargesAdapter.selectedItems.size();
        if (checkedCount == 0) {
            actionMode.finish();
        } else if (chargesAdapter.selectedItems.size() == 1) {
            if (actionMode != null) {
                editMenuItem.setVisible(true);
                updateSelectionTitle(actionMode, 1);
            } else if (getActivity() != null) {
                // This fragment is the ActionMode callback, so onActionItemClicked and
                // onDestroyActionMode below handle the started mode.
                getActivity().startActionMode(this);
            }
        } else if (checkedCount > 1) {
            editMenuItem.setVisible(false);
            updateSelectionTitle(actionMode, checkedCount);
        }
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_edit) {
            Intent editChargeIntent = new Intent(getActivity(), AddEditCharge.class);
            // Edit is only visible with one selection, so keyAt(0) is the single selected
            // position; getItemId turns it into the charge id for the editor.
            editChargeIntent.putExtra("chargeId", chargesAdapter.getItemId(chargesAdapter.selectedItems.keyAt(0)));
            editChargeIntent.putExtra("vehicleId", vehicleId);
            // Request code 4 makes onActivityResult ask the host to reload its pages when the
            // editor returns RESULT_OK.
            startActivityForResult(editChargeIntent, 4);
            // Finishing the mode also clears the selection, since the editor already has the
            // charge id.
            mode.finish();
            return true;
        } else if (id == R.id.action_delete) {
            // The mode stays open here because onResult still needs the selected positions once
            // the user confirms.
            int checkedCount = chargesAdapter.selectedItems.size();

            // Start confirm dialog
            new ConfirmDialog(
                    getContext(), this,
                    getResources().getQuantityString(R.plurals.deleteChargeTitle, checkedCount),
                    getResources().getQuantityString(R.plurals.deleteChargeText, checkedCount),
                    3, null);

            return true;
        }

        return false;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {
        super.onDestroyActionMode(mode);

        // Without this, selected rows would stay highlighted after action mode closes.
        chargesAdapter.clearSelections();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.tab_2, menu);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        MenuItem addItem = menu.findItem(R.id.action_add);
        if (addItem != null && getContext() != null) {
            // The menu add entry is hidden whenever the floating add button is enabled, so only
            // one of the two is offered.
            addItem.setVisible(!LicenseManager.isShowFabEnabled(getContext()));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        switch (item.getItemId()) {
            case R.id.action_add:
                openAddCharge();
                return true;
            case R.id.action_filter:

                // Label and id arrays are parallel: label i names the type with id i. This local
                // array hides the charges field inside this case.
                final String[] charges = getResources().getStringArray(R.array.charges);
                final int[] chargesValues = getResources().getIntArray(R.array.charges_id);

                final int lenght = charges.length;

                // On first use every type is selected, which matches the unfiltered list.
                if (selectedTypeFilter == null) {
                    selectedTypeFilter = new Integer[lenght];
                    for (int i = 0; i < lenght; i++) {
                        selectedTypeFilter[i] = chargesValues[i];
                    }
                }

                // Turns stored type ids back into list positions to pre-check the dialog. Example:
                // if the ids were {5, 7, 9} and the filter held {9}, the result is {2}.
                Integer[] selectedIndices = new Integer[selectedTypeFilter.length];
                for (int j = 0, n = selectedTypeFilter.length; j < n; j++) {
                    for (int i = 0; i < lenght; i++) {
                        // Integer == int unboxes, so this compares values, not references.
                        if (selectedTypeFilter[j] == chargesValues[i]) {
                            selectedIndices[j] = i;
                            break;
                        }
                    }
                }

                if (getContext() != null) {
                    new MaterialDialog.Builder(getContext())
                            .title(getString(R.string.filter))
                            .items(R.array.charges)
                            .itemsCallbackMultiChoice(selectedIndices, (dialog, which, text) -> {
                                // The dialog returns the checked labels, and each one is mapped
                                // back to its id by matching text. Checking nothing leaves an
                                // empty array, which the queries turn into type=-1.
                                selectedTypeFilter = new Integer[text.length];
                                for (int j = 0, n = text.length; j < n; j++) {
                                    for (int i = 0; i < lenght; i++) {
                                        if (text[j].equals(charges[i])) {
                                            selectedTypeFilter[j] = chargesValues[i];
                                            break;
                                        }
                                    }
                                }

                                // A full reload, because the month totals in the spinner are
                                // filtered by type too.
                                reloadData();
                                return true;
                            })
                            .positiveText(getString(R.string.confirm))
                            .negativeText(getString(R.string.buttonCancel))
                            .show();
                }

                return true;
            case R.id.action_graphusage:
                if (LicenseManager.hasPremiumLicense(getContext())) {
                    Vehicle vehicle = getVehicleAdapter().get(vehicleId);
                    if (vehicle == null) {
                        // Leaving the switch hands the item to the superclass instead of opening
                        // graphs for an unknown vehicle.
                        break;
                    }
                    Intent graphsIntent = new Intent(getActivity(), GraphsCharges.class);
                    graphsIntent.putExtra("vehicleId", vehicleId);
                    graphsIntent.putExtra("fuelType", vehicle.getFuelType());
                    startActivity(graphsIntent);
                } else {
                    Toast.makeText(getContext(), getString(R.string.onlyPremiumLicense), Toast.LENGTH_SHORT).show();
                }
                return true;
            case R.id.action_orderby:
                // Stored as 0 newest, 1 oldest, 2 cost; loadItems maps these to ORDER BY clauses
                // and the dialog uses the value as its pre-selected row.
                final int orderValue = preferences.getInt("chargesOrderBy", 0);
                if (getContext() != null) {
                    new MaterialDialog.Builder(getContext())
                            .title(getString(R.string.orderBy))
                            .items(getString(R.string.newest), getString(R.string.oldest), getString(R.string.cost, ""))
                            .itemsCallbackSingleChoice(orderValue, (dialog, itemView, which, text) -> {
                                String stringValue = text.toString();
                                int value = 0;
                                // The chosen label is compared with the same strings used to build
                                // the list, so the value matches its position.
                                if (!stringValue.equals(getString(R.string.newest))) {
                                    if (stringValue.equals(getString(R.string.oldest))) {
                                        value = 1;
                                    } else if (stringValue.equals(getString(R.string.cost, ""))) {
                                        value = 2;
                                    }
                                }
                                // Picking the order already in use neither writes the preference
                                // nor reloads.
                                if (value != orderValue) {
                                    final SharedPreferences.Editor editor = preferences.edit();
                                    editor.putInt("chargesOrderBy", value);
                                    editor.apply();
                                    reloadData();
                                }
                                return true;
                            })
                            .positiveText(getString(R.string.confirm))
                            .negativeText(getString(R.string.buttonCancel))
                            .show();
                }
                return true;
            default:
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onStart() {
        super.onStart();
        // The subscriber is registered only while the fragment is started, and onStop unregisters
        // it to match.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent results) {
        // Code 4 is shared by add and edit. Only RESULT_OK reloads, and it does so through the
        // host so that every page is refreshed, not just this one.
        if (requestCode == 4) {
            if (resultCode == Activity.RESULT_OK) {
                Activity parent = getActivity();
                if (parent instanceof PagingCallback) {
                    ((PagingCallback) parent).reloadFragments();
                }
            }
        }
    }

    @Override
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);

        if (visible) {
            // The cast requires the host to be a VehicleDetails activity; whenever this page's
            // menu becomes visible, the drawer marks the charges entry.
            VehicleDetails parent = (VehicleDetails) getActivity();
            if (parent != null) {
                parent.checkNavigationItem(R.id.dr_charges);
            }
        }
    }

    @Override
    public void onResult(int request, int result, Bundle data) {
        // 3 is the request code given to the delete ConfirmDialog and 10 its confirming result.
        if (request == 3 && result == 10) {
            int checked = chargesAdapter.selectedItems.size();
            for (int i = 0; i < checked; i++) {
                // Ids are read through the selection before actionMode.finish(), because finishing
                // clears the selections these keys come from.
                long toDelete = chargesAdapter.getItemId(chargesAdapter.selectedItems.keyAt(i));
                try {
                    getChargeAdapter().delete(toDelete);
                } catch (OperationNotAllowedException e) {
                    // A refused deletion shows its message and the loop carries on with the
                    // remaining charges.
                    showMessage(e.getMessage());
                }
            }

            Activity parent = getActivity();
            if (parent instanceof PagingCallback) {
                ((PagingCallback) parent).reloadFragments();
            }
            actionMode.finish();
            // The quantity string takes the selection count both for plural choice and as its
            // format argument.
            showMessage(getResources().getQuantityString(R.plurals.deletedCharge, checked, checked));
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Code 4 is the storage request made from onItemClick; the image loads only if the first
        // result is a grant.
        if (requestCode == 4 && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadDetailImage(detailsDialog, imagePath);
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(StringHolder s) {
        // Only messages whose value is "charges" cause a reload; any other string is ignored.
        if ("charges".equals(s.value) && getActivity() != null) {
            getActivity().runOnUiThread(this::reloadData);
        }
    }

    @Override
    public void reloadData() {
        // A full reload always rebuilds the spinner totals as well as the list.
        refresh(true);
    }

    /**
     * Loads the charges list; when reloadMonths is true the month spinner totals are rebuilt first.
     */
    @SuppressLint("StaticFieldLeak")
    private void refresh(boolean reloadMonths) {
        if (reloadMonths) {
            // Month totals are computed off the UI thread; only onPostExecute touches the spinner.
            executeTask(new AsyncTask<Void, Void, Void>() {

                ArrayAdapter<String> spinnerAdapter;

                @Override
                protected Void doInBackground(Void... params) {
                    // Month names come from the default locale and are capitalised for display.
                    String[] months = new DateFormatSymbols().getMonths();
                    for (int i = 0; i < months.length; i++) {
                        months[i] = StringUtils.capitalize(months[i]);
                    }

                    // Thirteen entries: the current month under the currentMonth label, the
                    // current month again by name, then the eleven months before it.
                    String[] monthElements = new String[13];

                    Calendar start = Calendar.getInstance();
                    setMonthStart(start);
                    Calendar end = Calendar.getInstance();
                    setMonthEnd(end);

                    // Same type clause as loadItems, prefixed with AND so it can follow the date
                    // bounds. The ids are joined with " OR type=" inside "(type=" ... ")".
                    String typeFilter = "";
                    if (selectedTypeFilter != null) {
                        if (selectedTypeFilter.length > 0) {
                            typeFilter = " AND (type=" + StringUtils.joinWithSeparator(" OR type=", selectedTypeFilter) + ")";
                        } else {
                            typeFilter = " AND (type=-1)";
                        }
                    }

                    // Example trace: at i=0, start is the first of this month and the currentMonth
                    // entry gets its total. Moving +1 and then -1 leaves start on the same month,
                    // so i=1 totals it again under its own name. Each later step moves one month
                    // back.
                    for (int i = 0; i < 13; i++) {
                        final String monthSelection = "date>=" + start.getTimeInMillis()
                                + " AND date<=" + end.getTimeInMillis() + typeFilter;

                        // Totals the vehicle's charges inside the current bounds and selected
                        // types.
                        final Float charges = getChargeAdapter().getVehicleTotalCharges(vehicleId, monthSelection);

                        if (i == 0) {
                            monthElements[i] = getString(R.string.currentMonth, formatValue(charges, 2, "€"));
                            start.add(Calendar.MONTH, 1);
                            end.add(Calendar.MONTH, 1);
                        } else {
                            monthElements[i] = months[start.get(Calendar.MONTH)] + " " + start.get(Calendar.YEAR) +
                                    ": " + formatValue(charges, 2, "€");
                        }

                        start.add(Calendar.MONTH, -1);
                        end.add(Calendar.MONTH, -1);
                        // add() clamps the day to a shorter month's last day; this moves it back
                        // to the last day of the month now reached.
                        setMonthEnd(end);
                    }

                    // When the fragment is detached, spinnerAdapter stays null and onPostExecute
                    // sets a null adapter.
                    if (getContext() != null) {
                        spinnerAdapter = new ArrayAdapter<>(getContext(), R.layout.item_month_charges, monthElements);
                        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    }
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    // The previous position is restored after the entries are replaced; -1,
                    // meaning no selection, falls back to the first entry.
                    int position = monthSpinner.getSelectedItemPosition();
                    if (position == -1) {
                        position = 0;
                    }
                    monthSpinner.setAdapter(spinnerAdapter);
                    monthSpinner.setSelection(position);
                    super.onPostExecute(aVoid);
                }
            });
        }

        // Runs for both full reloads and paging; loadItems reads the current page and filters.
        executeTask(new DataLoadTask(this));
    }

    /**
     * Moves the Calendar to the first millisecond of its current month, leaving the month and year
     * as they are.
     */
    private static void setMonthStart(Calendar cal) {
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
    }

    private static void setMonthEnd(Calendar cal) {
        // getActualMaximum gives the true length of the month (28 to 31 days), so the end is the
        // month's last millisecond.
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        cal.set(Calendar.MILLISECOND, 999);
    }

    /**
     * Whole values print without decimals: 40.0 with 2 decimals gives "40 €", and 3.5 with 3
     * decimals gives "3.500 L". Locale.US keeps a dot as the decimal separator whatever the device
     * language is.
     */
    private static String formatValue(float f, int decimals, String unit) {
        int i = (int) f;
        if (i == f) {
            return String.format(Locale.US, "%d %s", i, unit);
        }
        // The precision is built into the pattern, so 2 decimals becomes "%.2f %s".
        return String.format(Locale.US, "%." + decimals + "f %s", f, unit);
    }

    @Override
    public List<Charge> loadItems() {
        final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getContext());

        // Each load re-reads from row 0 up to page * 20 rows, so the list grows by replacement
        // rather than by appending. Example: page 3 asks for 60 rows.
        int numberOfItems = page * 20;
        // Counts all of the vehicle's charges with no filters; the scroll listener compares loaded
        // rows against this number.
        totalCharges = getChargeAdapter().getCount(vehicleId);

        String filterSelection = null;
        if (selectedTypeFilter != null) {
            if (selectedTypeFilter.length > 0) {
                filterSelection = "(type=" + StringUtils.joinWithSeparator(" OR type=", selectedTypeFilter) + ")";
            } else {
                // An empty type selection yields a clause no listed type id satisfies.
                filterSelection = "type=-1";
            }
        }

        if (dateFilterStart != null && dateFilterEnd != null) {
            Logger.logVerbose("Charges", "Date filter: from " +
                    dateFilterStart + " to " + dateFilterEnd);

            String dateSelection = "date>=" + dateFilterStart + " AND date<=" + dateFilterEnd;

            // Example result with both filters: "(type=... ) AND date>=start AND date<=end"; with
            // only the date filter, just the date clause.
            if (filterSelection == null) {
                filterSelection = dateSelection;
            } else {
                filterSelection += " AND " + dateSelection;
            }
        }

        int orderValue = preferences.getInt("chargesOrderBy", 0);

        String orderBy = null;
        // Cost ties under date order and date ties under cost order fall back to the other column.
        // Any other stored value leaves orderBy null.
        if (orderValue == 0) {
            orderBy = "date DESC, cost DESC";
        } else if (orderValue == 1) {
            orderBy = "date ASC, cost DESC";
        } else if (orderValue == 2) {
            orderBy = "cost DESC, date DESC";
        }

        // When the count is below the limit, no limit is needed. Otherwise "0, n" asks for n rows
        // from offset 0. Example: 35 charges at page 2 (40) load all; 100 charges load "0, 40".
        if (totalCharges < numberOfItems) {
            Logger.logVerbose("Charges", "Loading all charges");
            return getChargeAdapter().getVehicleCharges(vehicleId, filterSelection, orderBy, null);
        } else {
            Logger.logVerbose("Charges", "Loading " + numberOfItems + "charges");
            return getChargeAdapter().getVehicleCharges(vehicleId, filterSelection, orderBy, "0, " + numberOfItems);
        }
    }

    @Override
    public void onItemsLoaded(List<Charge> chargesList) {
        // Stops the pull-to-refresh spinner whichever load finished.
        swipeRefresh.setRefreshing(false);
        charges = chargesList;

        // The adapter is created on the first load and reused after that; the scroll listener
        // checks for null so paging cannot start before this point.
        if (chargesAdapter == null) {
            updateEmptyState(chargesList);
            chargesAdapter = new ChargeAdapter(getContext(), chargesList);
            this.chargesList.setAdapter(chargesAdapter);
        } else {
            chargesAdapter.setItems(chargesList);
            updateEmptyState(chargesList);
        }
    }

    private void updateEmptyState(List<Charge> charges) {
        // A null or empty list shows the empty-state card in place of the list.
        if (charges != null && charges.size() != 0) {
            emptyChargesCard.setVisibility(View.GONE);
            chargesCard.setVisibility(View.VISIBLE);
        } else {
            chargesCard.setVisibility(View.GONE);
            emptyChargesCard.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRefresh() {
        setFabVisible(true);
    }

    @Override
    public void onAddClicked() {
        // Shares the add path with the menu item, so both return with request code 4.
        openAddCharge();
    }

    private void openAddCharge() {
        Intent addCharge = new Intent(getActivity(), AddEditCharge.class);
        addCharge.putExtra("vehicleId", vehicleId);
        startActivityForResult(addCharge, 4);
    }

    private void loadDetailImage(MaterialDialog dialog, String imagePath) {
        // Called only once read permission is confirmed, either directly from onItemClick or from
        // the permission result; the same pixel size is given for both size limits.
        int maxSize = getResources().getDimensionPixelSize(R.dimen.chargeImageMaxSize);
        executeTask(new ImageLoadTask(getContext(), imagePath, (ImageView) dialog.findViewById(R.id.image),
                null, maxSize, maxSize));
    }

    public void onDeselected() {
    }
}
