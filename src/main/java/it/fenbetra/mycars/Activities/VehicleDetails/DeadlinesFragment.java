/*
 * Runs a vehicle's deadline list: reloadData starts a DataLoadTask whose loadItems builds the sort
 * clause from the "deadlinesOrderBy" preference, and onItemsLoaded stores the result in both the
 * deadlines field and the adapter, so list positions from clicks index the same data. A tap opens
 * a details dialog; the dialog and its image path stay in fields because a storage permission
 * request (code 7) may finish later and load the image into that dialog. A long press starts
 * selection mode, where edit opens AddEditDeadline with request code 5 and delete asks through
 * ConfirmDialog with request code 4, whose answer is handled in onResult. EventBus "deadlines"
 * events and order changes trigger a new load.
 */
package it.fenbetra.mycars.Activities.VehicleDetails;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;

import it.fenbetra.mycars.Activities.AddEditDeadline;
import it.fenbetra.mycars.Annotations.RestClient;
import it.fenbetra.mycars.Annotations.StringHolder;
import it.fenbetra.mycars.Exceptions.OperationNotAllowedException;
import it.fenbetra.mycars.Layout.BaseListFragment;
import it.fenbetra.mycars.Layout.recycler.RecyclerClickHelper;
import it.fenbetra.mycars.Models.Deadline;
import it.fenbetra.mycars.Models.DeadlineInsurance;
import it.fenbetra.mycars.Models.DeadlineOther;
import it.fenbetra.mycars.Models.DeadlineVed;
import it.fenbetra.mycars.ConfirmDialog;
import it.fenbetra.mycars.R;
import it.fenbetra.mycars.callbacks.ActivityCallbacks;
import it.fenbetra.mycars.callbacks.MenuCallbacks;
import it.fenbetra.mycars.callbacks.PagingCallback;
import it.fenbetra.mycars.tasks.DataLoadListener;
import it.fenbetra.mycars.tasks.DataLoadTask;
import it.fenbetra.mycars.tasks.ImageLoadTask;
import it.fenbetra.mycars.Utils.DateUtils;
import it.fenbetra.mycars.Utils.FullScreenImage;
import it.fenbetra.mycars.LicenseManager;
import it.fenbetra.mycars.adapters.DetailAdapter;
import it.fenbetra.mycars.adapters.records.DeadlineAdapter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Lists one vehicle's deadlines. Tapping a row shows a details dialog, and multi-select allows
 * editing one deadline or deleting several. The list query is built in loadItems, and
 * its result arrives in onItemsLoaded.
 */
