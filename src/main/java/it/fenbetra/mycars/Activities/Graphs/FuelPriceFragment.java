/*
 * Draws refuel price history as line charts: one for tank 1 and, for the dual-fuel types
 * GASOLINE_GPL, GASOLINE_METHANE and GASOLINE_ELECTRIC, a second one for tank 2. The data comes
 * from the refuelPoints list of the hosting GraphsCharges activity, which that activity fills in
 * its onCreate before it creates the tabs. setupChart filters that list by tank and builds date
 * labels and chart entries in matching oldest-to-newest order. It then hands them to the chart
 * together with the two axis formatters defined below. The number of visible points follows the
 * screen orientation, both at setup and on configuration changes.
 */
package it.fenbetra.mycars.Activities.Graphs;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import it.fenbetra.mycars.Models.Vehicle;
import it.fenbetra.mycars.R;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

public final class FuelPriceFragment extends Fragment {
    /**
     * Kept as fields so onConfigurationChanged can resize their visible range; the second chart
     * gets data only for the dual-fuel types.
     */
    private LineChart priceChart;
    private LineChart secondPriceChart;
	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.graph_fuelprice, container, false);
		setHasOptionsMenu(true);
		
		// views
        TextView fuelPrice1Title;
		CardView cardFuelPrice2;
        TextView fuelPrice2Title;
		
		fuelPrice1Title = view.findViewById(R.id.fuelPrice1Title);
		priceChart = view.findViewById(R.id.chartFuelPrice1);
		cardFuelPrice2 = view.findViewById(R.id.cardFuelPrice2);
		fuelPrice2Title = view.findViewById(R.id.fuelPrice2Title);
		secondPriceChart = view.findViewById(R.id.chartFuelPrice2);
		
		// Without arguments the value 1 is used as the fuel type.
		final int fuelType = getArguments() != null ? getArguments().getInt("fuelType") : 1;

        int tank = 1;
		setupChart(priceChart, fuelType, tank);

		// Only these three dual-fuel types show the first title and the second card, pick the
		// second title from the second fuel and set up the tank 2 chart.
		if(fuelType == Vehicle.FuelType.GASOLINE_GPL || fuelType == Vehicle.FuelType.GASOLINE_METHANE || fuelType == Vehicle.FuelType.GASOLINE_ELECTRIC) {
            fuelPrice1Title.setVisibility(View.VISIBLE);
			cardFuelPrice2.setVisibility(View.VISIBLE);

			if(fuelType == Vehicle.FuelType.GASOLINE_GPL)
				fuelPrice2Title.setText(getString(R.string.gpl));
			else if(fuelType == Vehicle.FuelType.GASOLINE_METHANE)
				fuelPrice2Title.setText(getString(R.string.methane));
			else
				fuelPrice2Title.setText(getString(R.string.electric));

            tank = 2;
			setupChart(secondPriceChart, fuelType, tank);
		}

		return view;
	}

	/**
	 * Sets up a price chart.
	 * @param chart the instance of the chart to be setup up
	 * @param fuelType fuel type of the selected vehicle (of ones defined in Vehicle)
	 * @param whichOne is 1 for the first tank, 2 for the second
	 */
	private void setupChart(LineChart chart, int fuelType, int whichOne) {
        // A detached fragment uses an empty list, which leaves the chart with axes but no data
        // because of the early return below; otherwise the host must be a GraphsCharges.
        List<ChargePoint> series = getActivity() == null ? new ArrayList<ChargePoint>() : ((GraphsCharges) getActivity()).refuelPoints;
		// Type 5 and the second (electric) tank of type 3 label the axis per kWh, all others per
		// litre.
		int unit = fuelType == Vehicle.FuelType.ELECTRIC || (fuelType == Vehicle.FuelType.GASOLINE_ELECTRIC && whichOne == 2) ? 2 : 1;
		chart.setHardwareAccelerationEnabled(true);
        chart.getDescription().setEnabled(false);
        chart.setDrawGridBackground(true);
        chart.setBackgroundColor(Color.parseColor("#FFFFFF"));
        chart.setGridBackgroundColor(Color.parseColor("#FFFFFF"));

        chart.setScaleEnabled(false);

        Legend l = chart.getLegend();
        l.setEnabled(false);

        Calendar c = Calendar.getInstance();
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM", Locale.getDefault());
        ArrayList<String> dateValues = new ArrayList<>(6);

        // The series is newest first, so walking it backwards yields labels oldest first; this
        // loop and the entry loop below apply the same tank filter, so label i belongs to the
        // entry at x = i.
        for (int i = series.size() - 1; i >= 0; i--) {
            if(series.get(i).tank != whichOne) continue;

            try {
                c.setTimeInMillis(series.get(i).date);
                dateValues.add(sdf.format(c.getTime()));
            }
            catch(Exception exc) { exc.printStackTrace(); }
        }

        XAxis xAxis = chart.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setGranularity(1f);
        xAxis.setValueFormatter(new DateAxisFormatter(dateValues));

        YAxis leftAxis = chart.getAxisLeft();
        // The price scale is pinned to start at 0, and PriceAxisFormatter blanks that 0 label.
        leftAxis.setAxisMinimum(0f);
        leftAxis.setValueFormatter(new PriceAxisFormatter((byte) unit));

        YAxis rightAxis = chart.getAxisRight();
        rightAxis.setEnabled(false);

        // values
        ArrayList<Entry> values = new ArrayList<>();

        // Example: with series [tank 1 newest at 1.80, tank 2, tank 1 oldest at 1.75] and whichOne
        // 1, the entries are (0, 1.75) and (1, 1.80), and the labels are the oldest date, then the
        // newest.
        int idx = 0;
        for (int i = series.size() - 1; i >= 0; i--) {
            if(series.get(i).tank != whichOne) continue;

            values.add(new Entry(idx, series.get(i).price));
            idx++;
        }

        // With no points for this tank the chart never receives a data set, so the visible range
        // below is not applied either.
        if(values.size() == 0) return;

        LineDataSet set1;

        set1 = new LineDataSet(values, "");
        set1.enableDashedLine(10f, 5f, 0f);
        set1.setColor(Color.BLACK);
        set1.setCircleColor(Color.BLACK);
        set1.setLineWidth(1f);
        set1.setCircleRadius(3f);
        set1.setDrawCircleHole(false);
        set1.setValueTextSize(9f);
        set1.setFillAlpha(65);
        set1.setFillColor(Color.BLACK);
        set1.setDrawValues(false);
        set1.setHighlightEnabled(false);

        ArrayList<ILineDataSet> dataSets = new ArrayList<>();
        dataSets.add(set1);

        LineData data = new LineData(dataSets);

		chart.setData(data);

        // The visible range is set once the chart has its data, since it is computed from it.
        final int orientation = getResources().getConfiguration().orientation;
        // Landscape shows at most 20 points and portrait 10; any other orientation keeps the
        // chart's default range.
        switch(orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                chart.setVisibleXRangeMaximum(20);
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                chart.setVisibleXRangeMaximum(10);
                break;
        }
	}

	@Override
	public final void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

        // 10 is the fallback when the new orientation is neither landscape nor portrait; each
        // chart is resized only if onCreateView has already assigned it.
        int maxVisibleElements = 10;
        switch(newConfig.orientation) {
            case Configuration.ORIENTATION_LANDSCAPE:
                maxVisibleElements = 20;
                break;
            case Configuration.ORIENTATION_PORTRAIT:
                maxVisibleElements = 10;
                break;
        }

		if(priceChart != null) {
            priceChart.setVisibleXRangeMaximum(maxVisibleElements);
            priceChart.invalidate();
        }

		if(secondPriceChart != null) {
            secondPriceChart.setVisibleXRangeMaximum(maxVisibleElements);
            secondPriceChart.invalidate();
        }
	}

    /**
     * Labels the price axis with one decimal and a unit suffix: unit 1 gives "€ / L", 2 gives "€ /
     * kWh", any other value a bare "€"; for example, 1.72 with unit 1 becomes "1.7 € / L".
     */
    static final class PriceAxisFormatter implements IAxisValueFormatter {
        private DecimalFormat formatter;
        byte unit;

        PriceAxisFormatter(byte u) {
            formatter = new DecimalFormat("###########0.0");

            unit = u;
        }

        @Override
        public final String getFormattedValue(float value, AxisBase axis) {
            // Zero and negative positions get no label, which hides the 0 the left axis starts
            // from.
            if(value <= 0) return "";

            return unit == 1 ? formatter.format(value) + " € / L" : unit == 2 ? formatter.format(value) + " € / kWh" : formatter.format(value) + " €";
        }
    }

    /**
     * Maps an x position to the label list built in setupChart, where index i matches the entry at
     * x = i.
     */
    static final class DateAxisFormatter implements IAxisValueFormatter {
        private ArrayList<String> labels;

        DateAxisFormatter(ArrayList<String> l) {
            labels = l;
        }

        @Override
        public final String getFormattedValue(float value, AxisBase axis) {
            // With a single point, positions -1 and 1 show blank and any other position shows that
            // one label.
            if(labels.size() == 1) return value == -1 || value == 1 ? "" : labels.get(0);
            return labels.get((int) value);
        }
    }
}
