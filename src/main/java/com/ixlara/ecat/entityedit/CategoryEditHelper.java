/*
 * Edits a Folder used as a category: populateViews fills the EditViews holder from the stored
 * folder named by categoryId, or with defaults for a new folder when categoryId is 0, and
 * applyToEntity copies the widgets back into a Folder. The parent folder is kept in category,
 * which populateViews may fill, handleResult replaces when the selector returns, and applyToEntity
 * assigns as parent. views and any photo pickers must be set before populateViews, and
 * populateViews must run before applyToEntity, which reads views.entity. Image results go to
 * whichever of the two PhotoPicker helpers is active, and those helpers also serve as the left and
 * right actions.
 */
package com.ixlara.ecat.entityedit;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.andreabaccega.widget.FormEditText;
import com.ixlara.ecat.core.data.domainentities.BaseEntity;
import com.ixlara.ecat.core.data.domainentities.Folder;
import com.ixlara.ecat.core.data.domainentities.UserRoles;
import com.ixlara.ecat.core.data.domainentities.dtos.CategoryParamsDTO;
import com.ixlara.ecat.core.data.domainentities.interfaces.IEntityWithImage;
import com.ixlara.ecat.core.data.domainentities.interfaces.IEntityWithKey;

import unnamed.AppBootstrap;
import unnamed.AppInitializer;
import unnamed.R;
import unnamed.AppVersionChecks;
import unnamed.EntityEditor;
import unnamed.EntityRepository;
import unnamed.FolderUtils;
import unnamed.CsvUtil;
import unnamed.MenuManager;
import unnamed.Navigator;
import unnamed.PhotoPicker;
import unnamed.StringFlags;
import unnamed.ViewHolders;

/**
 * Encapsulates the entity edition behavior for a folder.
 */
public class CategoryEditHelper implements EntityEditor {
    @SuppressWarnings("unused")
    private static final String TAG = CategoryEditHelper.class.getSimpleName();

    // Parameters ---------------------------------------------------------------------------------

    /**
     * The category id for the edit/create folder request.
     */
    public int categoryId;
    /**
     * The folder to which the edited folder corresponds/will correspond.
     */
    public Folder category;

    // Views --------------------------------------------------------------------------------------

    public PhotoPicker primaryHelper;
    /**
     * Both photo helpers are optional: every use checks for null, and onDetach sets them to null
     * after release, after which the action getters return null and the enabled checks return
     * false.
     */
    public PhotoPicker secondaryHelper;
    /**
     * Holds the edit widgets and, in entity, the folder that populateViews prepared;
     * IncludeTaggedListener reaches tagsInput through this field.
     */
    public EditViews views;

    // Methods ------------------------------------------------------------------------------------

    @Override
    public final int getLayoutId() {
        return R.layout.category_edit;
    }

    @Override
    public final String getTitle(FragmentActivity activity) {
        return activity.getString(R.string.category);
    }