public final class DeadlinesFragment extends BaseListFragment implements DataLoadListener<Deadline>,
        RecyclerClickHelper.MenuActionListener, ActivityCallbacks, MenuCallbacks, ConfirmDialog.DialogCallback {

  /**
   * Read from the "vehicleId" argument; stays 0 if there are no arguments, and getLong also gives
   * 0 when the key is missing.
   */
  private long vehicleId;
  /**
   * Image of the deadline whose details were opened last; read by openFullScreenImage and by the
   * delayed permission callback.
   */
  private String imagePath = null;
  /**
   * The most recently opened details dialog, which onRequestPermissionsResult loads the image into
   * once access is granted.
   */
  private MaterialDialog detailsDialog;
  private DeadlineAdapter adapter;
  /**
   * The same list handed to the adapter, so a clicked position indexes both; null until the first
   * load completes.
   */
  private List<Deadline> deadlines;
  private CardView emptyCard;
  private RecyclerView recyclerView;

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
    View view = inflater.inflate(R.layout.deadlines, container, false);

    setHasOptionsMenu(true);

    recyclerView = view.findViewById(R.id.listDeadlines);
    recyclerView.setLayoutManager(new LinearLayoutManager(view.getContext()));
    // The helper receives this fragment as its listener, which implements onItemClick and
    // onItemLongClick below.
    recyclerView.addOnItemTouchListener(new RecyclerClickHelper(recyclerView, this));
    recyclerView.setNestedScrollingEnabled(false);

    swipeRefresh = view.findViewById(R.id.swipeRefreshLayout);
    // Pull to refresh is enabled only when RestClient.isMockMode() returns true.
    swipeRefresh.setEnabled(RestClient.isMockMode());
    swipeRefresh.setOnRefreshListener(this::refreshDeadlines);
    emptyCard = view.findViewById(R.id.cardEmptyDeadlines);

    // The load is started before the view is returned, and onItemsLoaded touches recyclerView
    // and emptyCard, so both must be assigned above this line.
    reloadData();

    return view;
  }

  /**
   * The spinner is not stopped here; onItemsLoaded turns it off on the next completed load.
   */
  private void refreshDeadlines() {
    getDbLogAdapter().sync(swipeRefresh);
  }

  @Override
  public void onStart() {
    super.onStart();
    // Registered while started, so that a "deadlines" event (a synced change) reloads the list.
    EventBus.getDefault().register(this);
  }

  @Override
  public void onStop() {
    super.onStop();
    // Pairs with the register call in onStart, so events sent while the fragment is stopped do not
    // reload it.
    EventBus.getDefault().unregister(this);
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    inflater.inflate(R.menu.tab_3, menu);
  }

  @Override
  public void onPrepareOptionsMenu(Menu menu) {
    MenuItem item = menu.findItem(R.id.action_add);
    if (item != null && getContext() != null) {
      // The toolbar add action is hidden when LicenseManager.isShowFabEnabled returns true,
      // leaving add to onAddClicked.
      item.setVisible(!LicenseManager.isShowFabEnabled(getContext()));
    }
  }

  @Override
  public void onItemClick(View view, int position) {
    // In multi-select mode, toggle the selection of the item
    if (actionMode != null) {
      adapter.toggleSelection(position);
      // After the toggle: 0 selected ends the mode (onDestroyActionMode then clears selections), 1
      // shows edit, and more hide it because edit only uses the first selected key.
      int count = adapter.selectedItems.size();
      if (count == 0) {
        actionMode.finish();
      } else if (count == 1) {
        editMenuItem.setVisible(true);
        updateSelectionTitle(actionMode, 1);
      } else if (count > 1) {
        editMenuItem.setVisible(false);
        updateSelectionTitle(actionMode, count);
      }
    } else {
      // View deadline details
      if (getContext() == null) {
        return;
      }
      // The dialog is shown first so that its custom view exists when findViewById runs below.
      detailsDialog = new MaterialDialog.Builder(getContext()).title(getString(R.string.details)).customView(R.layout.dialog_details, false)
          .negativeText(getString(R.string.close)).show();
      RecyclerView detailsList = (RecyclerView) detailsDialog.findViewById(R.id.listDetails);
      detailsList.setLayoutManager(new LinearLayoutManager(getContext()));

      // Each entry is a label and value pair, rendered in order by DetailAdapter.
      List<String[]> details = new ArrayList<>();

      // The position indexes the deadlines field, which onItemsLoaded keeps equal to the adapter's
      // data.
      Deadline deadline = deadlines.get(position);
      if (deadline == null) {
        return;
      }

      if (deadline.getImage() != null) {
        // Kept in a field so the full-screen click and the later permission result can reach it.
        this.imagePath = deadline.getImage();
        ImageView imageView = (ImageView) detailsDialog.findViewById(R.id.image);
        imageView.setVisibility(View.VISIBLE);
        imageView.setOnClickListener(this::openFullScreenImage);

        // Without read permission the image load waits for onRequestPermissionsResult (request
        // code 7), which later loads imagePath into detailsDialog.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
          if (getActivity() != null) {
            // Asked through the fragment, so that the result comes back to onRequestPermissionsResult.
            requestPermissions(
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                7);
          }
        } else {
          showDeadlineImage(detailsDialog, this.imagePath);
        }
      }

      // With no start date a single deadline row is added, otherwise a validity row holding both
      // dates joined by " - "; if formatting throws, the error is printed and no date row is
      // added.
      try {
        Long endDate = deadline.getEndDate();
        if (deadline.getStartDate() == null) {
          details.add(
              new String[]{getString(R.string.deadline),
                  DateUtils.formatMillis(endDate, "dd/MM/yyyy")}
          );
        } else {
          Long startDate = deadline.getStartDate();
          String date = DateUtils.formatMillis(startDate, "dd/MM/yyyy")
              + " - " + DateUtils.formatMillis(endDate, "dd/MM/yyyy");
          details.add(new String[]{getString(R.string.validity), date});
        }
      } catch (Exception e) {
        e.printStackTrace();
      }

      // The type row is inserted at index 0 so it comes before the date row, while child fields
      // are appended after it; an insurance deadline with company and cost gives type, validity,
      // company, cost, then notes.
      switch (deadline.getType()) {
        case Deadline.DeadlineType.INSPECTION:
          details.add(0, new String[]{getString(R.string.type), getString(R.string.inspection)});
          break;
        case Deadline.DeadlineType.VED:
          details.add(0, new String[]{getString(R.string.type), getString(R.string.VED)});
          // The child is cast to the class matching the type; a null child adds no extra rows.
          DeadlineVed ved = (DeadlineVed) deadline.getChild();
          if (ved != null && ved.getCost() != null) {
            details.add(
                new String[]{getString(R.string.cost, ""), formatValue(ved.getCost(), "€")}
            );
          }
          break;
        case Deadline.DeadlineType.INSURANCE:
          details.add(0, new String[]{getString(R.string.type), getString(R.string.RCA)});
          DeadlineInsurance insurance = (DeadlineInsurance) deadline.getChild();
          if (insurance != null) {
            if (insurance.getCompany() != null) {
              details.add(
                  new String[]{getString(R.string.company), insurance.getCompany()}
              );
            }
            if (insurance.getNumber() != null) {
              details.add(
                  new String[]{getString(R.string.RCANumber), insurance.getNumber()}
              );
            }
            if (insurance.getCost() != null) {
              details.add(
                  new String[]{getString(R.string.cost, ""), formatValue(insurance.getCost(), "€")}
              );
            }
          }
          break;
        case Deadline.DeadlineType.OTHER:
          details.add(0, new String[]{getString(R.string.type), getString(R.string.other)});
          DeadlineOther other = (DeadlineOther) deadline.getChild();
          if (other != null && other.getDescription() != null) {
            details.add(
                new String[]{getString(R.string.notes, ""), other.getDescription()}
            );
          }
          break;
      }

      // Add notes last, so that they're always found at the end
      if (deadline.getNotes() != null) {
        details.add(
            new String[]{getString(R.string.notes, ""), deadline.getNotes()}
        );
      }

      detailsList.setAdapter(new DetailAdapter(details));
    }
  }

  /**
   * Opens the image of the last deadline shown in a details dialog, passed as the "imagePath"
   * extra.
   */
  private void openFullScreenImage(View view) {
    Intent intent = new Intent(getActivity(), FullScreenImage.class);
    intent.putExtra("imagePath", imagePath);
    startActivity(intent);
  }

  @Override
  public void onItemLongClick(int position) {
    // The first selected item starts the action mode through startActionMode(this), so this
    // fragment's onActionItemClicked and onDestroyActionMode handle it.
    adapter.toggleSelection(position);
    int count = adapter.selectedItems.size();
    if (count == 0) {
      actionMode.finish();
    } else if (count == 1) {
      if (actionMode != null) {
        editMenuItem.setVisible(true);
        updateSelectionTitle(actionMode, 1);
      } else if (getActivity() != null) {
        getActivity().startActionMode(this);
      }
    } else if (count > 1) {
      editMenuItem.setVisible(false);
      updateSelectionTitle(actionMode, count);
    }
  }

  @Override
  public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
    switch (item.getItemId()) {
      case R.id.action_delete:
        // The count picks the plural form of the title and text; the answer comes back to onResult
        // with request code 4.
        int count = adapter.selectedItems.size();
        new ConfirmDialog(getContext(), this,
            getResources().getQuantityString(R.plurals.deleteDeadlineTitle, count),
            getResources().getQuantityString(R.plurals.deleteDeadlineText, count),
            4, null);
        return true;
      case R.id.action_edit:
        Intent intent = new Intent(getActivity(), AddEditDeadline.class);
        intent.putExtra("vehicleId", vehicleId);
        // Selection keys are adapter positions; getItemId turns the first one into the deadline
        // id, and edit is visible only when exactly one item is selected.
        intent.putExtra("deadlineId", adapter.getItemId(adapter.selectedItems.keyAt(0)));
        // Request code 5 is handled in onActivityResult; finishing the mode right away clears the
        // selection.
        startActivityForResult(intent, 5);
        mode.finish();
        return true;
      default:
        return false;
    }
  }

  @Override
  public void onDestroyActionMode(ActionMode mode) {
    super.onDestroyActionMode(mode);
    // Runs however the mode ends, whether by back, deselecting all, edit or delete.
    adapter.clearSelections();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.action_add: {
        openAddDeadline();
        return true;
      }
      case R.id.action_orderby: {
        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        // The stored values are 0 for type, 1 for nearest and 2 for furthest, matching the
        // branches in loadItems and the item order in the dialog.
        final int CURRENT_ORDER_BY = sharedPrefs.getInt("deadlinesOrderBy", 0);
        if (getContext() == null) {
          return true;
        }
        new MaterialDialog.Builder(getContext())
            .title(getString(R.string.orderBy))
            .items(getString(R.string.type),
                getString(R.string.deadlineNearest),
                getString(R.string.deadlineFurthest))
            .itemsCallbackSingleChoice(CURRENT_ORDER_BY, (dialog, view, which, text) -> {
              String selected = text.toString();
              int value = 0;
              // The chosen text is compared with the same strings used to build the list: the type
              // string gives 0, nearest 1, furthest 2; anything else falls back to 0.
              if (!selected.equals(getString(R.string.type))) {
                if (selected.equals(getString(R.string.deadlineNearest))) {
                  value = 1;
                } else if (selected.equals(getString(R.string.deadlineFurthest))) {
                  value = 2;
                }
              }
              if (value != CURRENT_ORDER_BY) {
                SharedPreferences.Editor editor = sharedPrefs.edit();
                editor.putInt("deadlinesOrderBy", value);
                // apply updates the in-memory preferences at once, so the loadItems started by
                // reloadData already reads the new value.
                editor.apply();
                reloadData();
              }
              return true;
            })
            .positiveText(getString(R.string.confirm))
            .negativeText(getString(R.string.buttonCancel)).show();
        return true;
      }
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  public void onReset() {
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    // Only a successful add or edit (request code 5) reloads, and it asks the activity to reload
    // every fragment when it implements PagingCallback.
    if (requestCode == 5 &&
        resultCode == Activity.RESULT_OK) {
      androidx.fragment.app.FragmentActivity activity = getActivity();
      if (activity != null && activity instanceof PagingCallback) {
        ((PagingCallback) activity).reloadFragments();
      }
    }
  }

  /**
   * Detect when the Fragment is swiped into view. Then call the listener
   * defined in the Activity to update the selection of the Bottom Navigation Bar.
   */
  @Override
  public void setMenuVisibility(boolean isVisibleToUser) {
    super.setMenuVisibility(isVisibleToUser);
    if (isVisibleToUser) {
      VehicleDetails activity = (VehicleDetails) getActivity();
      if (activity != null) {
        // Marks the deadlines item in the host's navigation when this tab becomes visible.
        activity.checkNavigationItem(R.id.dr_deadlines);
      }
    }
  }

  @Override
  public void onResult(int requestCode, int resultCode, Bundle data) {
    // Only request code 4 together with result code 10 deletes.
    if (requestCode == 4
        && resultCode == 10) {
      // The count is read once; the plural message is shown only when all of them were deleted,
      // so an OperationNotAllowedException message stays.
      int i = 0, count = adapter.selectedItems.size(), deleted = 0;
      while (i < count) {
        // Keys are positions, mapped to deadlines by the adapter; with three selected and one
        // refused, its exception message is shown, deleted ends at 2, and the summary message is
        // skipped.
        Deadline deadline = adapter.getItem(adapter.selectedItems.keyAt(i++));
        if (deadline != null) {
          try {
            if (getDeadlineAdapter().delete(deadline.getId())) deleted++;
          } catch (OperationNotAllowedException e) {
            showMessage(e.getMessage());
          }
        }
      }
      // The list is reloaded before the mode ends; finishing the mode clears the adapter's
      // selections.
      reloadData();
      actionMode.finish();
      if (deleted == count)
        showMessage(getResources().getQuantityString(R.plurals.deletedDeadline, deleted, deleted));
    }
  }

  /**
   * Callback received when a permissions request has been completed.
   */
  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions,
                                         int[] grantResults) {
    // Matches the request code used in onItemClick; a denied or cancelled request leaves the image
    // hidden.
    if (requestCode == 7) {
      // If our permission has been granted, load the image
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        showDeadlineImage(detailsDialog, this.imagePath);
      }
      // Permission Denied -> do nothing
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onMessageEvent(StringHolder event) {
    // Only the "deadlines" value triggers a reload, and nothing happens while the fragment has no
    // activity.
    if ("deadlines".equals(event.value) && getActivity() != null) {
      getActivity().runOnUiThread(this::reloadData);
    }
  }

  /* * * * * * * *
   * HELPERS
   * * * * * * * */

  @Override
  public void reloadData() {
    // The task calls loadItems for the data and hands the result to onItemsLoaded.
    executeTask(new DataLoadTask<>(this));
  }

  @Override
  public List<Deadline> loadItems() {
    // The stored choice becomes an ORDER BY style clause for getVehicleDeadlines; a value outside
    // 0 to 2 leaves sortBy null.
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getContext());
    int orderBy = prefs.getInt("deadlinesOrderBy", 0);
    String sortBy = null;
    if (orderBy == 0) {
      // Type (dates in ascending order)
      sortBy = "type, end_date ASC";
    } else if (orderBy == 1) {
      // Date (nearest first)
      sortBy = "end_date ASC, type";
    } else if (orderBy == 2) {
      // Date (furthest first)
      sortBy = "end_date DESC, type";
    }
    return getDeadlineAdapter().getVehicleDeadlines(vehicleId, null, sortBy, null);
  }

  @Override
  public void onItemsLoaded(List<Deadline> data) {
    // Stop the animation after the data has been loaded
    swipeRefresh.setRefreshing(false);

    // Stored before the adapter is updated so click positions and adapter rows refer to the same
    // list.
    deadlines = data;
    // The first load creates and attaches the adapter; later loads reuse it through setItems.
    if (adapter == null) {
      // Initialize the adapter.
      updateEmptyState(data);
      adapter = new DeadlineAdapter(getContext(), data);
      recyclerView.setAdapter(adapter);
    } else {
      adapter.setItems(data);
      updateEmptyState(data);
    }
  }

  /**
   * Show an information CardView instead of the RecyclerView when the item list is empty.
   */
  private void updateEmptyState(List<Deadline> data) {
    // A null result is treated the same as an empty one.
    if (data == null || data.size() == 0) {
      recyclerView.setVisibility(View.GONE);
      emptyCard.setVisibility(View.VISIBLE);
    } else {
      emptyCard.setVisibility(View.GONE);
      recyclerView.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public void onRefresh() {
    // The add button is shown whenever this tab is refreshed.
    setFabVisible(true);
  }

  @Override
  public void onAddClicked() {
    openAddDeadline();
  }

  private void openAddDeadline() {
    Intent intent = new Intent(getActivity(), AddEditDeadline.class);
    intent.putExtra("vehicleId", vehicleId);
    startActivityForResult(intent, 5);
  }

  /**
   * Whole values print without decimals, others with two; Locale.US keeps a dot as the separator,
   * so 50.0 gives "50 €" and 49.999 gives "50.00 €".
   */
  private static String formatValue(float value, String valueUnit) {
    int f = (int) value;
    if (f == value) {
      return String.format(
          Locale.US,
          "%d %s",
          f, valueUnit
      );
    } else {
      return String.format(
          Locale.US,
          "%.2f %s",
          value, valueUnit
      );
    }
  }

  private void showDeadlineImage(MaterialDialog dialog, String path) {

    // The same pixel size bounds width and height of the image loaded into the dialog's image
    // view.
    int size = getResources().getDimensionPixelSize(R.dimen.chargeImageMaxSize);
    executeTask(new ImageLoadTask(
        getContext(),
        path,
        (ImageView) dialog.findViewById(R.id.image),
        null,
        size, size
    ));
  }

}
