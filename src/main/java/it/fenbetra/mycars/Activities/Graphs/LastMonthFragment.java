/*
 * Shows the current month's charges as a pie chart with a legend of its non-zero categories and a
 * second list of type 12 costs by description. Both parts read element 0 of the host GraphsCharges
 * monthlyTotals, which buildMonthlyTotals fills with the current month. Pie slices and legend rows
 * use GraphsCharges.colors in the same category order, so a slice and its legend row share a
 * color.
 */
package it.fenbetra.mycars.Activities.Graphs;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ScrollView;

import androidx.fragment.app.Fragment;

import com.github.mikephil.charting.charts.PieChart;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.data.PieData;
import com.github.mikephil.charting.data.PieDataSet;
import com.github.mikephil.charting.data.PieEntry;

import it.fenbetra.mycars.R;
import it.fenbetra.mycars.Utils.ListViewUtils;
import it.fenbetra.mycars.Utils.StringUtils;

import java.text.DateFormatSymbols;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public final class LastMonthFragment extends Fragment {	
	@Override
	public final void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.graph_lastmonth, container, false);
		setHasOptionsMenu(true);
		
		// get pie chart
		PieChart pie = view.findViewById(R.id.chartLastMonth);
		// A detached fragment falls back to a new ChargesTotals instead of reading the host's
		// list.
		ChargesTotals ct = getActivity() == null ? new ChargesTotals() : ((GraphsCharges) getActivity()).monthlyTotals.get(0);
		pie.setHardwareAccelerationEnabled(true);

		DateFormatSymbols dfs = new DateFormatSymbols();
		StringBuilder builder = new StringBuilder();
		Calendar calendar = Calendar.getInstance();
		builder.setLength(0);
		// Calendar.MONTH counts from 0, matching the index into getMonths(); the center text shows
		// the month name and year from the device clock, not from the totals.
		int monthIndex = calendar.get(Calendar.MONTH);
		pie.setCenterText(builder.append(StringUtils.capitalize(dfs.getMonths()[monthIndex])).append("\n").append(calendar.get(Calendar.YEAR)).toString());
		pie.setCenterTextSize(15f);
		pie.getDescription().setEnabled(false);
		pie.setTransparentCircleColor(Color.WHITE);
		pie.setTransparentCircleAlpha(0);
		pie.setHoleRadius(58f);
		pie.setTransparentCircleRadius(61f);
		pie.setDrawEntryLabels(false);
		pie.setRotationEnabled(false);

		Legend l = pie.getLegend();
		l.setEnabled(false);
		// values
        List<PieEntry> entries = new ArrayList<>();

        // With all twelve totals at zero the pie has nothing to draw, so a single placeholder
        // slice of 1 is added and colored grey below.
        if(isEmpty(ct)) {
            entries.add(new PieEntry(1f, 0));
        }
        else {
            // Slices follow charge types 1 to 12, so each slice takes the color at the same index
            // of GraphsCharges.colors.
            entries.add(new PieEntry(ct.refuelTotal, 0));
            entries.add(new PieEntry(ct.type2Total, 1));
            entries.add(new PieEntry(ct.type3Total, 2));
            entries.add(new PieEntry(ct.type4Total, 3));
            entries.add(new PieEntry(ct.type5Total, 4));
            entries.add(new PieEntry(ct.type6Total, 5));
            entries.add(new PieEntry(ct.type7Total, 6));
            entries.add(new PieEntry(ct.type8Total, 7));
            entries.add(new PieEntry(ct.type9Total, 8));
            entries.add(new PieEntry(ct.type10Total, 9));
            entries.add(new PieEntry(ct.type11Total, 10));
            entries.add(new PieEntry(ct.otherTotal, 11));
        }

        final PieDataSet ds = new PieDataSet(entries, "");
        ds.setSliceSpace(3f);
        ds.setSelectionShift(5f);
        ds.setDrawValues(false);

        if(isEmpty(ct))
            ds.setColors(new int[] { Color.parseColor("#D3D3D3") });
        else
		    ds.setColors(GraphsCharges.colors);

        PieData data = new PieData(ds);
        
        pie.setData(data);
		pie.invalidate();
		
	
		
		// Reads the same month-0 totals again for the two legend lists.
		final ChargesTotals totals = getActivity() == null ? new ChargesTotals() : ((GraphsCharges) getActivity()).monthlyTotals.get(0);
		// views		
		ScrollView scroll = view.findViewById(R.id.scroll);
		ListView lvChargesLegend = view.findViewById(R.id.chargesLegend);
		ListView lvChargesLegendOthers = view.findViewById(R.id.chargesLegendOthers);
		
		// adapter data
		String[] legends = this.getResources().getStringArray(R.array.charges);
		// Same order as the pie entries and the charges string array, so LegendAdapter can pair
		// amount, label and color by index.
		float[] amounts = { totals.refuelTotal, totals.type2Total, totals.type3Total, totals.type4Total, totals.type5Total, totals.type6Total, totals.type7Total, totals.type8Total, totals.type9Total, totals.type10Total, totals.type11Total, totals.otherTotal };
		
		// Scrolling is turned off while both lists are sized to their content and turned back on
		// afterwards.
		scroll.setEnabled(false);
		lvChargesLegend.setFocusable(false);
		lvChargesLegend.setAdapter(new LegendAdapter(this.getContext(), GraphsCharges.colors, legends, amounts));
		ListViewUtils.setHeightToContent(lvChargesLegend);
		// "other charges" list, by description
		lvChargesLegendOthers.setFocusable(false);
		lvChargesLegendOthers.setAdapter(new LegendAdapter(this.getContext(), totals.otherByDescription ));
		ListViewUtils.setHeightToContent(lvChargesLegendOthers);
		scroll.setEnabled(true);
		
		return view;
	}

	/**
	 * True only when every one of the twelve totals is exactly zero.
	 */
	private static boolean isEmpty(ChargesTotals totals) {
		return totals.refuelTotal == 0f && totals.type2Total == 0f && totals.type3Total == 0f && totals.type4Total == 0f && totals.type5Total == 0f && totals.type6Total == 0f && totals.type7Total == 0f
                && totals.type8Total == 0f && totals.type9Total == 0f && totals.type10Total == 0f && totals.type11Total == 0f && totals.otherTotal == 0f;
	}
}