    /**
     * Reads categoryId and category, and leaves views.entity, the picker tag and the spinner
     * selection set for applyToEntity and the category selector.
     */
    @Override
    public final void populateViews(FragmentActivity activity) {
        Folder folder;
        // A nonzero id means an existing folder is edited; it is loaded from the repository rather
        // than taken from category.
        if (this.categoryId != 0) {
            folder = EntityRepository.getById(Folder.class, this.categoryId);
            // Fills the parent only when none was assigned yet, so a parent already set on this
            // field, for example by the selector result, is not overwritten by the stored one.
            if (this.category == null) {
                this.category = folder.getFolder();
            }

            // Populate the view.
            this.views.nameView.setText(folder.name);
            this.views.descriptionView.setText(folder.description);
            this.views.includeTaggedCheck.setChecked(folder.includeTaggedItems);
            // Shown with ", " between tags, while applyToEntity stores them joined with ","; both
            // go through joinSortedUnique, with a different flag each time.
            this.views.tagsInput.setText(CsvUtil.joinSortedUnique(folder.filteringTags, ", ", false));
            // Checked only when the stored status code maps to UNAVAILABLE.
            this.views.unavailableCheck.setChecked(Folder.FolderStatus.fromCodeValue(folder.status) == Folder.FolderStatus.UNAVAILABLE);
            // Ordering and visibility are kept as role flags inside strings; this box reflects
            // only the GUEST flag of allowOrdering.
            this.views.orderingCheck.setChecked(StringFlags.isFlagSet(folder.allowOrdering, UserRoles.Role.GUEST.mCodeValue));
            // Visible requires both the GUEST and ANONYMOUS flags; a folder with only one of them
            // shows unchecked, and saving then sets both flags to the checkbox value.
            final boolean isVisible = StringFlags.isFlagSet(folder.visible, UserRoles.Role.GUEST.mCodeValue)
              && StringFlags.isFlagSet(folder.visible, UserRoles.Role.ANONYMOUS.mCodeValue);
            this.views.visibleCheck.setChecked(isVisible);

        } else {
            // Adding a new entity.
            folder = new Folder();

            // New folders start available, orderable by guests and visible, so saving without
            // changes writes AVAILABLE and sets the GUEST and ANONYMOUS flags.
            this.views.unavailableCheck.setChecked(false);
            this.views.orderingCheck.setChecked(true);
            this.views.visibleCheck.setChecked(true);
            // The name counts only category items under the parent, while the default
            // customOrdering below counts all items: with 3 subcategories among 5 items, the name
            // is the category string plus " 4" and customOrdering becomes 5.
            final int count = MenuManager.getMenuItemList(this.category, MenuManager.ItemListFilter.CATEGORIES, false).size();
            this.views.nameView.setText(AppInitializer.getApplication().getString(R.string.category) + " " + (count + 1));

            // Default the ordering to putting the new category at the end.
            folder.customOrdering = MenuManager.getMenuItemList(this.category, MenuManager.ItemListFilter.ALL, false).size();
        }

        // The availability option is hidden.
        this.views.unavailableCheck.setVisibility(View.GONE);

        // Show the ordering option only when ordering is enabled.
        this.views.orderingCheck.setVisibility(AppVersionChecks.isOrderingEnabled() ? View.VISIBLE : View.GONE);

        // For a new folder this is the fresh Folder created above, not the entity later passed to
        // applyToEntity; applyToEntity copies its customOrdering from here.
        views.entity = folder;

        if(this.primaryHelper != null) {
            // The cast requires the folder to implement IEntityWithImage; both helpers receive the
            // same entity and image.
            this.primaryHelper.setEntity(this.views.entity, ((IEntityWithImage) this.views.entity).getImage());
        }
        if(this.secondaryHelper != null) {
            this.secondaryHelper.setEntity(this.views.entity, ((IEntityWithImage) this.views.entity).getImage());
        }

        // CategorySelectClickListener reads this tag as the folder to hand to the browser as the
        // current selection.
        this.views.categoryPicker.setTag(folder);
        // Shows the path of the parent folder, not of the edited folder.
        this.views.categoryNameView.setText(FolderUtils.getFolderPath(this.category));

        // Set ordering.
        final int spinnerPos = (int) folder.getParams().getLongParam(CategoryParamsDTO.ParamType.ORDERING);
        // OrderingItem.getId returns an ordering code, the same value applyToEntity stores under
        // ORDERING, so the stored long is narrowed to int to match the spinner's keys.
        Navigator.selectKeyOrPosition(this.views.orderingSpinner, spinnerPos, 0);
    }

    /**
     * Uses &= rather than && so that testValidity runs on all three fields even after one of them
     * fails.
     */
    @Override
    public final boolean validate() {
        // Validate text input.
        boolean valid = true;
        valid &= ((FormEditText) this.views.nameView).testValidity();
        valid &= ((FormEditText) this.views.descriptionView).testValidity();
        valid &= ((FormEditText) this.views.tagsInput).testValidity();

        // True only when all three fields pass.
        return valid;
    }

