/*
 * Lists the user's vehicles in a RecyclerView and reacts to taps, long taps, toolbar actions and
 * dialog results. loadVehicles starts a DataLoadTask that calls back into loadItems, which reads
 * the "vehiclesOrderBy" preference and queries the database, and into onItemsLoaded, which creates
 * or refills the adapter and switches the empty-state card. Long taps open a contextual action
 * mode for multi-selection, from which the selected vehicles are edited or, after a ConfirmDialog,
 * deleted in onResult. The list reloads after activity results with request codes 1 or 6, after a
 * new sort order is picked, and on a "vehicles" EventBus message, which arrives only between
 * onStart and onStop.
 */
package it.fenbetra.mycars.Activities.Home;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.MaterialDialog;

import it.fenbetra.mycars.Activities.AddEditVehicle;
import it.fenbetra.mycars.Activities.VehicleDetails.VehicleDetails;
import it.fenbetra.mycars.Annotations.RestClient;
import it.fenbetra.mycars.Annotations.StringHolder;
import it.fenbetra.mycars.ConfirmDialog;
import it.fenbetra.mycars.Database.DBAdapterVehicle;
import it.fenbetra.mycars.Exceptions.OperationNotAllowedException;
import it.fenbetra.mycars.LicenseManager;
import it.fenbetra.mycars.Layout.BaseListFragment;
import it.fenbetra.mycars.Layout.recycler.RecyclerClickHelper;
import it.fenbetra.mycars.Models.Vehicle;
import it.fenbetra.mycars.R;
import it.fenbetra.mycars.adapters.records.VehicleAdapter;
import it.fenbetra.mycars.callbacks.ActivityCallbacks;
import it.fenbetra.mycars.callbacks.MenuCallbacks;
import it.fenbetra.mycars.tasks.DataLoadListener;
import it.fenbetra.mycars.tasks.DataLoadTask;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Acts as click listener, action-mode handler, dialog callback and data-load listener at once, so
 * all of these flows share the adapter's selection and the actionMode field from BaseListFragment.
 */
