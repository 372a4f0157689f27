/*
 * Drives the charge form through the ChargeScreens helpers, which provide the context, the
 * vehicle, the tab, the list and the form actions. The tests cover every kind and its detail card,
 * the refuel price and tank units, and the nearest station from a GPS fix. They also cover
 * coordinate updates for known stations, refused entries, editing with a changed kind, the
 * widget's refuel form and the ad banner.
 */
package it.fenbetra.mycars.Charges;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AutoCompleteTextView;

import com.google.android.gms.ads.AdView;
import com.google.android.material.textfield.TextInputLayout;

import it.fenbetra.mycars.Activities.AddEditCharge;
import it.fenbetra.mycars.Database.DBAdapterCharge;
import it.fenbetra.mycars.Database.DBAdapterChargeRefuel;
import it.fenbetra.mycars.Database.DBAdapterGasStation;
import it.fenbetra.mycars.LicenseManager;
import it.fenbetra.mycars.Models.*;
import it.fenbetra.mycars.R;
import it.fenbetra.mycars.Widget.WidgetProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The charge form: each kind, the refuel helpers, refused entries, edit, the widget and the banner. */
@RunWith(RobolectricTestRunner.class)
public class AddEditChargeTest extends ChargeScreens {

    private Activity newForm() {
        // The form opens for the vehicle currently held in vehicleId.
        return form(new Intent(context, AddEditCharge.class).putExtra("vehicleId", vehicleId));
    }

    @Test
    public void addsAChargeOfEachKindWithItsCard() {
        openTab();
        int[] cards = {R.id.cardFuel, R.id.cardMaintenance, R.id.cardRepair, R.id.cardContravention, R.id.cardOther};
        // Pairs each card with the one kind that shows it; every other kind shows none of these
        // cards.
        int[] cardKinds = {1, 2, 3, 6, 12};
        for (int kind = 1; kind <= 12; kind++) {
            Activity form = formFromFab();
            select(form, R.id.spinnerChargeType, kind);
            for (int i = 0; i < cards.length; i++)
                assertEquals(cardKinds[i] == kind ? View.VISIBLE : View.GONE, form.findViewById(cards[i]).getVisibility());
            assertEquals(View.VISIBLE, form.findViewById(R.id.cardNotes).getVisibility());
            // The cost equals the kind, so ordering by cost puts the charge of kind k at index k -
            // 1.
            type(form, R.id.editTextCost, String.valueOf(kind));
            // The description is typed into every detail field, and only the field of the chosen
            // kind is expected to be stored.
            for (int field : new int[]{R.id.editTextDescriptionMaintenance, R.id.editTextDescriptionRepair,
                    R.id.editTextReasonContravention, R.id.editTextDescriptionOtherCharge})
                type(form, field, "Toll pass");
            type(form, R.id.editTextPlaceFuel, "Q8");
            saveToTab(form);
            assertTrue(form.isFinishing());
        }
        assertEquals(12, list.getAdapter().getItemCount());
        List<Charge> charges = DBAdapterCharge.getInstance(context).getVehicleCharges(vehicleId, null, "cost", null);
        // A null entry is a kind that stores no child record.
        Class<?>[] children = {ChargeRefuel.class, ChargeMaintenance.class, ChargeRepair.class, null, null, ChargeContravention.class,
                null, null, null, null, null, ChargeOther.class};
        for (int kind = 1; kind <= 12; kind++) {
            Charge charge = charges.get(kind - 1);
            assertEquals(kind, (int) charge.getType());
            assertEquals(children[kind - 1], charge.getChild() == null ? null : charge.getChild().getClass());
        }
        // Index 11 is kind 12, the other-charge child.
        assertEquals("Toll pass", ((ChargeOther) charges.get(11).getChild()).getDescription());
        // A new station name becomes a gas station.
        assertEquals(DBAdapterGasStation.getInstance(context).getByName("Q8").getId(), ((ChargeRefuel) charges.get(0).getChild()).getPlaceId());
    }

