/*
 * Shows a vehicle's summary: the total charges and one or two average efficiency values, with
 * labels and units chosen from the vehicle's fuel type. reloadData reads the vehicle and the total
 * directly on the calling thread and writes into views looked up in onCreateView, so it must run
 * after those lookups. Fuel types that pair gasoline with a second fuel show a second efficiency
 * row with per-fuel labels; other types hide that row. The tab has no menu items or action mode
 * actions, and its pull to refresh starts disabled.
 */
package it.fenbetra.mycars.Activities.VehicleDetails;

import android.os.Bundle;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.fenbetra.mycars.Layout.BaseListFragment;
import it.fenbetra.mycars.R;
import it.fenbetra.mycars.callbacks.MenuCallbacks;
import it.fenbetra.mycars.Models.Vehicle;

import java.util.Locale;

public final class SummaryFragment extends BaseListFragment implements MenuCallbacks {

  /**
   * Read from the "vehicleId" argument; remains 0 if no arguments were given.
   */
  private long vehicleId;
  private TextView totalChargesView;
  private TextView labelEfficiency1;
  private LinearLayout efficiency2Row;
  private TextView labelEfficiency2;
  private TextView efficiency1Value;
  private TextView efficiency2Value;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Bundle args = getArguments();
    if (args != null) {
      vehicleId = args.getLong("vehicleId");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View view = inflater.inflate(R.layout.vehicle_summary, container, false);

    setHasOptionsMenu(true);

    totalChargesView = view.findViewById(R.id.totalCharges);
    labelEfficiency1 = view.findViewById(R.id.labelEfficiency1);
    labelEfficiency2 = view.findViewById(R.id.labelEfficiency2);
    efficiency1Value = view.findViewById(R.id.averageEfficiency1);
    efficiency2Row = view.findViewById(R.id.rowEfficiency2);
    efficiency2Value = view.findViewById(R.id.averageEfficiency2);

    swipeRefresh = view.findViewById(R.id.swipeRefreshLayout);
    swipeRefresh.setOnRefreshListener(this::refreshSummary);
    // The refresh listener is attached, but the gesture starts disabled here.
    swipeRefresh.setEnabled(false);

    // Called after all view lookups, because reloadData writes into those views.
    reloadData();

    return view;
  }

  private void refreshSummary() {
    reloadData();
    // The reload is synchronous, so the spinner can be stopped as soon as it returns.
    swipeRefresh.setRefreshing(false);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.empty, menu);
  }

  @Override
  public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
    return false;
  }

  public void onReset() {
  }

  /**
   * Detect when the tab is swiped into view. Then call the listener
   * defined in the Activity to update the selection of the Bottom Navigation Bar.
   */
  @Override
  public void setMenuVisibility(boolean isVisibleToUser) {
    super.setMenuVisibility(isVisibleToUser);
    if (isVisibleToUser) {
      VehicleDetails activity = (VehicleDetails) getActivity();
      if (activity != null) {
        activity.checkNavigationItem(R.id.dr_summary);
      }
    }
  }

  @Override
  public void onRefresh() {
    // The add button is hidden while this tab is shown.
    setFabVisible(false);
  }

  /* * * * * * * * * *
   * SUMMARY
   * * * * * * * * * */

  @Override
  public void reloadData() {
    // An unknown vehicle leaves every view as it was.
    Vehicle vehicle = getVehicleAdapter().get(vehicleId);
    if (vehicle == null) {
      return;
    }
    int fuelType = vehicle.getFuelType();
    Float totalCharges = getChargeAdapter().getVehicleTotalCharges(vehicleId);
    // Format for currency
    totalChargesView.setText(formatValue(totalCharges, "€", 0));
    // Configure labels
    if (isFuelEfficiencyType(fuelType)) {
      // Labels carry the fuel name in brackets only when a second efficiency row exists.
      labelEfficiency1.setText(getString(R.string.efficiency, " (" + getFuelLabel(fuelType, 1) + "):"));
      labelEfficiency2.setText(getString(R.string.efficiency, " (" + getFuelLabel(fuelType, 2) + "):"));
    } else {
      labelEfficiency1.setText(getString(R.string.efficiency, ":"));
      labelEfficiency2.setText(getString(R.string.efficiency, ":"));
    }
    // Vehicle efficiency 1
    if (vehicle.getRealEfficiency1() != null) {
      // One decimal: 15.27 is shown as "15.3 km / L".
      efficiency1Value.setText(formatValue(
          vehicle.getRealEfficiency1(),
          getEfficiencyUnit(fuelType, 1),
          1
      ));
    } else {
      // No efficiency can be computed any more (e.g. refuels deleted): the old value goes.
      efficiency1Value.setText("");
    }
    // Vehicle efficiency 2
    if (isFuelEfficiencyType(fuelType)) {
      efficiency2Row.setVisibility(View.VISIBLE);
      if (vehicle.getRealEfficiency2() != null) {
        efficiency2Value.setText(formatValue(
            vehicle.getRealEfficiency2(),
            getEfficiencyUnit(fuelType, 2),
            1
        ));
      } else {
        efficiency2Value.setText("");
      }
    } else {
      efficiency2Row.setVisibility(View.GONE);
    }
  }

  /**
   * For dual-fuel types the index picks the fuel: 1 is always gasoline, 2 the second fuel; an
   * unmatched type gives null.
   */
  private String getFuelLabel(int fuelType, int efficiencyIndex) {
    switch (fuelType) {
      case Vehicle.FuelType.GASOLINE:
        return getString(R.string.gasoline);
      case Vehicle.FuelType.DIESEL:
        return getString(R.string.diesel);
      case Vehicle.FuelType.GASOLINE_METHANE:
        return efficiencyIndex == 1
            ? getString(R.string.gasoline)
            : getString(R.string.methane);
      case Vehicle.FuelType.ELECTRIC:
        return getString(R.string.electric);
      case Vehicle.FuelType.GASOLINE_ELECTRIC:
        return efficiencyIndex == 1
            ? getString(R.string.gasoline)
            : getString(R.string.electric);
      case Vehicle.FuelType.GASOLINE_GPL:
        return efficiencyIndex == 1
            ? getString(R.string.gasoline)
            : getString(R.string.gpl);
      case Vehicle.FuelType.OTHER:
        return getString(R.string.other);
    }
    return null;
  }

  private static String formatValue(float value, String valueUnit, int decimals) {
    int f = (int) value;
    if (f == value) {
      return String.format(Locale.US, "%d %s", f, valueUnit);
    } else {
      return String.format(Locale.US, "%." + decimals +"f %s", value, valueUnit);
    }
  }

  /**
   * Index 1 uses kWh only for ELECTRIC and index 2 only for GASOLINE_ELECTRIC, so a
   * gasoline-electric car shows "km / L" first and "km / kWh" second.
   */
  private static String getEfficiencyUnit(int fuelType, int efficiencyIndex) {
    if (efficiencyIndex == 1) {
      return fuelType == Vehicle.FuelType.ELECTRIC
          ? "km / kWh"
          : "km / L";
    } else {
      return fuelType == Vehicle.FuelType.GASOLINE_ELECTRIC
          ? "km / kWh"
          : "km / L";
    }
  }

  // Fuel types that have a second efficiency value
  private static boolean isFuelEfficiencyType(int fuelType) {
    return fuelType == Vehicle.FuelType.GASOLINE_GPL
        || fuelType == Vehicle.FuelType.GASOLINE_METHANE
        || fuelType == Vehicle.FuelType.GASOLINE_ELECTRIC;
  }

}