    /**
     * Expects a Folder, since the cast throws otherwise, and views already filled by
     * populateViews; throws when a non-root folder has no known parent.
     */
    @Override
    public final void applyToEntity(BaseEntity entity) throws Exception {
        // Retrieve view data.
        final Folder folder = (Folder) entity;
        // Fields are written in place as they are read, so if the parent check below throws, the
        // entity keeps the values already assigned.
        folder.name = this.views.nameView.getText().toString();
        folder.description = this.views.descriptionView.getText().toString();
        folder.includeTaggedItems = this.views.includeTaggedCheck.isChecked();
        // Tags are normalized on save with "," and no space, unlike the ", " used for display in
        // populateViews.
        folder.filteringTags = CsvUtil.joinSortedUnique(this.views.tagsInput.getText().toString(), ",", true);
        folder.setStatus(this.views.unavailableCheck.isChecked() ? Folder.FolderStatus.UNAVAILABLE : Folder.FolderStatus.AVAILABLE);
        // Starts from the folder's current flag string and passes only the GUEST role, set from
        // the ordering box.
        folder.allowOrdering = StringFlags.withFlagSet(folder.allowOrdering, UserRoles.Role.GUEST.mCodeValue, this.views.orderingCheck.isChecked());
        final boolean visible = this.views.visibleCheck.isChecked();
        // The single visible box drives both the GUEST and ANONYMOUS flags, applied one after the
        // other to the same string.
        folder.visible = StringFlags.withFlagSet(folder.visible, UserRoles.Role.GUEST.mCodeValue, visible);
        folder.visible = StringFlags.withFlagSet(folder.visible, UserRoles.Role.ANONYMOUS.mCodeValue,  visible);
        // Taken from views.entity rather than from the incoming folder, so the end position chosen
        // in populateViews for a new folder is what gets saved.
        folder.customOrdering = ((Folder) this.views.entity).customOrdering;


        // A root folder may go without a parent; any other folder needs category, either from the
        // stored folder or from the selector.
        if (this.category != null || FolderUtils.isRoot((Folder) entity)) {
            folder.setParent(this.category);
        } else {
            throw new Exception("The related category was null. If the problem persists please contact the administrator.");
        }

        // Read ordering.
        final OrderingItem item = (OrderingItem) this.views.orderingSpinner.getSelectedItem();
        // The selected OrderingItem's code is looked up with fromCodeValue and its code value
        // stored under ORDERING, then the params object is set back on the folder.
        final CategoryParamsDTO params = folder.getParams();
        params.putParam(CategoryParamsDTO.ParamType.ORDERING, CategoryParamsDTO.Ordering.fromCodeValue(item.ordering.mCodeValue).mCodeValue);
        folder.setParams(params);
    }

    /**
     * Acts only on RESULT_CANCELED and RESULT_OK; request codes 257 to 259 go to a photo helper,
     * and 514 comes from CategorySelectClickListener.
     */
    @Override
    public final void handleResult(FragmentActivity activity, int requestCode, int resultCode, Intent data) {
        // Deactivate the photo helpers when the request was cancelled.
        if (resultCode == Activity.RESULT_CANCELED) {
            // On cancel both helpers are marked inactive, so later results skip them while they
            // stay inactive.
            if (this.primaryHelper != null) {
                this.primaryHelper.isActive = false;
            }
            if (this.secondaryHelper != null) {
                this.secondaryHelper.isActive = false;
            }
            return;
        } else if(resultCode != Activity.RESULT_OK) {
            // Any other result code changes nothing, not even isActive.
            return;
        }

        // extras stays null when no Intent came back; only the 514 branch reads it.
        final Bundle extras = data == null ? null : data.getExtras();
        switch (requestCode) {
            // Each of 257, 258 and 259 checks the primary helper first, so the secondary gets the
            // result only when the primary is null or inactive; 257 loads from file, 258 receives
            // the picked-image Intent and 259 the crop result.
            case 257: {
                if (this.primaryHelper != null && this.primaryHelper.isActive) {
                    this.primaryHelper.loadPhotoFromFile();
                } else if (this.secondaryHelper != null && this.secondaryHelper.isActive) {
                    this.secondaryHelper.loadPhotoFromFile();
                }
                break;
            }
            case 258: {
                if (this.primaryHelper != null && this.primaryHelper.isActive) {
                    this.primaryHelper.onPickedImage(data);
                } else if (this.secondaryHelper != null && this.secondaryHelper.isActive) {
                    this.secondaryHelper.onPickedImage(data);
                }
                break;
            }
            case 259: {
                if (this.primaryHelper != null && this.primaryHelper.isActive) {
                    this.primaryHelper.handleCropResult(data);
                } else if (this.secondaryHelper != null && this.secondaryHelper.isActive) {
                    this.secondaryHelper.handleCropResult(data);
                }
                break;
            }
            // Result of the selector opened by CategorySelectClickListener; the chosen folder
            // comes back as a parcelable keyed by the Folder class name.
            case 514: {
                if(extras != null) {
                    BaseEntity e = (Folder) extras.getParcelable(Folder.class.getName());
                    // Ids of 0 or below are ignored, leaving the previous parent in place;
                    // otherwise the folder is reloaded through refreshEntity before it becomes the
                    // parent, and the path label is updated.
                    if (e != null && e.id > 0) {
                        this.category = (Folder) EntityRepository.refreshEntity(e);
                        this.views.categoryNameView.setText(FolderUtils.getFolderPath(this.category));
                    }
                }
            }
        }
    }

