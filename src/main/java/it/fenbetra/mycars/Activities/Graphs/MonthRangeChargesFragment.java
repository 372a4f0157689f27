/*
 * Shows a six-month stacked bar chart of charge totals by category, with two list legends, and
 * lets the user pick a start month and an end month. onCreateView wires the month buttons and then
 * calls setupChart, which reads the hosting GraphsCharges activity's monthlyTotals, fills the
 * chart and returns the per-category sums that feed the first legend; the second legend takes the
 * activity's categoryTotals. The picked months live in startDate and endDate, which onCreate sets
 * to the current time and each picker callback overwrites and writes into its text field.
 */
package it.fenbetra.mycars.Activities.Graphs;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import it.fenbetra.mycars.R;
import it.fenbetra.mycars.Utils.ListViewUtils;

public final class MonthRangeChargesFragment extends Fragment {

	/**
	 * Holds the start month picked in the dialog, pinned to day 1; until a pick it holds the time
	 * the fragment was created.
	 */
	private Calendar startDate;
	private Calendar endDate;

	@Override
	public final void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		startDate = Calendar.getInstance();
		endDate = Calendar.getInstance();

	}

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		final View view = inflater.inflate(R.layout.graph_moremonths, container, false);
		// Lets this fragment take part in the host activity's options menu.
		setHasOptionsMenu(true);
		final EditText startDateText = view.findViewById(R.id.editTextStartDate);
		final EditText endDateText = view.findViewById(R.id.editTextEndDate);
		final ImageButton startDateButton = view.findViewById(R.id.buttonStartDate);
		final ImageButton endDateButton = view.findViewById(R.id.buttonEndDate);
		/* View.OnClickListener to open date picker and set the result in the EditText */
		startDateButton.setOnClickListener(v -> showStartMonthPicker(startDateText, v));
		endDateButton.setOnClickListener(v -> showEndMonthPicker(endDateText, v));
		// setup chart
		final BarChart chart = view.findViewById(R.id.chargesGraph);
		ChargesTotals totals;
		// The chart is built first because its returned six-month sums are what the first legend
		// lists beside each category.
		totals = setupChart(chart);
		final TextView efficiencyTitle = view.findViewById(R.id.efficiencyTitle);
		efficiencyTitle.setText(getString(R.string.efficiency, ""));
		// setup legend for charge types
		final String[] labels = getResources().getStringArray(R.array.charges);
		// The order must match the charges string array and GraphsCharges.colors, since the
		// adapter pairs the label, color and total at the same index.
		final float[] totalsArr = {totals.refuelTotal, totals.type2Total, totals.type3Total, totals.type4Total, totals.type5Total, totals.type6Total, totals.type7Total, totals.type8Total, totals.type9Total, totals.type10Total, totals.type11Total, totals.otherTotal};

		final ListView legend = view.findViewById(R.id.chargesLegend);
		final ListView otherlegend = view.findViewById(R.id.chargesLegendOthers);
		final ScrollView scroll = view.findViewById(R.id.scroll);
		// avoid focus problems while the legends are filled
		scroll.setEnabled(false);
		legend.setFocusable(false);
		legend.setAdapter(new LegendAdapter(getContext(), GraphsCharges.colors, labels, totalsArr));
		ListViewUtils.setHeightToContent(legend);
		// Others legend
		otherlegend.setFocusable(false);
		// With getActivity() null the legend gets no adapter, but its height is still set below.
		if (getActivity() != null) {
			// The cast assumes the host is GraphsCharges; any other activity would throw
			// ClassCastException here.
			otherlegend.setAdapter(new LegendAdapter(getContext(), ((GraphsCharges) getActivity()).categoryTotals));
		}
		ListViewUtils.setHeightToContent(otherlegend);
		scroll.setEnabled(true);
		return view;
	}

	private void showStartMonthPicker(final EditText startDateText, final View view) {

		final Calendar calender = Calendar.getInstance();
		final com.twinkle94.monthyearpicker.picker.YearMonthPickerDialog.OnDateSetListener lis = (year, monthOfYear) -> {

			// The day goes to the 1st first, so that a shorter month picked on the 29th to 31st does
			// not roll into the next one. The time of day stays as it was when the Calendar was created.
			startDate.set(Calendar.DAY_OF_MONTH, 1);
			startDate.set(Calendar.YEAR, year);
			startDate.set(Calendar.MONTH, monthOfYear);
			// get right formatted string to display
			final SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
			startDateText.setText(dateFormat.format(startDate.getTime()));
		};

		final com.twinkle94.monthyearpicker.picker.YearMonthPickerDialog monthYearPickerDialog = new com.twinkle94.monthyearpicker.picker.YearMonthPickerDialog(getContext(), lis);
		monthYearPickerDialog.show();
	}

	private void showEndMonthPicker(final EditText endDateText, final View view) {

		final Calendar calender = Calendar.getInstance();
		final com.twinkle94.monthyearpicker.picker.YearMonthPickerDialog.OnDateSetListener lis = (year, monthOfYear) -> {

			// Like the start picker, the day is moved to 1 before the year and month change, so
			// picking a shorter month on the 31st does not roll into the following month.
			endDate.set(Calendar.DAY_OF_MONTH, 1);
			endDate.set(Calendar.YEAR, year);
			endDate.set(Calendar.MONTH, monthOfYear);
			// get right formatted string to display
			final SimpleDateFormat dateFormat = new SimpleDateFormat("MMMM yyyy", Locale.getDefault());
			endDateText.setText(dateFormat.format(endDate.getTime()));
		};

		final com.twinkle94.monthyearpicker.picker.YearMonthPickerDialog monthYearPickerDialog = new com.twinkle94.monthyearpicker.picker.YearMonthPickerDialog(getContext(), lis);
		monthYearPickerDialog.show();
	}

	/* Returns totals */
	private ChargesTotals setupChart(final BarChart chart) {
		final ChargesTotals totals = new ChargesTotals();

		final List<ChargesTotals> monthlyTotals;
		// Without an attached activity an empty list is used, so no totals are read from a missing
		// host.
		monthlyTotals = getActivity() == null ? new ArrayList<>() : ((GraphsCharges) getActivity()).monthlyTotals;

		chart.setHardwareAccelerationEnabled(true);
		chart.getDescription().setEnabled(false);
		chart.setNoDataText("");
		chart.setDrawGridBackground(true);
		chart.setBackgroundColor(Color.parseColor("#FFFFFF"));
		chart.setGridBackgroundColor(Color.parseColor("#FFFFFF"));
		chart.setDrawValueAboveBar(false);
		chart.setScaleEnabled(false);
		// Legend
		final Legend l = chart.getLegend();
		// The chart's own legend is turned off; the two ListViews below the chart serve as the
		// legend instead.
		l.setEnabled(false);
		// Calender used to get epoch-based data
		final Calendar cal = Calendar.getInstance();
		// Each label has two lines, the short month name above the year, in the device locale.
		final SimpleDateFormat format = new SimpleDateFormat("MMM\nyyyy", Locale.getDefault());
		// Setup x axis
		final ArrayList<String> xLabels = new ArrayList<>(6);
		// Walks from index 5 down to 0 so labels are added in the same order as the bars: index 5
		// becomes label 0, the leftmost, and index 0 becomes label 5, the rightmost.
		for (int i = 5; i >= 0; i--) {
			try {
				cal.setTimeInMillis(monthlyTotals.get(i).monthStart);
				xLabels.add(format.format(cal.getTime()));
			} catch (final Exception ex) {
				ex.printStackTrace();
			}
		}
		final XAxis xAxis = chart.getXAxis();
		xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
		// A granularity of 1 keeps axis values on whole numbers, so MonthLabelFormatter only
		// receives the bar positions 0 to 5.
		xAxis.setGranularity(1f);
		xAxis.setValueFormatter(new MonthLabelFormatter(xLabels));
		// Setup y axis
		final YAxis leftAxis = chart.getAxisLeft();
		leftAxis.setAxisMinimum(0f);
		leftAxis.setValueFormatter(new EuroValueFormatter());
		final YAxis rightAxis = chart.getAxisRight();
		rightAxis.setEnabled(false);
		// Setup data
		final ArrayList<BarEntry> values = new ArrayList<>();
		for (int i = 5; i >= 0; i--) {
			// The bar's x position is 5 - i, mirroring the label loop; for example i = 2 gives x =
			// 3, which is labelled with xLabels.get(3), the label built from monthlyTotals.get(2).
			// Each bar stacks twelve segments in the same category order as the legends.
			values.add(new BarEntry(5 - i, new float[]{
				monthlyTotals.get(i).refuelTotal,
				monthlyTotals.get(i).type2Total,
				monthlyTotals.get(i).type3Total,
				monthlyTotals.get(i).type4Total,
				monthlyTotals.get(i).type5Total,
				monthlyTotals.get(i).type6Total,
				monthlyTotals.get(i).type7Total,
				monthlyTotals.get(i).type8Total,
				monthlyTotals.get(i).type9Total,
				monthlyTotals.get(i).type10Total,
				monthlyTotals.get(i).type11Total,
				monthlyTotals.get(i).otherTotal
			}));
			// compute totals
			totals.refuelTotal += monthlyTotals.get(i).refuelTotal;
			totals.type2Total += monthlyTotals.get(i).type2Total;
			totals.type3Total += monthlyTotals.get(i).type3Total;
			totals.type4Total += monthlyTotals.get(i).type4Total;
			totals.type5Total += monthlyTotals.get(i).type5Total;
			totals.type6Total += monthlyTotals.get(i).type6Total;
			totals.type7Total += monthlyTotals.get(i).type7Total;
			totals.type8Total += monthlyTotals.get(i).type8Total;
			totals.type9Total += monthlyTotals.get(i).type9Total;
			totals.type10Total += monthlyTotals.get(i).type10Total;
			totals.type11Total += monthlyTotals.get(i).type11Total;
			totals.otherTotal += monthlyTotals.get(i).otherTotal;
		}
		final BarDataSet set = new BarDataSet(values, "");
		// Colors and stack labels are assigned by segment index, so they line up with the twelve
		// values in each BarEntry.
		set.setColors(GraphsCharges.colors);
		set.setStackLabels(getResources().getStringArray(R.array.charges));
		set.setDrawValues(false);
		// Final data
		final ArrayList<IBarDataSet> dataSets = new ArrayList<>();
		dataSets.add(set);
		final BarData data = new BarData(dataSets);
		// Highlighting is off, so tapping a bar does not select or mark it.
		data.setHighlightEnabled(false);
		chart.setData(data);
		chart.invalidate();
		return totals;
	}

	final static class EuroValueFormatter implements IAxisValueFormatter {
		private DecimalFormat format;
		EuroValueFormatter() {
			// The pattern prints whole numbers only, with no grouping separator; DecimalFormat
			// rounds half-even, so 1234.6 is shown as "1235 €".
			format = new DecimalFormat("###########0");
		}

		@Override
		public final String getFormattedValue(final float value, final AxisBase axis) {
			// Zero and negative values get no label, so the baseline at the minimum of 0 stays
			// blank.
			if (value <= 0f)
				return "";
			return format.format(value) + " \u20ac";
		}
	}

	final static class MonthLabelFormatter implements IAxisValueFormatter {
		private ArrayList<String> labels;
		MonthLabelFormatter(final ArrayList<String> xlabels) {
			labels = xlabels;
		}

		@Override
		public final String getFormattedValue(final float value, final AxisBase axis) {
			// The float axis value is truncated to an index into the label list, for example 3.0
			// gives the fourth label.
			return labels.get((int) value);
		}
	}

}