    @Test
    public void refuelComputesThePriceUsesTheTankUnitsAndTheNearestStation() {
        vehicleId = newVehicle(3);
        // The station is at 45.0, 9.0 and is the only one, so it heads the place suggestions.
        DBAdapterGasStation.getInstance(context).create(new GasStation(null, "Eni", 45.0, 9.0, 10f));
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Activity form = newForm();
        select(form, R.id.spinnerChargeType, 1);
        assertEquals("Eni", ((AutoCompleteTextView) form.findViewById(R.id.editTextPlaceFuel)).getAdapter().getItem(0));
        assertEquals(View.VISIBLE, form.findViewById(R.id.spinnerTankSelection).getVisibility());
        // Tank 2 switches the quantity label to energy in kWh.
        select(form, R.id.spinnerTankSelection, 2);
        assertEquals(context.getString(R.string.energy, " (kWh)"), ((TextInputLayout) form.findViewById(R.id.editTextFuelLitersLabel)).getHint());

        form.findViewById(R.id.button20euros).performClick();
        type(form, R.id.editTextFuelLiters, "8");
        // The 20 from the button divided by 8 gives a price of 2.500, shown with three decimals.
        assertEquals("2.500", text(form, R.id.editTextFuelPrice));

        Location here = new Location(LocationManager.GPS_PROVIDER);
        // The fix is 0.00005 degrees north of Eni, about 5.6 m, so the form fills in Eni as the
        // nearest station.
        here.setLatitude(45.00005);
        here.setLongitude(9.0);
        here.setTime(now);
        shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
        idle();
        assertEquals("Eni", text(form, R.id.editTextPlaceFuel));
        save(form);

        Charge charge = DBAdapterCharge.getInstance(context).getVehicleCharges(vehicleId).get(0);
        ChargeRefuel refuel = (ChargeRefuel) charge.getChild();
        assertEquals(20f, charge.getCost(), 0);
        assertEquals(2, (int) refuel.getTank());
        assertEquals(8f, refuel.getLiters(), 0);
        assertEquals(2.5f, refuel.getPrice(), 0);
        assertEquals("Eni", DBAdapterGasStation.getInstance(context).get(refuel.getPlaceId()).getName());
    }

    @Test
    public void savingAtAKnownStationGivesItTheFixOrAsksToReplaceFarCoordinates() {
        // Eni has no coordinates, while Q8 is stored at 46.0, 9.0. The fix for both saves is 45.0,
        // 9.0.
        Long eni = DBAdapterGasStation.getInstance(context).create(new GasStation(null, "Eni", null, null, null));
        Long q8 = DBAdapterGasStation.getInstance(context).create(new GasStation(null, "Q8", 46.0, 9.0, 10f));
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(45.0);
        here.setLongitude(9.0);
        here.setTime(now);
        Activity form = null;
        // The loop saves an Eni refuel first, then a Q8 one, leaving form as the Q8 form.
        for (String station : new String[]{"Eni", "Q8"}) {
            form = newForm();
            select(form, R.id.spinnerChargeType, 1);
            shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(here);
            idle();
            type(form, R.id.editTextCost, "20");
            type(form, R.id.editTextPlaceFuel, station);
            save(form);
        }
        // The station without coordinates took the fix without any question.
        assertEquals(45.0, DBAdapterGasStation.getInstance(context).get(eni).getLatitude(), 0);
        // Q8 is stored 111 km away: the form asks before replacing, and closes on the answer.
        assertFalse(form.isFinishing());
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(45.0, DBAdapterGasStation.getInstance(context).get(q8).getLatitude(), 0);
        assertTrue(form.isFinishing());
    }

