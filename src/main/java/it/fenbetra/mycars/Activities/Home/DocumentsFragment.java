/*
 * Shows the stored documents in a list, lets the user open a document's details in a dialog, and
 * lets them select, edit, delete, add and re-sort documents. onCreateView wires the list and calls
 * loadDocuments, which starts a DataLoadTask with this fragment as its DataLoadListener: loadItems
 * builds the sorted query and onItemsLoaded fills or refreshes the adapter. Request code 2 is
 * shared by the add and edit activities (answered in onActivityResult) and by the delete
 * confirmation (answered in onResult). Request code 6 is the storage permission for a document
 * image. Between onStart and onStop, EventBus events carrying "documents" trigger a reload.
 */
package it.fenbetra.mycars.Activities.Home;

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
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.cardview.widget.CardView;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.crashlytics.android.Crashlytics;

import it.fenbetra.mycars.Activities.AddEditDocument;
import it.fenbetra.mycars.ConfirmDialog;
import it.fenbetra.mycars.Exceptions.OperationNotAllowedException;
import it.fenbetra.mycars.LicenseManager;
import it.fenbetra.mycars.Layout.BaseListFragment;
import it.fenbetra.mycars.Layout.recycler.RecyclerClickHelper;
import it.fenbetra.mycars.Models.Document;
import it.fenbetra.mycars.Models.DocumentDrivingLicense;
import it.fenbetra.mycars.Models.DocumentIcc;
import it.fenbetra.mycars.Models.DocumentOther;
import it.fenbetra.mycars.R;
import it.fenbetra.mycars.Utils.DateUtils;
import it.fenbetra.mycars.Utils.FullScreenImage;
import it.fenbetra.mycars.adapters.DetailAdapter;
import it.fenbetra.mycars.adapters.records.DocumentAdapter;
import it.fenbetra.mycars.callbacks.ActivityCallbacks;
import it.fenbetra.mycars.callbacks.MenuCallbacks;
import it.fenbetra.mycars.Annotations.RestClient;
import it.fenbetra.mycars.Annotations.StringHolder;
import it.fenbetra.mycars.tasks.DataLoadListener;
import it.fenbetra.mycars.tasks.DataLoadTask;
import it.fenbetra.mycars.tasks.ImageLoadTask;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public final class DocumentsFragment extends BaseListFragment implements RecyclerClickHelper.MenuActionListener,
        ActivityCallbacks, MenuCallbacks, ConfirmDialog.DialogCallback, DataLoadListener<Document> {

    /**
     * Stays null until the first onItemsLoaded creates it; later loads only swap its items, so the
     * selection calls below depend on a first load having finished.
     */
    private DocumentAdapter adapter;
    private RecyclerView recyclerView;
    private CardView emptyCard;
    private String imagePath;
    /**
     * Dialog last opened by onItemClick; onRequestPermissionsResult loads the image into this
     * dialog once storage access is granted.
     */
    private MaterialDialog detailsDialog;


    /**
     * coordinatorLayout and swipeRefresh are assigned here but not declared in this class, so they
     * are fields of BaseListFragment. loadDocuments runs last so that recyclerView and emptyCard
     * exist before onItemsLoaded touches them.
     */
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.documents, container, false);

        // Without this the options menu callbacks below (onPrepareOptionsMenu,
        // onOptionsItemSelected) would not be called for this fragment.
        setHasOptionsMenu(true);

        coordinatorLayout = view.findViewById(R.id.coordinator);
        recyclerView = view.findViewById(R.id.listDocuments);
        recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
        recyclerView.setHasFixedSize(true);
        recyclerView.addOnItemTouchListener(new RecyclerClickHelper(recyclerView, this));
        swipeRefresh = view.findViewById(R.id.swipeRefreshLayout);
        // Pull-to-refresh is enabled only when RestClient reports mock mode; otherwise the gesture
        // never reaches syncDocuments.
        swipeRefresh.setEnabled(RestClient.isMockMode());
        swipeRefresh.setOnRefreshListener(this::syncDocuments);

        emptyCard = view.findViewById(R.id.cardEmptyDocuments);

        loadDocuments();

        return view;
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Paired with the unregister in onStop, so onMessageEvent only runs while the fragment is
        // started.
        EventBus.getDefault().register(this);
    }

    @Override
    public final void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    private void syncDocuments() {
        getDbLogAdapter().sync(swipeRefresh);
    }

    /**
     * Called when this fragment's page becomes the visible one; the cast assumes the host activity
     * is Home, and the drawer entry for documents is then marked as checked.
     */
    @Override
    public final void setMenuVisibility(boolean visible) {
        super.setMenuVisibility(visible);

        if (visible) {
            Home home = (Home) getActivity();

            if (home != null) {
                home.checkNavigationItem(R.id.dr_documents);
            }
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful add or edit reloads the list; a cancelled one leaves it untouched.
        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            loadDocuments();
        }
    }

    /**
     * The selection is toggled first and the branch follows the new count. With zero selected the
     * action mode ends; with one, either the existing mode shows the edit item again or a new mode
     * is started with this fragment as its callback; with several, edit is hidden because editing
     * works on a single document.
     */
    @Override
    public final void onItemLongClick(int position) {
        adapter.toggleSelection(position);
        int selectedCount = adapter.selectedItems.size();

        if (selectedCount == 0) {
            actionMode.finish();
        } else if (selectedCount == 1) {
            if (actionMode != null) {
                editMenuItem.setVisible(true);
                updateSelectionTitle(actionMode, 1);
            } else if (getActivity() != null) {
                getActivity().startActionMode(this);
            }
        } else if (selectedCount > 1) {
            editMenuItem.setVisible(false);
            updateSelectionTitle(actionMode, selectedCount);
        } else if (getActivity() != null) {
            getActivity().startActionMode(this);
        }

    }

    /**
     * The add entry appears in the menu only when the floating add button is turned off, so adding
     * is offered in one place at a time.
     */
    @Override
    public final void onPrepareOptionsMenu(Menu menu) {
        MenuItem fabItem = menu.findItem(R.id.action_add);

        if (fabItem != null && getContext() != null) {
            fabItem.setVisible(!LicenseManager.isShowFabEnabled(getContext()));
        }
    }


    @Override
    public final void onItemClick(View view, int position) {
        // While an action mode is open a plain click toggles selection exactly as a long click
        // does, instead of opening the details.
        if (actionMode != null) {
            adapter.toggleSelection(position);
            int selectedCount = adapter.selectedItems.size();

            if (selectedCount == 0) {
                actionMode.finish();
            } else if (selectedCount == 1) {
                editMenuItem.setVisible(true);
                updateSelectionTitle(actionMode, 1);
            } else if (selectedCount > 1) {
                editMenuItem.setVisible(false);
                updateSelectionTitle(actionMode, selectedCount);
            }
            return;
        }

        if (getContext() != null) {
            // The dialog is shown before its list is filled; its custom view is looked up
            // afterwards to reach the details list and the image view.
            detailsDialog = new MaterialDialog.Builder(getContext())
                    .title(getString(R.string.details))
                    .customView(R.layout.dialog_details, false)
                    .negativeText(getString(R.string.close))
                    .show();

            RecyclerView listDetails = (RecyclerView) detailsDialog.findViewById(R.id.listDetails);
            listDetails.setLayoutManager(new LinearLayoutManager(getContext()));

            List<String[]> details = new ArrayList<>();
            Document document = adapter.getItems().get(position);

            if (document == null) {
                return;
            }

            // Kept in a field because onImageClick and onRequestPermissionsResult read it after this
            // method returns. Opening another document's details replaces it.
            imagePath = document.getImage();

            if (imagePath != null) {
                ImageView image = (ImageView) detailsDialog.findViewById(R.id.image);
                image.setVisibility(View.VISIBLE);
                image.setOnClickListener(this::onImageClick);

                // Request code 6 must match the check in onRequestPermissionsResult. After a grant, the
                // image is loaded there into the dialog kept in detailsDialog.
                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)
                        != PackageManager.PERMISSION_GRANTED) {
                    if (getActivity() != null) {
                        requestPermissions(
                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                6);
                    }
                } else {
                    loadImage(detailsDialog, imagePath);
                }
            }

            // The type row goes to index 0 so it heads the list; a type matching none of the three
            // constants gets neither a type row nor any child rows.
            int type = document.getType();

            if (type == Document.DocumentType.DRIVING_LICENSE) {
                details.add(0, new String[]{getString(R.string.type), getString(R.string.drivingLicense)});
            } else if (type == Document.DocumentType.ICC) {
                details.add(0, new String[]{getString(R.string.type), getString(R.string.ICC)});
            } else if (type == Document.DocumentType.OTHER) {
                details.add(0, new String[]{getString(R.string.type), getString(R.string.other)});
            }

            // Only an end date gives a deadline row, only a start date gives a valid-since row,
            // both give one validity row joined by " - ", and no dates give no row. A formatting
            // failure is logged to Crashlytics and the remaining rows still appear.
            try {
                if (document.getStartDate() == null) {
                    if (document.getEndDate() != null)
                        details.add(new String[]{getString(R.string.deadline), DateUtils.formatMillis(document.getEndDate(), "dd/MM/yyyy")});
                } else if (document.getEndDate() == null) {
                    details.add(new String[]{getString(R.string.validSince), DateUtils.formatMillis(document.getStartDate(), "dd/MM/yyyy")});
                } else {
                    details.add(new String[]{getString(R.string.validity), DateUtils.formatMillis(document.getStartDate(), "dd/MM/yyyy") + " - " +
                            DateUtils.formatMillis(document.getEndDate(), "dd/MM/yyyy")});
                }
            } catch (Exception e) {
                Crashlytics.logException(e);
            }

            // The child is cast to the class matching the type; each child field becomes a row
            // only when it is not null.
            if (type == Document.DocumentType.DRIVING_LICENSE) {
                DocumentDrivingLicense child = (DocumentDrivingLicense) document.getChild();

                if (child != null) {
                    if (child.getOwner() != null) {
                        details.add(new String[]{getString(R.string.owner), child.getOwner()});
                    }
                    if (child.getNumber() != null) {
                        details.add(new String[]{getString(R.string.number), child.getNumber()});
                    }
                    if (child.getCategory() != null) {
                        details.add(new String[]{getString(R.string.category), child.getCategory()});
                    }
                }
            } else if (type == Document.DocumentType.ICC) {
                DocumentIcc child = (DocumentIcc) document.getChild();

                if (child != null) {
                    if (child.getOwner() != null) {
                        details.add(new String[]{getString(R.string.owner), child.getOwner()});
                    }
                    if (child.getNumber() != null) {
                        details.add(new String[]{getString(R.string.number), child.getNumber()});
                    }
                    if (child.getCategory() != null) {
                        details.add(new String[]{getString(R.string.category), child.getCategory()});
                    }
                }
            } else if (type == Document.DocumentType.OTHER) {
                DocumentOther child = (DocumentOther) document.getChild();

                if (child != null) {
                    // For this type the description row is added whenever the child exists, even
                    // if its description is null.
                    details.add(new String[]{getString(R.string.description), child.getDescription()});
                }
            }

            if (document.getNotes() != null) {
                // The empty extra argument fills the format argument of the notes label with
                // nothing.
                details.add(new String[]{getString(R.string.notes, ""), document.getNotes()});
            }

            listDetails.setAdapter(new DetailAdapter(details));
        }
    }

    /**
     * Uses the imagePath field, so it opens the image of the details dialog opened most recently.
     */
    private void onImageClick(View view) {
        Intent intent = new Intent(getActivity(), FullScreenImage.class);
        intent.putExtra("imagePath", imagePath);
        startActivity(intent);
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_add:
                openAddDocument();
                return true;

            case R.id.action_orderby:
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());
                // The stored order (0 by deadline, 1 by type) preselects the matching choice in
                // the dialog.
                int orderBy = pref.getInt("documentsOrderBy", 0);

                if (getContext() == null) {
                    return true;
                }

                new MaterialDialog.Builder(getContext())
                        .title(getString(R.string.orderBy))
                        .items(getString(R.string.deadline), getString(R.string.type))
                        .itemsCallbackSingleChoice(orderBy, (dialog, view, which, sequence) ->
                                onOrderByChanged(orderBy, pref, dialog, view, which, sequence))
                        .positiveText(getString(R.string.confirm))
                        .negativeText(getString(R.string.buttonCancel))
                        .show();
                return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * The chosen label is compared with the same strings used as dialog items to get the position.
     * Example: stored 0, user picks type, so position becomes 1, it is saved and the list reloads;
     * picking deadline again changes nothing. Returning true accepts the choice.
     */
    private boolean onOrderByChanged(int orderBy, SharedPreferences pref, MaterialDialog dialog, View view, int which, CharSequence sequence) {
        String value = sequence.toString();
        int position = 0;

        if (value.equals(getString(R.string.deadline))) {
            position = 0;
        } else if (value.equals(getString(R.string.type))) {
            position = 1;
        }
        if (position != orderBy) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt("documentsOrderBy", position);
            editor.apply();

            loadDocuments();
        }
        return true;
    }

    @Override
    public final boolean onActionItemClicked(ActionMode actionMode, MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_delete:
                // The count picks the singular or plural title and text; request code 2 routes the
                // confirmation answer to onResult.
                int selectedCount = adapter.selectedItems.size();

                new ConfirmDialog(getContext(), this,
                        getResources().getQuantityString(R.plurals.deleteDocumentTitle, selectedCount),
                        getResources().getQuantityString(R.plurals.deleteDocumentText, selectedCount),
                        2, null);
                return true;

            case R.id.action_edit:
                // Edit is visible only with exactly one selected item, so key 0 is that item;
                // passing documentId separates editing from openAddDocument, which sends no id.
                Intent intent = new Intent(getContext(), AddEditDocument.class);
                intent.putExtra("documentId", adapter.getItemId(adapter.selectedItems.keyAt(0)));
                startActivityForResult(intent, 2);
                // Ending the mode triggers onDestroyActionMode, which clears the selection.
                actionMode.finish();
                return true;

            default:
                return false;
        }
    }

    @Override
    public final void onDestroyActionMode(android.view.ActionMode actionMode) {
        super.onDestroyActionMode(actionMode);
        // Clears the highlighted rows once the action mode ends, however it ends.
        adapter.clearSelections();
    }

    @Override
    public final void onResult(int requestCode, int resultCode, Bundle bundle) {
        if (requestCode == 2 && resultCode == 10) {
            // Item ids are read from the selection before actionMode.finish, because finishing
            // clears the selections through onDestroyActionMode.
            int selectedCount = adapter.selectedItems.size(), deleted = 0;

            // Each selected item is deleted on its own, so an OperationNotAllowedException for one
            // item is shown in a snackbar and the remaining items are still deleted.
            for (int i = 0; i < selectedCount; i++) {
                long itemId = adapter.getItemId(adapter.selectedItems.keyAt(i));
                try {
                    // A delete that returns false is not counted and shows no message. Example:
                    // three selected and one refused, so deleted is 2 and only the refusal message
                    // appears.
                    if (getDocumentAdapter().delete(itemId)) deleted++;
                } catch (OperationNotAllowedException e) {
                    showMessage(e.getMessage());
                }
            }

            loadDocuments();
            actionMode.finish();
            // The deleted message replaces an error message only when every document was deleted.
            if (deleted == selectedCount)
                showMessage(getResources().getQuantityString(R.plurals.deletedDocument, deleted, deleted));
        }
    }

    @Override
    public final void onRequestPermissionsResult(int request, String[] permissions, int[] grantResults) {
        // Only request 6 with a granted first result loads the image; on denial nothing is loaded
        // into the dialog.
        if (request == 6
                && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            loadImage(detailsDialog, imagePath);
        }
    }

    public final void loadDocuments() {
        // Loading runs in DataLoadTask; the list is rebuilt in onItemsLoaded.
        new DataLoadTask<>(this).execute();
    }

    @Override
    public final List<Document> loadItems() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getContext());

        // 0 = by deadline, 1 = by type; anything else is reset to 0
        int orderBy = pref.getInt("documentsOrderBy", 0);

        // Stored values above 1 are reset to 0 and saved; a negative stored value is not reset and
        // leaves sortBy empty, so getAll receives an empty string.
        if (orderBy > 1) {
            SharedPreferences.Editor editor = pref.edit();
            editor.putInt("documentsOrderBy", 0);
            editor.apply();
            orderBy = 0;
        }

        String sortBy = "";

        if (orderBy == 0) {
            // The CASE gives 1 to documents with an end date and 2 to those without, so documents
            // with no deadline sort last. Example: ends early, ends late, no end date come out in
            // that order, with type breaking ties.
            sortBy += "CASE WHEN end_date IS NULL THEN 2 ELSE 1 END, end_date, type";
        } else if (orderBy == 1) {
            // Groups by type first, then applies the same deadline ordering inside each type.
            sortBy += "type, CASE WHEN end_date IS NULL THEN 2 ELSE 1 END, end_date";
        }

        return getDocumentAdapter().getAll(sortBy);
    }

    @Override
    public final void onItemsLoaded(List<Document> returned) {
        // Stops the refresh indicator whether the load came from a pull or from any other reload.
        swipeRefresh.setRefreshing(false);

        // The first load creates and attaches the adapter; later loads replace its items on the
        // same adapter.
        if (adapter == null) {
            updateEmptyState(returned);

            adapter = new DocumentAdapter(getContext(), returned);
            recyclerView.setAdapter(adapter);
        } else {
            adapter.setItems(returned);
            updateEmptyState(returned);
        }
    }

    private void updateEmptyState(List<Document> documents) {
        // A null or empty result hides the list and shows the empty-state card instead.
        if (documents == null || documents.size() == 0) {
            recyclerView.setVisibility(View.GONE);
            emptyCard.setVisibility(View.VISIBLE);
        } else {
            emptyCard.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onRefresh() {
        // Only shows the floating add button again; no data is reloaded here.
        setFabVisible(true);
    }

    @Override
    public final void reloadData() {
        // Reloads through the same path as every other refresh.
        loadDocuments();
    }

    @Override
    public final void onAddClicked() {
        openAddDocument();
    }

    /**
     * Events whose value is not "documents" are ignored, as are events arriving while no activity
     * is attached.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public final void onMessageEvent(StringHolder holder) {
        if ("documents".equals(holder.value) && getActivity() != null) {
            // The MAIN thread mode already delivers on the main thread, so this call runs the
            // reload right away.
            getActivity().runOnUiThread(this::loadDocuments);
        }
    }

    private void openAddDocument() {
        Intent intent = new Intent(getActivity(), AddEditDocument.class);
        // Shares request code 2 with editing so a successful add reloads the list in
        // onActivityResult.
        startActivityForResult(intent, 2);
    }

    private void loadImage(MaterialDialog dialog, String path) {
        // The image is requested at a square bound of chargeImageMaxSize pixels on each side and
        // loaded asynchronously into the dialog's image view.
        int size = getResources().getDimensionPixelSize(R.dimen.chargeImageMaxSize);
        ImageLoadTask task = new ImageLoadTask(getContext(), path, (ImageView) dialog.findViewById(R.id.image), null, size, size);
        task.execute();
    }
}
