/*
 * Checks the charges tab of VehicleDetails end to end. Most tests insert charges straight into the
 * database with newCharge, open the tab, drive it with taps, menu dialogs and spinners, and
 * compare visible texts, row counts or database counts. detailRows reads the dialog that a tap
 * opens, choose answers the order-by and filter dialogs, and confirmDelete runs delete from the
 * action mode and accepts it. The efficiency test enters refuels through the real form instead, so
 * the tab recomputes its summary after each saved result.
 */
package it.fenbetra.mycars.Charges;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;

import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import it.fenbetra.mycars.Database.DBAdapterCharge;
import it.fenbetra.mycars.Database.DBAdapterGasStation;
import it.fenbetra.mycars.Models.*;
import it.fenbetra.mycars.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** A vehicle's charges tab: pages, month and type filters, sort orders, details, delete, and the real efficiency. */
@RunWith(RobolectricTestRunner.class)
public class ChargesListTest extends ChargeScreens {

    private String str(int id) {
        // An empty format argument fills the placeholder of strings that have one; a string
        // without a placeholder ignores it.
        return context.getString(id, "");
    }

    /** The rows of the details dialog, each bound by the dialog's own adapter. */
    private static String detailRows() {
        // Reads the latest dialog, so a tap on a row must have opened it.
        RecyclerView rows = ShadowDialog.getLatestDialog().findViewById(R.id.listDetails);
        RecyclerView.Adapter adapter = rows.getAdapter();
        String s = "";
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // A new holder is created and bound for each position, so every row is read whether or
            // not it is laid out; every row is built as view type 0.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(rows, 0);
            adapter.bindViewHolder(holder, i);
            s += texts(holder.itemView);
        }
        return s;
    }

    private void choose(int menuItem, Integer... indices) {
        shadowOf(details).clickMenuItem(menuItem);
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The order-by dialog takes a single index, so only the first one is used; the filter
        // takes all given indices.
        if (menuItem == R.id.action_orderby) dialog.setSelectedIndex(indices[0]);
        else dialog.setSelectedIndices(indices);
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        idle();
    }

    private void confirmDelete() throws Exception {
        // Needs the action mode that an earlier long press started.
        actionItem(R.id.action_delete);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void listPagesByTwentyAndFiltersByMonth() {
        // Twenty-five charges one minute apart at 2 € each make this month's total 50 €; the 100 €
        // maintenance charge falls on the first of last month.
        for (int i = 0; i < 25; i++) newCharge(5, now - i * 60000L, 2, null, null);
        Calendar lastMonth = Calendar.getInstance();
        lastMonth.set(Calendar.DAY_OF_MONTH, 1);
        lastMonth.add(Calendar.MONTH, -1);
        newCharge(2, lastMonth.getTimeInMillis(), 100, null, new ChargeMaintenance(null, "Oil"));
        openTab();
        // The first page holds 20 rows; scrolling to its last row loads the rest, 25 + 1 = 26.
        assertEquals(20, list.getAdapter().getItemCount());
        list.scrollToPosition(19);
        idle();
        assertEquals(26, list.getAdapter().getItemCount());

        Spinner months = fragment.getView().findViewById(R.id.spinnerMonthSelection);
        // Thirteen entries: position 0 carries the current-month total, and positions 2 to 12 are
        // the previous months, newest first, so position 2 is last month with its 100 €.
        assertEquals(13, months.getCount());
        assertEquals(context.getString(R.string.currentMonth, "50 €"), months.getItemAtPosition(0));
        assertTrue(months.getItemAtPosition(2).toString().endsWith(": 100 €"));
        months.setSelection(2);
        idle();
        assertEquals(1, list.getAdapter().getItemCount());
        // Two months back has no charges, so the empty card replaces the list card.
        months.setSelection(3);
        idle();
        assertEquals(View.VISIBLE, fragment.getView().findViewById(R.id.cardEmptyCharges).getVisibility());
        assertEquals(View.GONE, fragment.getView().findViewById(R.id.cardCharges).getVisibility());
    }

    @Test
    public void monthTotalsCountTheLastDayOfEachMonth() {
        Calendar day = Calendar.getInstance();
        for (int i = 1; i <= 11; i++) {
            // The day is set to 1 before going back a month so that add does not clamp. For
            // example, from 31 March it goes 1 March, then 1 February, then 28 or 29 February,
            // keeping the current time of day.
            day.set(Calendar.DAY_OF_MONTH, 1);
            day.add(Calendar.MONTH, -1);
            day.set(Calendar.DAY_OF_MONTH, day.getActualMaximum(Calendar.DAY_OF_MONTH));
            newCharge(5, day.getTimeInMillis(), 1, null, null);
        }
        openTab();
        Spinner months = fragment.getView().findViewById(R.id.spinnerMonthSelection);
        for (int i = 2; i < 13; i++) {
            String entry = months.getItemAtPosition(i).toString();
            // Each of the 11 earlier months must total exactly its own 1 € charge; the entry is
            // the failure message.
            assertTrue(entry, entry.endsWith(": 1 €"));
        }
    }

    @Test
    public void aRowReusedForAnOtherChargeWithoutDescriptionShowsOther() {
        Calendar month = Calendar.getInstance();
        month.set(Calendar.DAY_OF_MONTH, 1);
        // Two months back, on the 1st: the Bus charge goes there, and the undescribed charge below
        // lands one month later, in last month.
        month.add(Calendar.MONTH, -2);
        newCharge(12, now, 10, null, new ChargeOther(null, "Ferry"));
        newCharge(12, month.getTimeInMillis(), 20, null, new ChargeOther(null, "Bus"));
        openTab();
        Spinner months = fragment.getView().findViewById(R.id.spinnerMonthSelection);
        months.setSelection(1); // this month
        idle();
        month.add(Calendar.MONTH, 1);
        // Inserted after the tab has loaded, so it only shows once the month selection reloads the
        // list.
        newCharge(12, month.getTimeInMillis(), 30, null, null); // comes in, as from a sync
        months.setSelection(2); // last month
        idle();
        // The undescribed charge may be bound to the row that showed "Ferry", so its title must
        // read the generic "other" text and not the old description.
        assertEquals("30 €|" + str(R.string.other) + "|", texts(list.getChildAt(0).findViewById(R.id.value)) + texts(list.getChildAt(0).findViewById(R.id.title)));
    }

    @Test
    public void detailsOfEachKindSortOrdersAndTypeFilter() {
        // The station id is stored with the refuel, and the details dialog shows the station's
        // name.
        Long station = DBAdapterGasStation.getInstance(context).create(new GasStation(null, "Eni", null, null, null));
        // Three, two and one days ago, so in the default order the contravention (newest) is row
        // 0, the repair row 1 and the refuel row 2.
        newCharge(1, now - 3 * DAY, 30, null, new ChargeRefuel(null, 1, 20f, 1.5f, station));
        newCharge(3, now - 2 * DAY, 200, null, new ChargeRepair(null, "Brakes", "Rossi"));
        newCharge(6, now - DAY, 80, null, new ChargeContravention(null, "Speed", "V12", "R34"));
        openTab();
        tap(0, false);
        // Each detail row gives a label and then a value; the date uses dd/MM/yyyy, and the cost
        // is shown as a whole number of euros.
        assertEquals(String.join("|", str(R.string.type), str(R.string.contravention), str(R.string.date),
                new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(now - DAY), str(R.string.cost), "80 €", str(R.string.reason), "Speed",
                str(R.string.verbalNumber), "V12", str(R.string.registerNumber), "R34") + "|", detailRows());
        tap(1, false);
        assertTrue(detailRows().endsWith(str(R.string.mechanic) + "|Rossi|"));
        tap(2, false);
        // The fuel price is shown with three decimals, so 1.5 becomes "1.500 € / L".
        assertTrue(detailRows().endsWith("|20 L|" + str(R.string.fuelPrice) + "|1.500 € / L|" + str(R.string.gasStation) + "|Eni|"));

        // Order index 1 puts the 30 € refuel first, and order index 2 below puts the 200 € repair
        // first.
        choose(R.id.action_orderby, 1);
        tap(0, false);
        assertTrue(detailRows().contains("|30 €|"));
        choose(R.id.action_orderby, 2);
        tap(0, false);
        assertTrue(detailRows().contains("|200 €|"));
        // Filter indices 0 and 5 keep two of the three charges, with the 80 € contravention first.
        choose(R.id.action_filter, 0, 5);
        assertEquals(2, list.getAdapter().getItemCount());
        tap(0, false);
        assertTrue(detailRows().contains("|80 €|"));
    }

    @Test
    public void detailsShowTheChargeImage() throws Exception {
        File image = new File(context.getFilesDir(), "receipt.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A small real PNG is written so the dialog has a file to decode.
            Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        DBAdapterCharge.getInstance(context).create(new Charge(null, 7, null, vehicleId, image.getPath(), now, 12f, null, true, null));
        // Read storage is granted before the tab opens; the image view must be visible and hold a
        // drawable.
        shadowOf(context).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        openTab();
        tap(0, false);
        ImageView view = ShadowDialog.getLatestDialog().findViewById(R.id.image);
        assertEquals(View.VISIBLE, view.getVisibility());
        assertNotNull(view.getDrawable());
    }

    @Test
    public void deletesTheSelectedChargesAfterConfirmation() throws Exception {
        for (int i = 0; i < 3; i++) newCharge(7, now - i * DAY, 10, null, null);
        openTab();
        // The long press on row 0 starts the action mode, and a plain tap on row 1 then adds it to
        // the selection.
        tap(0, true);
        tap(1, false);
        confirmDelete();
        assertEquals(1, DBAdapterCharge.getInstance(context).getCount(vehicleId));
        assertEquals(1, list.getAdapter().getItemCount());
        // The deletion message is found as text anywhere under the coordinator.
        assertTrue(texts(details.findViewById(R.id.coordinator)).contains("2 charges deleted"));
    }

    @Test
    public void refuelsEnteredDeletedAndEditedRecomputeTheEfficiencyOnTheSummary() throws Exception {
        openTab();
        // Each triple is {days ago, odometer distance, litres}; spinner position 1 in the type and
        // odometer spinners is chosen for every entry.
        for (float[] refuel : new float[][]{{10, 1000, 40}, {5, 1600, 30}, {2, 2000, 20}}) {
            Activity form = formFromFab();
            select(form, R.id.spinnerChargeType, 1);
            type(form, R.id.editTextDate, new SimpleDateFormat("dd/MM/yyyy", Locale.US).format(now - (long) refuel[0] * DAY));
            type(form, R.id.editTextCost, "50");
            type(form, R.id.editTextFuelLiters, String.valueOf(refuel[2]));
            type(form, R.id.editTextDistance, String.valueOf(refuel[1]));
            select(form, R.id.spinnerOdometer, 1);
            saveToTab(form);
        }
        // Each full refuel's distance goes with the litres of the refuel before it: 1000 km over 70 L.
        assertEquals("14.3 km / L", text(details, R.id.averageEfficiency1));
        // Row 0 is the newest refuel (2000 km); with it deleted, 1600 - 1000 = 600 km over 40 L
        // gives 15.
        tap(0, true);
        confirmDelete();
        assertEquals("15 km / L", text(details, R.id.averageEfficiency1));
        // Row 0 is now the 1600 km refuel; changing it to 1800 gives 800 km over 40 L = 20.
        tap(0, true);
        actionItem(R.id.action_edit);
        Activity form = form(shadowOf(details).getNextStartedActivityForResult().intent);
        type(form, R.id.editTextDistance, "1800");
        saveToTab(form);
        assertEquals("20 km / L", text(details, R.id.averageEfficiency1));
        // With one refuel left there is no efficiency to show.
        tap(0, true);
        confirmDelete();
        assertEquals("", text(details, R.id.averageEfficiency1));
    }
}