    @Test
    public void missingCostAndATotalReadingBelowThePreviousAreRefused() {
        // An earlier charge of kind 4 has a reading of 1000, one day ago.
        newCharge(4, now - DAY, 5, 1000f, null);
        Activity form = newForm();
        select(form, R.id.spinnerChargeType, 4);
        // Saving with no cost shows the required-data toast and keeps the form open.
        save(form);
        assertEquals(context.getString(R.string.enterAllRequiredData), ShadowToast.getTextOfLatestToast());
        type(form, R.id.editTextCost, "5");
        // A reading of 900 is below the earlier 1000, so it is refused once the odometer spinner
        // is set to position 1.
        type(form, R.id.editTextDistance, "900");
        select(form, R.id.spinnerOdometer, 1);
        save(form);
        assertEquals(context.getString(R.string.invalidDistance), ShadowToast.getTextOfLatestToast());
        assertFalse(form.isFinishing());
        // Neither refused save stored a charge.
        assertEquals(1, DBAdapterCharge.getInstance(context).getCount(vehicleId));
    }

    @Test
    public void editRefillsTheFormAndAChangedKindReplacesTheRefuelAndItsStation() throws Exception {
        Long station = DBAdapterGasStation.getInstance(context).create(new GasStation(null, "Eni", null, null, null));
        // The refuel has cost 30, 20 litres, price 1.5 and the Eni station.
        Charge charge = newCharge(1, now, 30, null, new ChargeRefuel(null, 1, 20f, 1.5f, station));
        openTab();
        tap(0, true);
        actionItem(R.id.action_edit);
        Intent edit = shadowOf(details).getNextStartedActivityForResult().intent;
        assertEquals((long) charge.getId(), edit.getLongExtra("chargeId", -1));
        Activity form = form(edit);
        assertEquals(context.getString(R.string.editCharge), form.getTitle());
        // The three fields are joined so a single assertion shows any mismatch in the refilled
        // form.
        assertEquals("30|20|Eni", text(form, R.id.editTextCost) + "|" + text(form, R.id.editTextFuelLiters) + "|" + text(form, R.id.editTextPlaceFuel));

        // Switching the kind to 3 replaces the refuel child with a repair.
        select(form, R.id.spinnerChargeType, 3);
        type(form, R.id.editTextDescriptionRepair, "Clutch");
        save(form);
        Charge stored = DBAdapterCharge.getInstance(context).get(charge.getId());
        assertEquals("Clutch", ((ChargeRepair) stored.getChild()).getDescription());
        // The old refuel row is gone, and so is the station it used.
        assertNull(DBAdapterChargeRefuel.getInstance(context).get(charge.getDetailsId()));
        assertNull(DBAdapterGasStation.getInstance(context).get(station));
    }

    @Test
    public void widgetOpensTheRefuelFormWhoseRefuelIsStored() {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        int widgetId = shadowOf(manager).createWidget(WidgetProvider.class, R.layout.widget_refuel);
        // Clicking the widget's icon starts the charge form.
        shadowOf(manager).getViewFor(widgetId).findViewById(R.id.widgetIcon).performClick();
        Intent intent = shadowOf(context).getNextStartedActivity();
        assertEquals(AddEditCharge.class.getName(), intent.getComponent().getClassName());

        Activity form = form(intent);
        assertEquals(context.getString(R.string.refuel), form.getTitle());
        // The form was opened without a vehicle, so it shows the vehicle spinner.
        assertEquals(View.VISIBLE, form.findViewById(R.id.spinnerVehicleSelection).getVisibility());
        type(form, R.id.editTextCost, "40");
        save(form);
        assertTrue(form.isFinishing());
        // The saved charge has kind 1, a refuel, for the vehicle.
        Charge charge = DBAdapterCharge.getInstance(context).getVehicleCharges(vehicleId).get(0);
        assertEquals(1, (int) charge.getType());
        assertEquals(40f, charge.getCost(), 0);
    }

    @Test
    public void bannerShowsOnlyWithoutProAccess() {
        // Without pro access the ads layout holds an AdView.
        assertTrue(((ViewGroup) newForm().findViewById(R.id.adsLayout)).getChildAt(0) instanceof AdView);
        // Pro access is recorded the way a purchase records it.
        LicenseManager.onProPurchased(context);
        // With pro access the ads layout stays empty.
        assertEquals(0, ((ViewGroup) newForm().findViewById(R.id.adsLayout)).getChildCount());
    }
}