    /**
     * Writes the entity class, id and current parent under fixed keys, then lets each existing
     * helper add its own state to the same bundle.
     */
    @Override
    public final void saveState(Bundle bundle) {
        bundle.putSerializable("ENTITY_CLASS", Folder.class);
        bundle.putInt("ID_PARAMETER", this.categoryId);
        bundle.putParcelable("CURRENT_CATEGORY", this.category);

        // Delegate to the helpers.
        if (this.primaryHelper != null) {
            this.primaryHelper.saveState(bundle);
        }
        if (this.secondaryHelper != null) {
            this.secondaryHelper.saveState(bundle);
        }
    }

    /**
     * Asks each existing helper to refresh its image; entity fields are not touched.
     */
    @Override
    public final void reset() {
        if (this.primaryHelper != null) {
            this.primaryHelper.refreshImage();
        }
        if (this.secondaryHelper != null) {
            this.secondaryHelper.refreshImage();
        }
    }

    /**
     * Helpers are released with the activity's finishing state and then dropped, so after detach
     * no action is offered and no result reaches them.
     */
    @Override
    public final void onDetach(FragmentActivity activity) {
        // Release the photo helpers, telling them whether the activity is finishing.
        if (this.primaryHelper != null) {
            this.primaryHelper.release(activity.isFinishing());
            this.primaryHelper = null;
        }
        if (this.secondaryHelper != null) {
            this.secondaryHelper.release(activity.isFinishing());
            this.secondaryHelper = null;
        }
    }

    @Override
    public final PhotoPicker getLeftAction() {
        return this.primaryHelper;
    }

    /**
     * Enabled only while the primary helper exists and its imagesChanged flag is set;
     * isRightEnabled applies the same rule to the secondary helper.
     */
    @Override
    public final boolean isLeftEnabled() {
        return this.primaryHelper != null && this.primaryHelper.imagesChanged;
    }

    @Override
    public final PhotoPicker getRightAction() {
        return this.secondaryHelper;
    }

    @Override
    public final boolean isRightEnabled() {
        return this.secondaryHelper != null && this.secondaryHelper.imagesChanged;
    }

    // +++ Ordering Items +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

    public static final class OrderingItem implements IEntityWithKey {
        /**
         * Wraps one ordering value for the spinner; getId exposes its code as the key, and setId
         * is rejected, so keys cannot be changed.
         */
        CategoryParamsDTO.Ordering ordering;

        public OrderingItem(CategoryParamsDTO.Ordering ordering) {
            this.ordering = ordering;
        }
        @Override
        public final String toString() {
            final CategoryParamsDTO.Ordering order = (this.ordering);
            // Returns the fixed "Unrecognized" label when the title resource id is -2, and
            // otherwise loads the string through the application context.
            return order.getTitleResId() == -2 ? "Unrecognized" : AppInitializer.getApplication().getString(order.getTitleResId());
        }

        @Override
        public final int getId() { return this.ordering.mCodeValue; }

        @Override
        public final void setId(final int id) {
            throw new UnsupportedOperationException("Not implemented");
        }
    }

    // +++ View Helpers +++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++++

    public static final class EditViews  extends ViewHolders.SortableRowHolder {
        // View references.
        // Quick editing views.
        public CheckBox unavailableCheck;
        /**
         * The nameView, descriptionView and entity used above come from SortableRowHolder; the
         * fields here are the extra category widgets.
         */
        public CheckBox orderingCheck;
        public CheckBox visibleCheck;
        public Spinner orderingSpinner;

        public CheckBox includeTaggedCheck;

        public LinearLayout tagsContainer;
        /**
         * IncludeTaggedListener enables or disables this input as the include-tagged box changes,
         * but applyToEntity reads it either way.
         */
        public TextView tagsInput;

        /**
         * Carries the edited folder as its tag for CategorySelectClickListener.
         */
        public View categoryPicker;
        public TextView categoryNameView;

        public View dividerFirst;
        public View dividerSecond;

        public LinearLayout categorySelectorLayout;
        public View smallImageLayout;
        public View largeImageLayout;
    }
}
