/*
 * Gathers a vehicle's charge data once and hosts three tabbed fragments that chart it. onCreate
 * reads the vehicle id and fuel type from the intent extras. It then fills three fields before the
 * ViewPager adapter is created: monthlyTotals (six months of per-type totals, current month
 * first), categoryTotals (type 12 costs summed by description across those months) and
 * refuelPoints (refuel prices, newest first). LastMonthFragment and FuelPriceFragment read these
 * protected fields by casting getActivity(), so the fields must be filled before the fragments
 * build their views. The tab mode follows orientation: fixed in landscape, scrollable in portrait.
 */
package it.fenbetra.mycars.Activities.Graphs;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import it.fenbetra.mycars.Database.DBAdapterCharge;
import it.fenbetra.mycars.Layout.TabPagerAdapter;
import it.fenbetra.mycars.Models.Charge;
import it.fenbetra.mycars.Models.ChargeOther;
import it.fenbetra.mycars.Models.ChargeRefuel;
import it.fenbetra.mycars.Models.Vehicle;
import it.fenbetra.mycars.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public final class GraphsCharges extends AppCompatActivity {
	/**
	 * Twelve slice colors: index i colors charge type i + 1 in the last-month pie and its legend,
	 * and LegendAdapter reads indexes 0 to 11.
	 */
	protected static final int[] colors = {
		Color.rgb(114, 147, 203),
		Color.rgb(225, 151, 76),
		Color.rgb(132, 186, 91),
		Color.rgb(211, 94, 96),
		Color.rgb(128, 133, 133),
		Color.rgb(144, 103, 167),
		Color.rgb(171, 104, 87),
		Color.rgb(217, 113, 229),
		Color.rgb(204, 194, 16),
		Color.rgb(207, 248, 246),
		Color.rgb(148, 212, 212),
		Color.rgb(136, 180, 187)
	};
	
	private TabLayout tabLayout;

	/**
	 * Stays null when the intent has no extras; it is passed unchanged to every DBAdapterCharge
	 * query.
	 */
	private Long vehicleId;
	protected List<ChargesTotals> monthlyTotals;
	protected Map<String, Float> categoryTotals;
	protected List<ChargePoint> refuelPoints;

	@Override
	public final void onCreate(Bundle savedInstanceState) {
		// Used when the intent has no extras; the value reaches the fragments through
		// intentBundle.
		int fuelType = 1;

		super.onCreate(savedInstanceState);
		setContentView(R.layout.graphs_charges);

		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
		assert getSupportActionBar() != null;
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_back);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			// lay out the content behind the status bar
			getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		}

		// get vehicle id
		if(getIntent().getExtras() != null) {
			// Bundle.getLong and getInt return 0 for an absent key, so a missing extra yields id 0
			// or fuel type 0.
			vehicleId = getIntent().getExtras().getLong("vehicleId");
			fuelType = getIntent().getExtras().getInt("fuelType");
		}

		Bundle intentBundle = new Bundle();
		intentBundle.putInt("fuelType", fuelType);

		// These loads query the database directly on the calling thread and must finish before the
		// adapter below creates the fragments that read the results.
		monthlyTotals = buildMonthlyTotals();
		categoryTotals = sumByDescription(monthlyTotals);
		refuelPoints = loadRefuelPoints(fuelType);

		// tabs
		ViewPager viewPager = findViewById(R.id.pager);

		TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager(),
			new Fragment[] {
					new LastMonthFragment(),
					new MonthRangeChargesFragment(),
					new FuelPriceFragment()
			},
			new CharSequence[] {
					this.getResources().getString(R.string.lastMonth),
					this.getResources().getString(R.string.lastSixMonths),
					this.getResources().getString(R.string.fuelPriceStats)
			}, intentBundle);

		viewPager.setAdapter(adapter);

		tabLayout = findViewById(R.id.tabs);
		tabLayout.setupWithViewPager(viewPager);

		// Same switch as in onConfigurationChanged; an undefined orientation leaves the tab mode
		// unchanged.
		switch (getResources().getConfiguration().orientation) {
			case Configuration.ORIENTATION_LANDSCAPE:
				tabLayout.setTabMode(TabLayout.MODE_FIXED);
				break;
			case Configuration.ORIENTATION_PORTRAIT:
				tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
				break;
		}
	}

	@Override
	public final boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.empty, menu);

		return true;
	}

	@Override
	public final void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public final void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		switch (newConfig.orientation) {
			case Configuration.ORIENTATION_LANDSCAPE:
				tabLayout.setTabMode(TabLayout.MODE_FIXED);
				break;
			case Configuration.ORIENTATION_PORTRAIT:
				tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
				break;
		}
	}

	/**
	 * Build a list containing the total expenses of the last six months.
	 *
	 * @return list of ChargesTotals for each of the last six months, ordered from current to past
	 */
	private List<ChargesTotals> buildMonthlyTotals() {
		// Each of the six passes builds one ChargesTotals from twelve per-type total queries plus
		// a per-description map for type 12, then steps both bounds back one month.
		List<ChargesTotals> monthlyTotals = new ArrayList<>();

		// Start bound: the first day of the month at 00:00:00.000.
		Calendar firstDayOfCurrentMonth = Calendar.getInstance();
		firstDayOfCurrentMonth.set(Calendar.DAY_OF_MONTH, 1);
		firstDayOfCurrentMonth.set(Calendar.HOUR_OF_DAY, 0);
		firstDayOfCurrentMonth.set(Calendar.MINUTE, 0);
		firstDayOfCurrentMonth.set(Calendar.SECOND, 0);
		firstDayOfCurrentMonth.set(Calendar.MILLISECOND, 0);

		// End bound: 23:59:59.999 on the month's last day; the day itself is set inside the loop.
		Calendar lastDayOfCurrentMonth = Calendar.getInstance();
		lastDayOfCurrentMonth.set(Calendar.HOUR_OF_DAY, 23);
		lastDayOfCurrentMonth.set(Calendar.MINUTE, 59);
		lastDayOfCurrentMonth.set(Calendar.SECOND, 59);
		lastDayOfCurrentMonth.set(Calendar.MILLISECOND, 999);

		for (int i = 0; i < 6; i++) {
			// Set on every pass because stepping back a month keeps the day number, clamped to the
			// shorter month; day 30 of a 30-day month stepped into a 31-day month stays 30 and is
			// moved to 31 here.
			lastDayOfCurrentMonth.set(Calendar.DAY_OF_MONTH, lastDayOfCurrentMonth.getActualMaximum(Calendar.DAY_OF_MONTH));

			// Both bounds are inclusive, so pass 0 covers the current month from its first
			// millisecond to its last, and pass 1 covers the month before.
			String whereClause = "date>=" + firstDayOfCurrentMonth.getTimeInMillis() +
					" AND date<=" + lastDayOfCurrentMonth.getTimeInMillis();

			ChargesTotals ct = new ChargesTotals();

			ct.monthStart = firstDayOfCurrentMonth.getTimeInMillis();
			// Types 1 to 12 fill the twelve fields in order: type 1 is the refuel total and type
			// 12 the other total.
			ct.refuelTotal = DBAdapterCharge.getInstance(this).getVehicleTotalCharges(vehicleId, "type=1 AND " + whereClause);
			ct.type2Total = DBAdapterCharge.getInstance(this).getVehicleTotalCharges(vehicleId, "type=2 AND " + whereClause);
			ct.type3Total = DBAdapterCharge.getInstance(this).getVehicleTotalCharges(vehicleId, "type=3 AND " + whereClause);
			ct.type4Total = DBAdapterCharge.getInstance(this).getVehicleTotalCharges(vehicleId, "type=4 AND " + whereClause);
			ct.type5Total = DBAdapterCharge.getInstance(this).getVehicleTotalCharges(vehicleId, "type=5 AND " + whereClause);
			ct.type6Total = DBAdapterCharge.getInstance(this).getVehicleTotalCharges(vehicleId, "type=6 AND " + whereClause);
			ct.type7Total = DBAdapterCharge.getInstance(this).getVehicleTotalCharges(vehicleId, "type=7 AND " + whereClause);
			ct.type8Total = DBAdapterCharge.getInstance(this).getVehicleTotalCharges(vehicleId, "type=8 AND " + whereClause);
			ct.type9Total = DBAdapterCharge.getInstance(this).getVehicleTotalCharges(vehicleId, "type=9 AND " + whereClause);
			ct.type10Total = DBAdapterCharge.getInstance(this).getVehicleTotalCharges(vehicleId, "type=10 AND " + whereClause);
			ct.type11Total = DBAdapterCharge.getInstance(this).getVehicleTotalCharges(vehicleId, "type=11 AND " + whereClause);
			ct.otherTotal = DBAdapterCharge.getInstance(this).getVehicleTotalCharges(vehicleId, "type=12 AND " + whereClause);

			ct.otherByDescription = new HashMap<>();
			// Type 12 charges are also fetched individually so their costs can be grouped by
			// description; null charges, null children and null descriptions are skipped.
			List<Charge> otherCharges = DBAdapterCharge.getInstance(this).getVehicleCharges(vehicleId, "type=12 AND " + whereClause, null, null);
			for (Charge otherCharge : otherCharges)
                if (otherCharge != null) {
                    // The cast expects each type 12 child to be a ChargeOther.
                    ChargeOther other = (ChargeOther) otherCharge.getChild();
                    if (other != null && other.getDescription() != null) {
                        String currentDescription = other.getDescription();
                        // Repeated descriptions accumulate: two 5.00 charges with the same
                        // description give one entry of 10.00.
                        if (ct.otherByDescription.containsKey(currentDescription)) {
                            float f = ct.otherByDescription.get(currentDescription);
                            f += otherCharge.getCost();
                            ct.otherByDescription.put(currentDescription, f);

                        } else
                            ct.otherByDescription.put(currentDescription, otherCharge.getCost());
                    }
                }

			monthlyTotals.add(ct);

			// Both calendars step back together, so pass i covers the i-th month before the
			// current one.
			firstDayOfCurrentMonth.add(Calendar.MONTH, -1);
			lastDayOfCurrentMonth.add(Calendar.MONTH, -1);
		}

		return monthlyTotals;
	}

	/**
	 * Sums the other charges of the provided parameter, indexing them by description.
	 * @param monthlyTotals list of ChargesTotals for each of the last six months, ordered from
	 *                      current to past
	 * @return a map indexing the total costs for each description
	 */
	private static Map<String, Float> sumByDescription(List<ChargesTotals> monthlyTotals) {
		// Merges the six per-month description maps into one; a description with 10 in one month
		// and 5 in another ends at 15, and months with an empty map add nothing.
		Map<String, Float> totals = new HashMap<>();

		for(ChargesTotals monthlyTotal: monthlyTotals) {
			Float accumulator;
			if (monthlyTotal.otherByDescription.size() > 0) {
				Iterator<Map.Entry<String, Float>> iterator = monthlyTotal.otherByDescription.entrySet().iterator();
				while (iterator.hasNext()) {
					Map.Entry<String, Float> entry = iterator.next();
					String key = entry.getKey();

					if (totals.containsKey(key)) {
						accumulator = totals.get(key);
						accumulator += entry.getValue();
						totals.put(key, accumulator);
					} else {
						totals.put(key, entry.getValue());
					}
				}
			}
		}

		return totals;
	}

	/**
	 * Loads up to 20 refuel points for the selected vehicle, newest first.
	 * @param fuelType fuel type of the vehicle (of ones defined in Vehicle)
	 * @return a list of refuel points
	 */
	private List<ChargePoint> loadRefuelPoints(@Vehicle.FuelType int fuelType){
		// Reads type 1 charges newest first and turns each refuel with both tank and price into a
		// ChargePoint, until the counter for the vehicle's fuel group reaches 20.
		List<ChargePoint> refuelPoints = new ArrayList<>();

		int offset = 0;
		int singleFuelPointsLoaded = 0;
		int dualFuelPointsLoaded = 0;
		int numChargesLoaded;

		do {
			// Pages of 50 rows at a growing offset, newest first.
			List<Charge> charges = DBAdapterCharge.getInstance(this).getVehicleCharges(vehicleId,"type=1", "date DESC", offset + ", 50");
			numChargesLoaded = charges.size();

			for (Charge charge : charges) {
				if (charge != null && charge.getType() != null) {
					ChargeRefuel refuel = (ChargeRefuel) charge.getChild();
					if (refuel != null && refuel.getTank() != null && refuel.getPrice() != null) {

						// Fuel types 1, 4, 5 and 6 share one counter, and 2, 3 and 7 share the
						// other. Any other value adds no points. Points from both tanks count
						// toward the same cap, and chargePoint.tank records the tank.
						switch(fuelType) {
							case Vehicle.FuelType.GASOLINE:
							case Vehicle.FuelType.DIESEL:
							case Vehicle.FuelType.ELECTRIC:
							case Vehicle.FuelType.OTHER:
								if(singleFuelPointsLoaded < 20){

									ChargePoint chargePoint = new ChargePoint();
									chargePoint.date = charge.getDate();
									chargePoint.tank = refuel.getTank();
									chargePoint.price = refuel.getPrice();

									refuelPoints.add(chargePoint);

									singleFuelPointsLoaded++;
								}
								break;
							case Vehicle.FuelType.GASOLINE_ELECTRIC:

							case Vehicle.FuelType.GASOLINE_GPL:
							case Vehicle.FuelType.GASOLINE_METHANE:
								if(dualFuelPointsLoaded < 20){

									ChargePoint chargePoint = new ChargePoint();
									chargePoint.date = charge.getDate();
									chargePoint.tank = refuel.getTank();
									chargePoint.price = refuel.getPrice();

									refuelPoints.add(chargePoint);

									dualFuelPointsLoaded++;
								}
								break;
						}
					}
				}
			}

			// The loop ends only when a page comes back empty, so every type 1 row is read even
			// after the cap is reached; the cap limits only how many points are kept, and they
			// stay newest first for FuelPriceFragment to walk backwards.
			offset += 50;
		}
		while(numChargesLoaded != 0);

		return refuelPoints;
	}
}
