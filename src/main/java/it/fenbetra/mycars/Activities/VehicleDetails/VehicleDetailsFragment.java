/*
 * Shows one vehicle's details: an optional image card, a table of info rows in a RecyclerView, and
 * a notes row. The vehicle id comes from the arguments in onCreate. onCreateView wires the views
 * and calls reloadData, which reads the vehicle from the vehicle adapter, builds InfoRow objects
 * and hands them to a new VehicleInfoAdapter. reloadData runs again whenever a "vehicles" event
 * arrives. The image path is stored in a field before the storage permission is checked, so both
 * loadImage and the full screen view read it from there, and results from the editor are passed
 * back to the host activity through PagingCallback.
 */
package it.fenbetra.mycars.Activities.VehicleDetails;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ActionMode;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import it.fenbetra.mycars.Activities.AddEditVehicle;
import it.fenbetra.mycars.Layout.BaseListFragment;
import it.fenbetra.mycars.Models.Vehicle;
import it.fenbetra.mycars.R;
import it.fenbetra.mycars.Utils.DateUtils;
import it.fenbetra.mycars.Utils.FullScreenImage;
import it.fenbetra.mycars.adapters.VehicleInfoAdapter;
import it.fenbetra.mycars.callbacks.MenuCallbacks;
import it.fenbetra.mycars.callbacks.PagingCallback;
import it.fenbetra.mycars.Annotations.RestClient;
import it.fenbetra.mycars.Annotations.StringHolder;
import it.fenbetra.mycars.tasks.ImageLoadTask;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public final class VehicleDetailsFragment extends BaseListFragment implements MenuCallbacks {
    /**
     * Read from the arguments in onCreate and sent to the editor as an extra. It stays 0 when the
     * fragment has no arguments, and reloadData then looks up id 0.
     */
    private long vehicleId;
    private RecyclerView listInfo;
    private LinearLayout notesRow;
    private TextView notesText;
    private CardView imageCard;
    private ImageView image;
    /**
     * Stays null until reloadData finds a vehicle with an image. The full screen view
     * receives it as it is.
     */
    private String imagePath = null;

    // Read the vehicle id from the fragment arguments
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments != null) {
            vehicleId = arguments.getLong("vehicleId");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.vehicle_info, container, false);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are never called for this
        // fragment, so the edit action would not appear.
        setHasOptionsMenu(true);

        // Initialize the recycler view
        listInfo = view.findViewById(R.id.listInfo);
        listInfo.setLayoutManager(new LinearLayoutManager(getContext()));
        // The list sits inside a NestedScrollView. Turning off its own nested scrolling lets the
        // outer view scroll the image, table and notes as one page.
        listInfo.setNestedScrollingEnabled(false);
        // Add divider to the table
        int left = Math.round(getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT * 40f);
        // The inset scales 40 by the horizontal dpi over the default density of 160. For example,
        // an xdpi of 320 gives round(320 / 160 * 40) = 80 pixels, so each divider starts that far
        // right of the list's left padding.
        listInfo.addItemDecoration(new VehicleInfoDivider(getContext(), left));

        // Create entries for static linear layout
        TextView textViewNotes1 = view.findViewById(R.id.textViewNotes1);
        // The label string takes a format argument, which is filled with ":".
        textViewNotes1.setText(getString(R.string.notes, ":"));
        notesRow = view.findViewById(R.id.rowNotes);
        notesText = view.findViewById(R.id.textViewNotes2);

        // Add pull to refesh listener
        swipeRefresh = view.findViewById(R.id.swipeRefreshLayout);
        // Pull to refresh is enabled only when RestClient reports mock mode. The listener is
        // attached either way.
        swipeRefresh.setEnabled(RestClient.isMockMode());
        swipeRefresh.setOnRefreshListener(() -> this.refreshData());

        // Add click events for full screen image
        imageCard = view.findViewById(R.id.imageCard);
        image = view.findViewById(R.id.image);
        image.setOnClickListener(v -> this.openFullScreenImage(v));

        // Fill the table while scrolling is disabled
        final NestedScrollView scroll = view.findViewById(R.id.scroll);
        // Scrolling is switched off and the list is made non-focusable while reloadData fills the
        // adapter, so filling the list does not move the scroll position to it. Scrolling is
        // switched back on once the rows are set.
        scroll.setEnabled(false);
        listInfo.setFocusable(false);
        reloadData();
        scroll.setEnabled(true);

        // Return the root view
        return view;
    }

    /**
     * Refresh table data
     */
    private void refreshData() {
        // Hands the SwipeRefreshLayout to the sync of the base class's DB log adapter. Nothing in
        // this fragment clears the refreshing state itself.
        getDbLogAdapter().sync(swipeRefresh);
    }

    /**
     * Show vehicle image in full screen
     */
    private void openFullScreenImage(View view) {
        Intent intent = new Intent(getActivity(), FullScreenImage.class);
        // The extra is null when reloadData has not yet found a vehicle with an image.
        intent.putExtra("imagePath", imagePath);
        startActivity(intent);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.edit, menu);
    }

    // Open the vehicle editor when the edit action is chosen
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_edit) {
            Intent intent = new Intent(getActivity(), AddEditVehicle.class);
            intent.putExtra("vehicleId", vehicleId);
            // Request code 3 matches the check in onActivityResult. The permission request in
            // reloadData also uses 3, but its answer comes back through onRequestPermissionsResult
            // instead.
            startActivityForResult(intent, 3);
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only an OK result from the editor leads to a reload, and only when the host implements
        // PagingCallback. The host then reloads all its pages rather than this fragment reloading
        // itself.
        if (requestCode == 3) {
            if (resultCode == Activity.RESULT_OK) {
                FragmentActivity fa = getActivity();
                if (fa != null && fa instanceof PagingCallback) {
                    ((PagingCallback) fa).reloadFragments();
                }
            }
        }
    }

    // Select the data entry of the drawer when the flag is set
    @Override
    public void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);
        if (visible) {
            // The host is cast to VehicleDetails to reach checkNavigationItem, which marks the
            // data entry of the drawer each time this page becomes visible.
            VehicleDetails activity = (VehicleDetails) getActivity();
            if (activity != null) {
                activity.checkNavigationItem(R.id.dr_data);
            }
        }
    }

    // Load the image once the storage permission has been granted
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Code 3 matches the permission request in reloadData. An empty result, as from a
        // cancelled request, leaves the image unloaded.
        if (requestCode == 3) {
            // Only the first result is checked, because the request asks for a single permission.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                loadImage();
            }
        }
    }

    public void onDestroyActionMode2() {}

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // Returning false reports the action item as not handled.
        return false;
    }

    @Override
    public void onRefresh() {
        // Hides the floating action button from the base class when a refresh is signalled.
        setFabVisible(false);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(final StringHolder stringHolder) {
        // Every StringHolder posted on the bus arrives here on the main thread, but only the value
        // "vehicles" triggers a reload.
        if ("vehicles".equals(stringHolder.value)) {
            // A detached fragment has no activity and no views to fill, so the event is dropped.
            if (getActivity() == null) {
                return;
            }
            getActivity().runOnUiThread(this::reloadData);
        }
    }

    @Override
    public void reloadData() {
        long id = vehicleId;
        Vehicle vehicle = getVehicleAdapter().get(id);
        // With no vehicle for the id, the method returns before touching any view, so whatever was
        // shown before stays on screen.
        if (vehicle == null) {
            return;
        }

        // Now fill the table
        List<InfoRow> rows = new ArrayList<InfoRow>();

        // Show image if not null
        if (vehicle.getImage() == null) {
            imageCard.setVisibility(View.GONE);
        } else if (getActivity() != null) {
            // Keep the image path for the full screen view
            String imagePath = vehicle.getImage();
            // The path is stored in the field here because the permission callback later calls
            // loadImage, which reads only the field.
            this.imagePath = imagePath;

            // Ask for the storage permission before loading the image
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                // The answer goes to onRequestPermissionsResult, which calls loadImage only on a
                // grant. A denial leaves the card without a loaded image.
                requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 3);
            } else {
                loadImage();
            }
        }

        // Fuel type and the units of both tanks
        String fuelUnit1 = null, fuelUnit2 = null;
        // Built with the no-argument constructor so the switch can set the value and both tank
        // units together. Every named fuel type sets fuelUnit1, and only GASOLINE_GPL,
        // GASOLINE_ELECTRIC and GASOLINE_METHANE also set fuelUnit2. An unknown type leaves the
        // value and both units null, but the row is still added.
        InfoRow ir = new InfoRow();
        ir.iconResId = R.mipmap.ic_fuel;
        ir.label = getString(R.string.fuel);
        switch (vehicle.getFuelType()) {
            case Vehicle.FuelType.GASOLINE:
                ir.value = getString(R.string.gasoline);
                fuelUnit1 = "L";
                break;
            case Vehicle.FuelType.GASOLINE_GPL:
                ir.value = getString(R.string.gasolineGpl);
                fuelUnit1 = "L";
                fuelUnit2 = "L";
                break;
            case Vehicle.FuelType.GASOLINE_ELECTRIC:
                ir.value = getString(R.string.gasolineElectric);
                fuelUnit1 = "L";
                fuelUnit2 = "kWh";
                break;
            case Vehicle.FuelType.DIESEL:
                ir.value = getString(R.string.diesel);
                fuelUnit1 = "L";
                break;
            case Vehicle.FuelType.ELECTRIC:
                ir.value = getString(R.string.electric);
                fuelUnit1 = "kWh";
                break;
            case Vehicle.FuelType.OTHER:
                ir.value = getString(R.string.other);
                fuelUnit1 = "L";
                break;
            case Vehicle.FuelType.GASOLINE_METHANE:
                ir.value = getString(R.string.gasolineMethane);
                fuelUnit1 = "L";
                fuelUnit2 = "L";
                break;
            default:
        }
        ir.unit = null;
        rows.add(ir);
        if (vehicle.getNumberplate() != null) {
            // Each later row is added only when its field is non-null, so sparse vehicles get a
            // shorter table, and the row order follows the order of these checks.
            rows.add(new InfoRow(R.mipmap.ic_barcode, getString(R.string.numberPlate), vehicle.getNumberplate(), null));
        }
        if (vehicle.getMatriculation() != null) {
            rows.add(new InfoRow(R.mipmap.ic_calendar, getString(R.string.matriculation),
                    DateUtils.formatMillis(vehicle.getMatriculation(), "dd/MM/yyyy"), null));
        }
        if (vehicle.getDisplacement() != null) {
            // These label strings take a format argument, which is filled with an empty string.
            rows.add(new InfoRow(R.mipmap.ic_piston, getString(R.string.displacement, ""), vehicle.getDisplacement().toString(), "cc"));
        }
        if (vehicle.getPower() != null) {
            rows.add(new InfoRow(R.mipmap.ic_engine, getString(R.string.power, ""), vehicle.getPower().toString(), "kW"));
        }
        if (vehicle.getWeight() != null) {
            rows.add(new InfoRow(R.mipmap.ic_weight, getString(R.string.weight, ""), vehicle.getWeight().toString(), "kg"));
        }
        if (vehicle.getPower() != null && vehicle.getWeight() != null) {
            // Power in kW is divided by weight in tonnes and rounded, after both values are cut to
            // int. For example, 100 kW and 1250 kg give 1250 / 1000f = 1.25 t, and round(100 /
            // 1.25) = 80 kW / t.
            String pw = String.valueOf(Math.round(vehicle.getPower().intValue() / (vehicle.getWeight().intValue() / 1000f)));
            rows.add(new InfoRow(R.mipmap.ic_dumbbell, getString(R.string.powerWeight, ""), pw, "kW / t"));
        }
        if (vehicle.getSeats() != null) {
            rows.add(new InfoRow(R.mipmap.ic_passenger, getString(R.string.seats), vehicle.getSeats().toString(), null));
        }
        if (vehicle.getTank1() != null) {
            // The tank takes the first fuel unit, for example "kWh" for ELECTRIC or "L" for
            // DIESEL.
            rows.add(new InfoRow(R.mipmap.ic_tank, getString(R.string.tank1, ""), vehicle.getTank1().toString(), fuelUnit1));
        }
        if (vehicle.getDeclaredEfficiency1() != null) {
            rows.add(new InfoRow(R.mipmap.ic_speedometer, getString(R.string.efficiency, ""), vehicle.getDeclaredEfficiency1().toString(), "km / " + fuelUnit1));
        }
        if (vehicle.getTank2() != null) {
            rows.add(new InfoRow(R.mipmap.ic_tank, getString(R.string.tank2, ""), vehicle.getTank2().toString(), fuelUnit2));
        }
        if (vehicle.getDeclaredEfficiency2() != null) {
            // The second efficiency gets a unit only when the fuel type set fuelUnit2, for example
            // "km / kWh" for GASOLINE_ELECTRIC. For every other type its unit is null.
            rows.add(new InfoRow(R.mipmap.ic_speedometer, getString(R.string.efficiency, ""), vehicle.getDeclaredEfficiency2().toString(), fuelUnit2 == null ? null : "km / " + fuelUnit2));
        }

        // Set notes text
        if (vehicle.getNotes() == null) {
            notesRow.setVisibility(View.GONE);
        } else {
            notesText.setText(vehicle.getNotes());
            notesRow.setVisibility(View.VISIBLE);
        }

        // Update recycler view adapter
        VehicleInfoAdapter vehicleInfoAdapter = new VehicleInfoAdapter(rows);
        listInfo.setAdapter(vehicleInfoAdapter);
    }

    /**
     * Load the vehicle image sized to the screen width
     */
    private void loadImage() {
        // The window manager is reached through the activity, so a detached fragment skips
        // loading.
        if (getActivity() == null) {
            return;
        }
        // Create vehicle image loading task
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        // The display width in pixels is passed as both size arguments, for example 1080 and 1080
        // on a 1080-pixel-wide screen. The card is handed over along with the ImageView.
        ImageLoadTask it = new ImageLoadTask(getContext(), imagePath, image, imageCard, size.x, size.x);
        executeTask(it);
    }

    /**
     * A row of the vehicle info table
     */
    public final class InfoRow {
        /**
         * The fields are public and set directly. unit is null for rows without one, and value and
         * unit are both null for the fuel row of an unknown fuel type.
         */
        public Integer iconResId;
        public String label;
        public String value;
        public String unit;

        /**
         * Used only for the fuel row, whose fields are then set one at a time.
         */
        InfoRow() {}

        InfoRow(final Integer iconResId, final String label, final String value, final String unit) {
            this.iconResId = iconResId;
            this.label = label;
            this.value = value;
            this.unit = unit;
        }
    }

    /**
     * Custom divider for vehicle details table
     */
    static final class VehicleInfoDivider extends RecyclerView.ItemDecoration {
        /**
         * A single drawable is reused for every divider, with its bounds reset before each draw.
         */
        private Drawable drawable;
        private int dividerOffset;

        VehicleInfoDivider(final Context context, final int dividerOffset) {
            this.drawable = ContextCompat.getDrawable(context, R.drawable.divider_vehicle_info);
            this.dividerOffset = dividerOffset;
        }

        // Draw the divider below every child
        @Override
        public void onDraw(final Canvas c, final RecyclerView parent, final RecyclerView.State state) {
            // Each divider runs from the left padding plus the offset to the right edge minus the
            // right padding.
            final int left = parent.getPaddingLeft() + dividerOffset;
            final int right = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();
            // Only the children currently laid out are visited. Each gets a strip as tall as the
            // drawable's intrinsic height, starting just below its bottom margin.
            for (int i = 0; i < childCount; i++) {
                final View child = parent.getChildAt(i);

                final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                final int top = child.getBottom() + params.bottomMargin;
                final int bottom = top + this.drawable.getIntrinsicHeight();

                this.drawable.setBounds(left, top, right, bottom);
                this.drawable.draw(c);
            }
        }
    }
}
