/*
 * Covers Home's vehicles tab and the vehicle form through VehicleScreens' helpers. Each test adds
 * vehicles through the form and may write charges and deadlines straight into the database. It
 * then checks list rows, sort orders, form checks, editing and delete. Creating a deadline
 * schedules one alarm, and the delete test checks that this alarm goes with the vehicle. Toasts
 * and dialogs are read through Robolectric shadows after the main looper is idled.
 */
package it.fenbetra.mycars.Vehicles;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import it.fenbetra.mycars.Activities.AddEditVehicle;
import it.fenbetra.mycars.Database.DBAdapterAlarm;
import it.fenbetra.mycars.Database.DBAdapterCharge;
import it.fenbetra.mycars.Database.DBAdapterDeadline;
import it.fenbetra.mycars.Database.DBAdapterVehicle;
import it.fenbetra.mycars.Models.Charge;
import it.fenbetra.mycars.Models.Deadline;
import it.fenbetra.mycars.Models.DeadlineOther;
import it.fenbetra.mycars.Models.Vehicle;
import it.fenbetra.mycars.R;
import it.fenbetra.mycars.Utils.DateUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The vehicles tab of Home and the vehicle form (add, edit, delete). */
@RunWith(RobolectricTestRunner.class)
public class VehiclesTest extends VehicleScreens {

    private Long deadline(long vehicleId, int days) {
        // A deadline due days after now, with a DeadlineOther child named Tax; create returns its
        // id.
        Deadline tax = new Deadline(null, 4, null, vehicleId, null, null, null, System.currentTimeMillis() + days * DAY, null);
        tax.setChild(new DeadlineOther(null, "Tax"));
        return DBAdapterDeadline.getInstance(context).create(tax);
    }

