/*
 * Checks the charge graphs that GraphsCharges shows for a vehicle. Charges are inserted with
 * newCharge at fixed hours on the first of chosen months, through at(). The activity is reached
 * from the details menu once the premium licence is recorded, or is built directly from an intent.
 * Helpers read the first data set of a chart, the rows of a legend list through its adapter and
 * texts, and private fields by reflection. One test changes the default time zone and restores it
 * in a finally block.
 */
package it.fenbetra.mycars.Charges;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.NumberPicker;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.charts.Chart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.data.DataSet;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;

import it.fenbetra.mycars.Activities.Graphs.GraphsCharges;
import it.fenbetra.mycars.Activities.Graphs.LastMonthFragment;
import it.fenbetra.mycars.Activities.Graphs.MonthRangeChargesFragment;
import it.fenbetra.mycars.LicenseManager;
import it.fenbetra.mycars.Models.*;
import it.fenbetra.mycars.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Charge graphs: the charts get the sums of the charges the test enters. */
@RunWith(RobolectricTestRunner.class)
public class GraphsChargesTest extends ChargeScreens {

    private static List<Float> values(Chart<?> chart) {
        List<Float> values = new ArrayList<>();
        // Collects the y value of each entry in the chart's first data set, in entry order.
        for (Entry entry : entries(chart)) values.add(entry.getY());
        return values;
    }

    private static List<? extends Entry> entries(Chart<?> chart) {
        return ((DataSet<?>) chart.getData().getDataSets().get(0)).getValues();
    }

    private static View page(Activity graphs, Class<?> type) {
        // Returns the view of the first attached fragment of the given class, or null if there is
        // none.
        for (Fragment f : ((FragmentActivity) graphs).getSupportFragmentManager().getFragments())
            if (type.isInstance(f)) return f.getView();
        return null;
    }

    private static String legend(View page, int id) {
        ListView view = page.findViewById(id);
        ListAdapter adapter = view.getAdapter();
        String s = "";
        // getView with no recycled view builds every row, so all legend rows are read and not only
        // the visible ones.
        for (int i = 0; i < adapter.getCount(); i++) s += texts(adapter.getView(i, null, view));
        return s;
    }

    /** Reads a field the chart stand-in keeps without a getter (stack values, axis formatter). */
    private static Object field(Object object, Class<?> type, String name) throws Exception {
        // The field must be looked up on the class that declares it, for example AxisBase for the
        // formatter even though the object is an XAxis.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(object);
    }