final public class VehiclesFragment extends BaseListFragment
        implements RecyclerClickHelper.MenuActionListener, ActivityCallbacks, MenuCallbacks,
        ConfirmDialog.DialogCallback, DataLoadListener<Vehicle> {

    private RecyclerView recyclerView;
    /**
     * Null until the first onItemsLoaded creates it; later loads only hand it new items.
     */
    private VehicleAdapter adapter;
    private CardView emptyVehiclesCard;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View v = inflater.inflate(R.layout.vehicles, container, false);
        setHasOptionsMenu(true);

        recyclerView = v.findViewById(R.id.listVehicles);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setHasFixedSize(true);
        // This fragment is passed as the listener, so its onItemClick and onItemLongClick receive
        // the row touches.
        recyclerView.addOnItemTouchListener(new RecyclerClickHelper(recyclerView, this));

        swipeRefresh = v.findViewById(R.id.swipeRefreshLayout);
        // Pull-to-refresh is enabled only when RestClient.isMockMode() returns true; a pull runs
        // syncVehicles.
        swipeRefresh.setEnabled(RestClient.isMockMode());
        swipeRefresh.setOnRefreshListener(this::syncVehicles);

        emptyVehiclesCard = v.findViewById(R.id.cardEmptyVehicles);

        // Loading starts only after all three views are bound, because onItemsLoaded touches
        // recyclerView, swipeRefresh and emptyVehiclesCard.
        loadVehicles();
        return v;
    }

    private void syncVehicles() {
        getDbLogAdapter().sync(swipeRefresh);
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Registering here and unregistering in onStop limits onMessageEvent to the time the
        // fragment is started.
        EventBus.getDefault().register(this);
    }

    @Override
    public final void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public final void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);
        // When this page becomes the visible one, the matching drawer entry is checked; the host
        // activity must be a Home for the cast to succeed.
        if (visible) {
            final Home home = (Home) getActivity();
            if (home != null) {
                home.checkNavigationItem(R.id.dr_vehicles);
            }
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 1 comes from the add and edit screens and 6 from the details screen; only a
        // RESULT_OK return from either reloads the list.
        if ((requestCode == 1 ||
                requestCode == 6) && resultCode == Activity.RESULT_OK)
            if (getActivity() != null) {
                getActivity().runOnUiThread(this::loadVehicles);
            }
    }

    @Override
    public final void onItemClick(final View view, int position) {
        // While action mode is active, a tap changes the selection instead of opening a screen.
        // Edit is offered only with exactly one selection because it acts on keyAt(0), and
        // dropping to zero selections ends the mode.
        if (actionMode != null) {
            adapter.toggleSelection(position);
            int selectedCount = adapter.selectedItems.size();
            if (selectedCount == 0) {
                actionMode.finish();
            } else {
                if (selectedCount == 1) {
                    editMenuItem.setVisible(true);
                    updateSelectionTitle(actionMode, 1);
                } else if (selectedCount > 1) {
                    editMenuItem.setVisible(false);
                    updateSelectionTitle(actionMode, selectedCount);
                }
            }
        } else {
            final DBAdapterVehicle vehicleAdapter = getVehicleAdapter();
            // The tapped row's stable item id is the vehicle's database id, so the record is
            // re-read from the database rather than taken from the adapter.
            Vehicle vehicle = vehicleAdapter.get(recyclerView.getChildItemId(view));
            if (vehicle != null) {
                // A vehicle whose initial distance is stored as -1 goes to the edit screen with a
                // notice (request code 1); any other goes to details (request code 6).
                if (vehicle.getKmInitial() == -1F) {
                    Toast.makeText(getContext(), getString(R.string.initialDistanceRequired), Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent(getContext(), AddEditVehicle.class);
                    intent.putExtra("vehicleId", vehicle.getId());
                    startActivityForResult(intent, 1);
                } else {
                    Intent intent = new Intent(getContext(), VehicleDetails.class);
                    intent.putExtra("vehicleId", vehicle.getId());
                    startActivityForResult(intent, 6);
                }
            }
        }
    }

    @Override
    public final void onItemLongClick(int position) {
        // The first long tap selects one row and, with no action mode yet, starts one with this
        // fragment as its callback; further long taps behave like taps in action mode.
        adapter.toggleSelection(position);
        int selectedCount = adapter.selectedItems.size();
        if (selectedCount == 0) {
            actionMode.finish();
        } else {
            if (selectedCount == 1) {
                if (actionMode != null) {
                    editMenuItem.setVisible(true);
                    updateSelectionTitle(actionMode, 1);
                } else {
                    if (getActivity() != null) {
                        getActivity().startActionMode(this);
                    }
                }
            } else if (selectedCount > 1) {
                editMenuItem.setVisible(false);
                updateSelectionTitle(actionMode, selectedCount);
            } else {
                if (getActivity() != null) {
                    getActivity().startActionMode(this);
                }
            }
        }
    }

    @Override
    public final void onPrepareOptionsMenu(Menu menu) {
        MenuItem addItem = menu.findItem(R.id.action_add);
        if (addItem != null && getContext() != null) {
            // The toolbar add action is shown only when LicenseManager.isShowFabEnabled returns
            // false.
            addItem.setVisible(!LicenseManager.isShowFabEnabled(getContext()));
        }
    }

    @Override
    public final boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_delete:
                int selectedVehicles = adapter.selectedItems.size();
                // The manufacturer and model in the message come from the first selected vehicle
                // only; the plural resources pick their form from the count, so two selected
                // vehicles get the plural title and text.
                Vehicle vehicle = getVehicleAdapter().get(adapter.getItemId(adapter.selectedItems.keyAt(0)));
                String manufacturer = vehicle == null ? null : vehicle.getManufacturer();
                String model = vehicle == null ? null : vehicle.getModel();

                String title = getResources().getQuantityString(R.plurals.deleteVehicleTitle, selectedVehicles);
                String message = getResources().getQuantityString(R.plurals.deleteVehicleText, selectedVehicles,
                        manufacturer, model);
                // Item id 1 is what onResult checks for before deleting.
                new ConfirmDialog(getContext(), this, title, message, 1, null);
                return true;
            case R.id.action_edit:
                Intent intent = new Intent(getContext(), AddEditVehicle.class);
                // The id is read before mode.finish(), since ending the mode clears the selection
                // through onDestroyActionMode.
                intent.putExtra("vehicleId", adapter.getItemId(adapter.selectedItems.keyAt(0)));
                startActivityForResult(intent, 1);
                mode.finish();
                return true;
            default:
                return false;
        }
    }

    @Override
    public final void onDestroyActionMode(ActionMode mode) {
        super.onDestroyActionMode(mode);
        // Clearing here covers every way the mode ends: the back button, the edit action and the
        // end of a delete.
        adapter.clearSelections();
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_add) {
            startAddVehicle();
            return true;
        } else if (id == R.id.action_orderby) {
            final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
            // The stored index, 0 to 3, matches the item order below and preselects the current
            // choice.
            final int orderBy = settings.getInt("vehiclesOrderBy", 0);
            if (getContext() != null) {
                new MaterialDialog.Builder(getContext())
                        .title(getString(R.string.orderBy))
                        .items(getString(R.string.model), getString(R.string.type), getString(R.string.fuelType), getString(R.string.numberPlate))
                        .itemsCallbackSingleChoice(orderBy, (dialog, view, which, text) -> {
                            // Map the chosen label back to its sort index
                            String label = text.toString();
                            int result;
                            if (label.equals(getString(R.string.model))) {
                                result = 0;
                            } else if (label.equals(getString(R.string.type))) {
                                result = 1;
                            } else if (label.equals(getString(R.string.fuelType))) {
                                result = 2;
                            } else if (label.equals(getString(R.string.numberPlate))) {
                                result = 3;
                            } else {
                                result = 0;
                            }
                            // For example, with the stored order 0 and "fuel type" chosen, the
                            // result is 2, which is saved and triggers a reload; choosing the
                            // current entry again does neither.
                            if (result != orderBy) {
                                SharedPreferences.Editor editor = settings.edit();
                                editor.putInt("vehiclesOrderBy", result);
                                editor.apply();
                                loadVehicles();
                            }
                            return true;
                        })
                        .positiveText(getString(R.string.confirm))
                        .negativeText(getString(R.string.buttonCancel))
                        .show();
            }
            return true;
        }
        // Any other menu item is left to the base class.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public final void onResult(int itemId, int resultCode, Bundle bundle) {
        // Only a confirmation of the delete dialog (item 1 with result code 10) deletes anything.
        if (itemId == 1 && resultCode == 10) {
            String title;
            int len = adapter.selectedItems.size();
            // The selection must be read before actionMode.finish(), since onDestroyActionMode
            // clears it. Each selected position is turned into its item id before deleting. If one
            // vehicle cannot be deleted, its message is shown in a snackbar and the loop moves on to
            // the rest.
            for (int i = 0; i < len; i++) {
                long vehicleId = adapter.getItemId(adapter.selectedItems.keyAt(i));
                try {
                    getVehicleAdapter().delete(vehicleId);
                } catch (OperationNotAllowedException ex) {
                    showMessage(ex.getMessage());
                }
            }

            // The list is reloaded before the mode ends so it reflects the deletions.
            loadVehicles();
            actionMode.finish();

            // The count shown is the number of selected vehicles; for example, three selected give
            // the plural form for 3.
            title = getResources().getQuantityString(R.plurals.deletedVehicle, len, len);
            showMessage(title);
        }
    }

    @Override
    public final void onRefresh() {
        // This callback only makes the floating button visible again and does not reload anything.
        setFabVisible(true);
    }

    @Override
    public final void reloadData() {
        loadVehicles();
    }

    @Override
    public final void onAddClicked() {
        startAddVehicle();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void onMessageEvent(StringHolder message) {
        // Events come on the main thread (ThreadMode.MAIN), and only the string "vehicles"
        // triggers a reload.
        if ("vehicles".equals(message.value)) {
            loadVehicles();
        }
    }

    private void startAddVehicle() {
        startActivityForResult(new Intent(getActivity(), AddEditVehicle.class), 1);
    }

    public final void loadVehicles() {
        DataLoadTask<Vehicle> loadVehicle = new DataLoadTask<>(this);
        // The empty array only fills the varargs of execute; the task gets its data by calling
        // loadItems and delivers it to onItemsLoaded.
        loadVehicle.execute(new Vehicle[0]);
    }

    @Override
    public final List<Vehicle> loadItems() {
        final SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());
        final int orderBy = settings.getInt("vehiclesOrderBy", 0);

        String orderString = null;
        // Each order puts the chosen column first and keeps the others as tie-breakers. The CASE
        // term sorts rows with a number plate (1) before rows without one (2). A stored value
        // outside 0 to 3 leaves orderString null when it is passed to getAll.
        if (orderBy == 0)
            orderString = "manufacturer, model, vehicle_type,fuel_type,CASE WHEN numberplate IS NULL THEN 2 ELSE 1 END, numberplate";
        else if (orderBy == 1)
            orderString = "vehicle_type,manufacturer, model, fuel_type,CASE WHEN numberplate IS NULL THEN 2 ELSE 1 END, numberplate";
        else if (orderBy == 2)
            orderString = "fuel_type,manufacturer, model, vehicle_type,CASE WHEN numberplate IS NULL THEN 2 ELSE 1 END, numberplate";
        else if (orderBy == 3)
            orderString = "CASE WHEN numberplate IS NULL THEN 2 ELSE 1 END, numberplate,manufacturer, model, vehicle_type,fuel_type";

        return getVehicleAdapter().getAll(orderString);
    }

    @Override
    public final void onItemsLoaded(List<Vehicle> vehicles) {
        // Stops any pull-to-refresh spinner, whatever started the load.
        swipeRefresh.setRefreshing(false);
        // The first load attaches a new adapter; later loads swap its items so the RecyclerView
        // keeps the same adapter.
        if (adapter == null) {
            updateEmptyState(vehicles);

            adapter = new VehicleAdapter(getContext(), vehicles);
            recyclerView.setAdapter(adapter);
        } else {
            adapter.setItems(vehicles);
            updateEmptyState(vehicles);
        }
    }

    private void updateEmptyState(List<Vehicle> vehicles) {
        // A null list is treated the same as an empty one: the list is hidden and the
        // empty-vehicles card is shown.
        if (vehicles == null || vehicles.size() == 0) {
            recyclerView.setVisibility(View.GONE);
            emptyVehiclesCard.setVisibility(View.VISIBLE);
        } else {
            emptyVehiclesCard.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

}