    private int icon(View row) {
        // The resource id the row's drawable came from, compared against the mipmap icon ids.
        return shadowOf(((ImageView) row.findViewById(R.id.image)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void listShowsEachVehicleWithFuelPlateIconAndDeadlineWarning() {
        assertEquals(View.VISIBLE, home.findViewById(R.id.cardEmptyVehicles).getVisibility());
        long panda = add("Fiat", "Panda", 1, 1, "0", "AB123CD");
        long tmax = add("Yamaha", "Tmax", 2, 5, "0", "");
        deadline(panda, 3);
        deadline(tmax, 30);
        // The deadlines were written without Home knowing, so the fragments are reloaded and idled
        // before the warning marks are read.
        home.reloadFragments();
        idle();

        assertEquals(View.GONE, home.findViewById(R.id.cardEmptyVehicles).getVisibility());
        View first = list().getChildAt(0), second = list().getChildAt(1);
        assertEquals("Fiat Panda", text(first, R.id.title));
        // A plate is joined to the fuel with " - "; an empty plate leaves the fuel alone, as
        // Diesel below shows.
        assertEquals("Gasoline - AB123CD", text(first, R.id.subtitle));
        assertEquals("Yamaha Tmax", text(second, R.id.title));
        assertEquals("Diesel", text(second, R.id.subtitle));
        assertEquals(R.mipmap.ic_car, icon(first));
        assertEquals(R.mipmap.ic_motorcycle, icon(second));
        // The mark shows for a deadline within the notification days (7 without pro), not for one later.
        assertEquals(View.VISIBLE, first.findViewById(R.id.warning).getVisibility());
        assertEquals(View.GONE, second.findViewById(R.id.warning).getVisibility());
    }

    @Test
    public void orderByDialogSortsByModelTypeFuelAndPlate() {
        add("Fiat", "Panda", 1, 5, "0", "");
        add("BMW", "R1200", 2, 6, "0", "AA000AA");
        add("Alfa Romeo", "Giulia", 4, 1, "0", "ZZ999ZZ");
        // Expected order for each dialog index: 0 by full name, 1 by vehicle type (car 1,
        // motorbike 2, van 4), 2 by fuel (1, 5, 6), 3 by plate, with the empty plate last.
        String[][] orders = {{"Alfa Romeo Giulia", "BMW R1200", "Fiat Panda"}, {"Fiat Panda", "BMW R1200", "Alfa Romeo Giulia"},
                {"Alfa Romeo Giulia", "Fiat Panda", "BMW R1200"}, {"BMW R1200", "Alfa Romeo Giulia", "Fiat Panda"}};
        assertEquals(Arrays.asList(orders[0]), titles());
        // Ends on 0, so the last step proves the first order can be chosen again.
        for (int order : new int[]{1, 2, 3, 0}) {
            shadowOf(home).clickMenuItem(R.id.action_orderby);
            MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
            dialog.setSelectedIndex(order);
            dialog.getActionButton(DialogAction.POSITIVE).performClick();
            idle();
            assertEquals(Arrays.asList(orders[order]), titles());
        }
    }

    @Test
    public void addFormRefusesAnEmptyRequiredFieldFillsDatesAndSavesTheVehicle() {
        AddEditVehicle form = openAdd();
        // The model is left empty to trip the required-field check; fuel row 4, gasoline +
        // electric, shows the hybrid row.
        fill(form, "Toyota", "", 1, 4, "1000", "AB123CD");
        View hybridRow = form.findViewById(R.id.rowHybridVehicle);
        assertEquals(View.VISIBLE, hybridRow.getVisibility());
        ((Spinner) form.findViewById(R.id.spinnerFuelType)).setSelection(6);
        idle();
        assertEquals(View.GONE, hybridRow.getVisibility());
        EditText date = form.findViewById(R.id.editTextMatriculation);
        // Eight typed digits are shown as dd/MM/yyyy.
        date.setText("01022015");
        assertEquals("01/02/2015", date.getText().toString());
        form.findViewById(R.id.buttonMatriculation).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months start at zero, so 2 is March: 5 March 2016 reads 05/03/2016.
        picker.updateDate(2016, 2, 5);
        picker.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("05/03/2016", date.getText().toString());

        save(form);
        assertFalse(form.isFinishing());
        assertEquals(context.getString(R.string.enterAllRequiredData), ShadowToast.getTextOfLatestToast());
        assertTrue(DBAdapterVehicle.getInstance(context).getAll().isEmpty());

        set(form, R.id.editTextModel, "Prius");
        save(form);
        Vehicle saved = DBAdapterVehicle.getInstance(context).getAll().get(0);
        // Fuel row 6 is saved as fuel type 5: the stored value is one less than the spinner row,
        // because row 0 is the hint.
        assertEquals(5, (int) saved.getFuelType());
        assertEquals(1000f, saved.getKmInitial(), 0);
        assertEquals("05/03/2016", DateUtils.formatMillis(saved.getMatriculation(), "dd/MM/yyyy"));
        assertEquals(Arrays.asList("Toyota Prius"), titles());
    }

    @Test
    public void editFromActionModeComesBackFilledKeepsTheInitialDistanceRuleAndSaves() {
        long id = add("Fiat", "Panda", 1, 1, "100", "AB123CD");
        refuel(id, 1, System.currentTimeMillis(), 1000f, 30f, 50f);
        // A charge a day before the refuel with a distance of 200; it is the partial distance that
        // counts against the initial distance.
        DBAdapterCharge.getInstance(context).create(new Charge(null, 12, null, id, null, System.currentTimeMillis() - DAY, 10f, 200f, true, null));
        action(0, R.string.menu_edit);
        AddEditVehicle form = openForm();
        // The edit intent carries the id of the vehicle being edited.
        assertEquals(id, started.getLongExtra("vehicleId", 0));
        View root = form.getWindow().getDecorView();
        assertEquals(context.getString(R.string.editVehicle), form.getTitle().toString());
        assertEquals("Fiat", text(root, R.id.editTextManufacturer));
        assertEquals("100", text(root, R.id.editTextDistance));
        assertEquals("AB123CD", text(root, R.id.editTextNumberPlate));
        assertEquals("Car", ((Spinner) form.findViewById(R.id.spinnerVehicleType)).getSelectedItem().toString());
        assertEquals("Gasoline", ((Spinner) form.findViewById(R.id.spinnerFuelType)).getSelectedItem().toString());

        // The initial distance, alone or with the partial distances before it, must not pass the first full reading.
        for (String tooFar : new String[]{"1200", "900"}) {
            set(form, R.id.editTextDistance, tooFar);
            // 1200 alone passes the 1000 km refuel reading; 900 plus the 200 km partial gives
            // 1100, also past it; both keep the form open.
            save(form);
            assertFalse(form.isFinishing());
            assertEquals(context.getString(R.string.invalidDistance), ShadowToast.getTextOfLatestToast());
        }
        set(form, R.id.editTextDistance, "800");
        set(form, R.id.editTextModel, "Panda 4x4");
        // 800 + 200 = 1000 reaches the full reading without passing it, so the save goes through.
        save(form);
        assertEquals(800f, DBAdapterVehicle.getInstance(context).get(id).getKmInitial(), 0);
        assertEquals(Arrays.asList("Fiat Panda 4x4"), titles());
    }

    @Test
    public void deleteFromActionModeRemovesTheVehicleWithItsChargesDeadlinesAndAlarms() {
        add("BMW", "R1200", 2, 6, "0", "");
        long id = add("Fiat", "Panda", 1, 1, "0", "AB123CD");
        refuel(id, 1, System.currentTimeMillis(), 1000f, 30f, 50f);
        Long alarmId = DBAdapterDeadline.getInstance(context).get(deadline(id, 30)).getAlarmId();
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Exactly one alarm, scheduled for the one deadline created.
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());

        // Rows are sorted by name, so BMW is row 0 and the Panda is row 1.
        action(1, R.string.menu_delete);
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(shadowOf(confirm).getMessage().toString().contains("Fiat Panda"));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();

        assertNull(DBAdapterVehicle.getInstance(context).get(id));
        assertTrue(DBAdapterCharge.getInstance(context).getVehicleCharges(id).isEmpty());
        assertTrue(DBAdapterDeadline.getInstance(context).getVehicleDeadlines(id).isEmpty());
        // The alarm is gone both from the database and from AlarmManager's schedule.
        assertNull(DBAdapterAlarm.getInstance(context).get(alarmId));
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
        assertNotNull(find(home.getWindow().getDecorView(), "1 vehicle deleted"));
        assertEquals(Arrays.asList("BMW R1200"), titles());
    }

    @Test
    public void tappingAVehicleWithoutInitialDistanceOpensTheFormFirst() {
        // With -1 as its initial distance, the vehicle has none, so a tap shows a toast and starts
        // the form rather than the details screen.
        long id = add("Lancia", "Ypsilon", 1, 1, "-1", "");
        touch(0, false);
        assertEquals(context.getString(R.string.initialDistanceRequired), ShadowToast.getTextOfLatestToast());
        // openForm checks that the started activity is the form, and started holds the intent that
        // carries the vehicle id.
        openForm();
        assertEquals(id, started.getLongExtra("vehicleId", 0));
    }
}