    /**
     * The first of the month, monthsBack months ago, at the given hour, with minutes and seconds
     * taken from now. The day is set to 1 before the month changes, so nothing clamps; from 15
     * May, at(2, 8) gives 1 March at 08:mm.
     */
    private static long at(int monthsBack, int hour) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.DAY_OF_MONTH, 1);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.add(Calendar.MONTH, -monthsBack);
        return c.getTimeInMillis();
    }

    @Test
    public void graphsNeedThePremiumLicence() {
        openTab();
        shadowOf(details).clickMenuItem(R.id.action_graphusage);
        assertEquals(context.getString(R.string.onlyPremiumLicense), ShadowToast.getTextOfLatestToast());
        // Without the licence only a toast appears, and no activity is started.
        assertNull(shadowOf(details).getNextStartedActivity());
    }

    @Test
    public void graphsShowTheMonthSixMonthsAndFuelPricesOfTheEnteredCharges() throws Exception {
        // A vehicle with fuel type 2 becomes the one the charges go to, and its fuel type travels
        // in the graphs intent.
        vehicleId = newVehicle(2);
        // The second value of each refuel is its tank, which the fuel price page splits into two
        // charts. This month totals 60 + 20 refuel, 100 repair and 15 + 5 other, which is 200; two
        // months back totals 50 + 60 + 30, which is 140.
        newCharge(1, at(0, 8), 60, null, new ChargeRefuel(null, 1, 33.3f, 1.8f, null));
        newCharge(1, at(0, 9), 20, null, new ChargeRefuel(null, 2, 28.5f, 0.7f, null));
        newCharge(3, at(0, 10), 100, null, new ChargeRepair(null, "Brakes", null));
        newCharge(12, at(0, 11), 15, null, new ChargeOther(null, "Permit"));
        newCharge(12, at(0, 12), 5, null, new ChargeOther(null, "Permit"));
        newCharge(1, at(2, 8), 50, null, new ChargeRefuel(null, 1, 31.2f, 1.6f, null));
        newCharge(2, at(2, 9), 60, null, new ChargeMaintenance(null, "Oil"));
        newCharge(12, at(2, 10), 30, null, new ChargeOther(null, "Wash pass"));
        // The premium licence is recorded the way a billing purchase records it.
        LicenseManager.onPremiumPurchased(context);
        openTab();
        shadowOf(details).clickMenuItem(R.id.action_graphusage);
        Intent intent = shadowOf(details).getNextStartedActivity();
        assertEquals(2, intent.getIntExtra("fuelType", 0));
        Activity graphs = Robolectric.buildActivity(GraphsCharges.class, intent).setup().get();
        idle();

        // Last month: the pie by kind, the legend without empty kinds, the "other" charges by description.
        String[] kinds = context.getResources().getStringArray(R.array.charges);
        View lastMonth = page(graphs, LastMonthFragment.class), sixMonths = page(graphs, MonthRangeChargesFragment.class);
        // One slice per kind, at index type - 1: refuels 80 at 0, repair 100 at 2, other 20 at 11.
        assertEquals(Arrays.asList(80f, 0f, 100f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 0f, 20f), values(graphs.findViewById(R.id.chartLastMonth)));
        // Kinds with a zero total are left out of the legend.
        assertEquals(kinds[0] + "|80 €|" + kinds[2] + "|100 €|" + kinds[11] + "|20 €|", legend(lastMonth, R.id.chargesLegend));
        assertEquals("Permit|20 €|", legend(lastMonth, R.id.chargesLegendOthers));

        // Six months: one stacked bar a month, oldest first, with the sums by kind and description.
        BarChart bars = graphs.findViewById(R.id.chargesGraph);
        // Six bars, oldest first: index 3 is two months back (140) and index 5 is this month
        // (200).
        assertEquals(Arrays.asList(0f, 0f, 0f, 140f, 0f, 200f), values(bars));
        Entry current = entries(bars).get(5);
        // The stacked values of the current bar are read from the entry's private array, one per
        // kind.
        assertArrayEquals(new float[]{80, 0, 100, 0, 0, 0, 0, 0, 0, 0, 0, 20}, (float[]) field(current, current.getClass(), "mYVals"), 0);
        // Sums over the six months: refuels 60 + 20 + 50 = 130, maintenance 60, repair 100, other
        // 15 + 5 + 30 = 50.
        assertEquals(kinds[0] + "|130 €|" + kinds[1] + "|60 €|" + kinds[2] + "|100 €|" + kinds[11] + "|50 €|",
                legend(sixMonths, R.id.chargesLegend));
        String others = legend(sixMonths, R.id.chargesLegendOthers);
        assertTrue(others, others.contains("Permit|20 €|") && others.contains("Wash pass|30 €|"));
        IAxisValueFormatter months = (IAxisValueFormatter) field(bars.getXAxis(), AxisBase.class, "mAxisValueFormatter");
        // The x formatter turns bar index 5 into the current month.
        assertEquals(new SimpleDateFormat("MMM\nyyyy", Locale.getDefault()).format(at(0, 0)), months.getFormattedValue(5f, bars.getXAxis()));
        IAxisValueFormatter euros = (IAxisValueFormatter) field(bars.getAxisLeft(), AxisBase.class, "mAxisValueFormatter");
        // The left axis rounds to whole euros, so 1234.6 becomes "1235 €".
        assertEquals("1235 €", euros.getFormattedValue(1234.6f, bars.getAxisLeft()));

        // Accepting each picker unchanged sets both fields to the current month.
        for (int button : new int[]{R.id.buttonStartDate, R.id.buttonEndDate}) {
            graphs.findViewById(button).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
        }
        String month = new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(now);
        assertEquals(month + "|" + month, text(graphs, R.id.editTextStartDate) + "|" + text(graphs, R.id.editTextEndDate));

        // Picked on 31 January, February stays February in both fields.
        for (Fragment f : ((FragmentActivity) graphs).getSupportFragmentManager().getFragments())
            if (f instanceof MonthRangeChargesFragment)
                for (String name : new String[]{"startDate", "endDate"}) {
                    // The private range dates are moved to 31 January of their year before the
                    // pickers open.
                    Calendar date = (Calendar) field(f, MonthRangeChargesFragment.class, name);
                    date.set(Calendar.MONTH, Calendar.JANUARY);
                    date.set(Calendar.DAY_OF_MONTH, 31);
                }
        for (int button : new int[]{R.id.buttonStartDate, R.id.buttonEndDate}) {
            graphs.findViewById(button).performClick();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            // The month wheel is the first child of the dialog's custom view, and its values are
            // Calendar month numbers.
            ViewGroup wheels = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
            ((NumberPicker) wheels.getChildAt(0)).setValue(Calendar.FEBRUARY);
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            idle();
        }
        Calendar february = Calendar.getInstance();
        // The expected month is built from day 1, so setting February here cannot roll over into
        // March.
        february.set(Calendar.DAY_OF_MONTH, 1);
        february.set(Calendar.MONTH, Calendar.FEBRUARY);
        month = new SimpleDateFormat("MMMM yyyy", Locale.getDefault()).format(february.getTime());
        assertEquals(month + "|" + month, text(graphs, R.id.editTextStartDate) + "|" + text(graphs, R.id.editTextEndDate));

        // Fuel price: one line a tank, oldest first.
        ((ViewPager) graphs.findViewById(R.id.pager)).setCurrentItem(2);
        idle();
        // Tank 1 prices come oldest first: 1.6 from two months back, then 1.8; tank 2 has only
        // 0.7, and its title is the GPL string.
        assertEquals(Arrays.asList(1.6f, 1.8f), values(graphs.findViewById(R.id.chartFuelPrice1)));
        assertEquals(Arrays.asList(0.7f), values(graphs.findViewById(R.id.chartFuelPrice2)));
        assertEquals(context.getString(R.string.gpl), text(graphs, R.id.fuelPrice2Title));
    }

    @Test
    public void chargesAtMidnightOnTheFirstCountInTheirMonthAlsoInSummerTime() {
        // A zone where the current month began in summer time: Rome from April to October, Sydney otherwise.
        TimeZone zone = TimeZone.getDefault(), rome = TimeZone.getTimeZone("Europe/Rome");
        Calendar first = Calendar.getInstance(rome);
        first.set(Calendar.DAY_OF_MONTH, 1);
        // at() below uses the new default zone, so the charge falls exactly at local midnight on
        // the first.
        TimeZone.setDefault(rome.inDaylightTime(first.getTime()) ? rome : TimeZone.getTimeZone("Australia/Sydney"));
        try {
            newCharge(1, at(0, 0), 10, null, new ChargeRefuel(null, 1, 5f, 2f, null));
            // The graphs are built directly from an intent, without going through the details
            // menu.
            Intent intent = new Intent(context, GraphsCharges.class).putExtra("vehicleId", vehicleId).putExtra("fuelType", 1);
            Activity graphs = Robolectric.buildActivity(GraphsCharges.class, intent).setup().get();
            idle();
            // The midnight charge must land in the current month's bar, index 5, and not in the
            // month before.
            assertEquals(Arrays.asList(0f, 0f, 0f, 0f, 0f, 10f), values(graphs.findViewById(R.id.chargesGraph)));
        } finally {
            // Restored in every case, so later tests run in the original zone.
            TimeZone.setDefault(zone);
        }
    }
}
