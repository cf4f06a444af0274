/*
 * Edits a catalog product. populateViews loads the product by id, or builds a new one with a
 * default name and ordering, into the ItemViews holder. validate checks the form fields, and
 * applyToEntity copies the form back into a Product, including role-flag strings, price and
 * modifier lists serialized as JSON, and slide parameters. Category, prices and modifiers live in
 * editor fields rather than widgets; they change when results from the pickers started by the
 * listener classes reach handleResult by request code. Two optional PhotoPickers take camera,
 * gallery and crop results, and onDetach releases and clears them.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.andreabaccega.widget.FormEditText;
import com.ixlara.ecat.commonui.helpers.SlideHelper;
import com.ixlara.ecat.core.data.domainentities.BaseEntity;
import com.ixlara.ecat.core.data.domainentities.Folder;
import com.ixlara.ecat.core.data.domainentities.Modifier;
import com.ixlara.ecat.core.data.domainentities.Price;
import com.ixlara.ecat.core.data.domainentities.Product;
import com.ixlara.ecat.core.data.domainentities.UserRoles;
import com.ixlara.ecat.core.data.domainentities.dtos.ItemParamsDTO;
import com.ixlara.ecat.core.data.domainentities.interfaces.IEntityWithImage;

import java.util.ArrayList;
import java.util.List;

public class ItemEditor implements EntityEditor {
    private static final String logTag = ItemEditor.class.getSimpleName();

    /**
     * populateViews stores the edited Product in the inherited entity field. applyToEntity reads
     * customOrdering from it, and bindPrices and bindModifiers tag section views with it for the
     * click listeners that cast a view's tag back to Product.
     */
    public static final class ItemViews extends ViewHolders.SortableRowHolder {
        public CheckBox unavailableCheck;
        public CheckBox visibleCheck;
        public CheckBox allowOrderingCheck;

        public FormEditText videoTitleInput;
        public FormEditText videoUrlInput;

        public FormEditText tagsInput;
        public TextView categoryLabel;
        /**
         * Instantiated with the holder rather than left null so bindPrices and bindModifiers can
         * reach their header, footer and divider views.
         */
        public ViewHolders.FolderRowHolder priceSection = new ViewHolders.FolderRowHolder();
        public ViewHolders.FolderRowHolder modifierSection = new ViewHolders.FolderRowHolder();
        public LinearLayout priceModifierContainer;

        public RadioButton useDefaultParams;
        public RadioButton useCustomParams;
        public Spinner transitionEffectSpinner;
        public FormEditText transitionDelayInput;
        public FormEditText slideDelayInput;
        public CheckBox showNameCheck;
        public CheckBox showDescriptionCheck;
        public CheckBox showPriceCheck;
        /**
         * populateViews hides this for default params and shows it for custom params;
         * ModifierPanelToggleListener also toggles it.
         */
        public View modifierPanel;
        
        /**
         * Root of the subtree whose views EnableTargetCheckedListener enables or disables
         * together.
         */
        public View enableTarget;
        public View videoRow;
        public View paramsHeader;
        public View categoryRow;
        public View priceRow;
        public View modifierRow;
        
        public View featureRow;
        public View featureRowSecondary;

        public View selectPathButton;
        public View smallImageLayout;
        public View largeImageLayout;
        public View slideParamsLayout;
        public View toggleSlideParamsButton;
    }

    public ItemViews views;

    /**
     * Zero means a new product, and populateViews then builds an unsaved Product instead of
     * loading one.
     */
    public int productId;
    /**
     * Taken from the loaded product only while still null, replaced by a category-picker result,
     * and required by applyToEntity, which throws when it is null.
     */
    public Folder category;
    /**
     * populateViews copies the product's list into a new ArrayList, so changes here do not alter
     * the product's own list object until applyToEntity assigns it.
     */
    public ArrayList<Price> prices;
    public ArrayList<Modifier> modifiers;
    /**
     * Either picker may be null; the methods here check before using it, and onDetach sets both
     * back to null after releasing them.
     */
    public PhotoPicker primaryPhoto;
    public PhotoPicker secondaryPhoto;

    //
    // EntityEditor implementation
    //

    @Override
    public final void saveState(Bundle bundle) {
        // Both lists are ArrayLists and so go in as Serializable. PRICE_ARRAY and MODIFIER_ARRAY
        // are the same keys handleResult reads back from the list-editing results.
        bundle.putSerializable("ENTITY_CLASS", Product.class);
        bundle.putInt("ID_PARAMETER", productId);
        bundle.putParcelable("CURRENT_CATEGORY", category);
        bundle.putSerializable("PRICE_ARRAY", prices);
        bundle.putSerializable("MODIFIER_ARRAY", modifiers);

        if (primaryPhoto != null) {
            primaryPhoto.saveState(bundle);
        }
        if (secondaryPhoto != null) {
            secondaryPhoto.saveState(bundle);
        }
    }

    @Override
    public final int getLayoutId() {
        return R.layout.catalog_item_edit;
    }

    @Override
    public final String getTitle(FragmentActivity activity) {
        return activity.getString(R.string.item);
    }

    @Override
    public final PhotoPicker getLeftAction() {
        return primaryPhoto;
    }

    @Override
    public final boolean isLeftEnabled() {
        // False when there is no primary picker; otherwise true only once that picker reports
        // changed images.
        return primaryPhoto != null && primaryPhoto.imagesChanged;
    }

    @Override
    public final PhotoPicker getRightAction() {
        return secondaryPhoto;
    }

    @Override
    public final boolean isRightEnabled() {
        return secondaryPhoto != null && secondaryPhoto.imagesChanged;
    }

    @Override
    public final void handleResult(
            FragmentActivity activity, int requestCode, int resultCode, Intent intent) {
        // A cancel clears isActive on both pickers, so a later photo result is not routed to a
        // picker whose operation was abandoned.
        if (resultCode == Activity.RESULT_CANCELED) {
            // Canceled

            // Cancel all current photo operations
            if (primaryPhoto != null) {
                primaryPhoto.isActive = false;
            }
            if (secondaryPhoto != null) {
                secondaryPhoto.isActive = false;
            }

        } else if (resultCode == Activity.RESULT_OK) {
            // Result accepted

            Bundle bundle = intent == null ? null : intent.getExtras();

            // Photo results go to whichever picker is active, with the primary tried first; if
            // both are active, only the primary receives the result.
            switch (requestCode) {
            case 259:
                // Crop result
                if (primaryPhoto != null && primaryPhoto.isActive) {
                    primaryPhoto.handleCropResult(intent);
                } else if (secondaryPhoto != null && secondaryPhoto.isActive) {
                    secondaryPhoto.handleCropResult(intent);
                }
                break;
            case 257:
                // Photo taken
                if (primaryPhoto != null && primaryPhoto.isActive) {
                    primaryPhoto.loadPhotoFromFile();
                } else if (secondaryPhoto != null && secondaryPhoto.isActive) {
                    secondaryPhoto.loadPhotoFromFile();

                    // Copy icon
                    if (primaryPhoto != null && secondaryPhoto != null
                            && (primaryPhoto.itemType == ItemTypes.ItemType.UNDEFINED
                                || primaryPhoto.itemType == ItemTypes.ItemType.CUSTOM)) {
                        // Only after the secondary picker loads a photo, and only when the
                        // primary's item type is UNDEFINED or CUSTOM, the secondary bitmap also
                        // becomes the primary's rounded image; a primary of any other type keeps
                        // its own.
                        Bitmap bitmap = secondaryPhoto.bitmap;
                        primaryPhoto.setRoundedBitmap(bitmap);
                    }
                }
                break;
            case 258:
                // Image picked
                if (primaryPhoto != null && primaryPhoto.isActive) {
                    primaryPhoto.onPickedImage(intent);
                } else if (secondaryPhoto != null && secondaryPhoto.isActive) {
                    secondaryPhoto.onPickedImage(intent);

                    // Copy icon
                    if (primaryPhoto != null && secondaryPhoto != null
                            && (primaryPhoto.itemType == ItemTypes.ItemType.UNDEFINED
                                || primaryPhoto.itemType == ItemTypes.ItemType.CUSTOM)) {
                        // Same icon copy as for a taken photo, applied after a picked image.
                        Bitmap bitmap = secondaryPhoto.bitmap;
                        primaryPhoto.setRoundedBitmap(bitmap);
                    }
                }
                break;
            case 514:
                // Category selected
                if (bundle != null) {
                    Folder selection = bundle
                            .getParcelable(Folder.class.getName());
                    // Selections with id 0 or less are ignored, leaving the current category and
                    // its label unchanged.
                    if (selection != null && selection.id > 0) {
                        // The result of EntityRepository.refreshEntity, not the parcelled copy,
                        // becomes the category, and the label shows its path from
                        // FolderUtils.getFolderPath.
                        category = (Folder) EntityRepository.refreshEntity(selection);
                        views.categoryLabel.setText(FolderUtils.getFolderPath(category));
                    }
                }
                break;
            case 516:
                // Price list edited
                if (bundle != null) {
                    // The returned list replaces prices wholesale. A missing PRICE_ARRAY extra
                    // sets prices to null, which applyToEntity stores as null, the same as an
                    // empty list.
                    prices = (ArrayList<Price>) bundle
                            .getSerializable("PRICE_ARRAY");
                    bindPrices(activity, views, prices);
                }
                break;
            case 517:
                // Modifier list edited
                if (bundle != null) {
                    modifiers = (ArrayList<Modifier>) bundle
                            .getSerializable("MODIFIER_ARRAY");
                    // Binds against views.entity, the product populateViews stored, so the
                    // modifier section's tags keep pointing at it.
                    bindModifiers(
                            activity, views.modifierSection, views.entity,
                            modifiers);
                }
                break;
            default:
                break;
            }
        }
    }

    @Override
    public final void populateViews(FragmentActivity activity) {
        // Fill values
        Product productTmp;
        // Category, prices and modifiers are copied from the stored product only while null, so
        // values set before this call survive a repopulate.
        if (productId != 0) {
            productTmp = (Product) EntityRepository.getById(
                    Product.class, productId);

            if (category == null) {
                category = productTmp.getFolder();
            }
            if (prices == null) {
                prices = new ArrayList<>(productTmp.getPriceList());
            }
            if (modifiers == null) {
                modifiers = new ArrayList<>(
                        productTmp.getModifierPriceList());
            }

            // Fill views
            views.nameView.setText(productTmp.name);
            views.descriptionView.setText(productTmp.description);
            // Tags are shown joined with ", ", whereas applyToEntity rejoins the typed text with
            // "," before storing it.
            views.tagsInput.setText(CsvUtil.joinSortedUnique(
                    productTmp.tags, ", ", false));
            views.videoTitleInput.setText(productTmp.videoTitle);
            views.videoUrlInput.setText(productTmp.videoUrl);
            views.unavailableCheck
                    .setChecked(Product.ProductStatus.fromCode(productTmp.status) == Product.ProductStatus.UNAVAILABLE);
            
            // Only the GUEST flag in the allowOrdering string drives this box.
            views.allowOrderingCheck.setChecked(
                    StringFlags.isFlagSet(productTmp.allowOrdering, UserRoles.Role.GUEST.mCodeValue));
            
            final boolean guestVisible = StringFlags.isFlagSet(productTmp.visible, UserRoles.Role.GUEST.mCodeValue);
            final boolean anonymousVisible = StringFlags.isFlagSet(productTmp.visible, UserRoles.Role.ANONYMOUS.mCodeValue);
            // Checked only when both GUEST and ANONYMOUS are set. applyToEntity writes the one box
            // value to both flags, so a product with only GUEST set shows unchecked and saves with
            // both flags cleared unless the box is ticked.
            boolean visible = guestVisible && anonymousVisible;
            views.visibleCheck.setChecked(visible);
        } else {
            // Creating a new product
            
            productTmp = new Product();
            views.unavailableCheck.setChecked(false);
            views.allowOrderingCheck.setChecked(true);
            views.visibleCheck.setChecked(true);
            
            // The default name is the item string plus one more than the ITEMS count in the
            // category; with 3 items, the name ends in " 4".
            String baseString = AppInitializer.getApplication().getString(R.string.item);
            int count = MenuManager.getMenuItemList(
                    category, MenuManager.ItemListFilter.ITEMS, false).size() + 1;
            views.nameView.setText(baseString + " " + count);

            // Ordering is the size of the ALL list for the category, so 5 existing entries give
            // customOrdering 5.
            int ordering = MenuManager.getMenuItemList(
                    category, MenuManager.ItemListFilter.ALL, false).size();
            productTmp.customOrdering = ordering;
        }

        // Fill views with item params:
        ItemParamsDTO dto = productTmp.getParams();

        // USE_DEFAULT_PARAMS chooses the checked radio button and whether the modifier panel
        // starts hidden or shown.
        if (dto.getBooleanParam(ItemParamsDTO.ParamType.USE_DEFAULT_PARAMS)) {
            views.useDefaultParams.setChecked(true);

            views.modifierPanel.setVisibility(View.GONE);
        } else {
            views.useCustomParams.setChecked(true);

            views.modifierPanel.setVisibility(View.VISIBLE);
        }

        // Transition effect spinner
        int transitionEffectValue = (int) dto
                .getLongParam(ItemParamsDTO.ParamType.TRANSITION_EFFECT_CODE_VALUE);
        DialogHelper.selectKeyOrPosition(views.transitionEffectSpinner, transitionEffectValue, 0);

        // Transition delay
        float transitionDelaySeconds = dto
                .getLongParam(ItemParamsDTO.ParamType.TRANSITION_DELAY_MILLIS) / 1000f;
        // Stored milliseconds are shown as seconds: 1500 becomes 1.5f, displayed as "1.5";
        // applyToEntity multiplies by 1000 and truncates back to int.
        views.transitionDelayInput.setText(String.valueOf(transitionDelaySeconds));

        // Slide show delay
        float slideDelaySeconds = dto.getLongParam(ItemParamsDTO.ParamType.SLIDE_DELAY_MILLIS) / 1000f;
        views.slideDelayInput.setText(String.valueOf(slideDelaySeconds));

        // Show name
        boolean showName = dto.getBooleanParam(ItemParamsDTO.ParamType.SHOW_NAME);
        views.showNameCheck.setChecked(showName);

        // Show description
        boolean showDescription = dto
                .getBooleanParam(ItemParamsDTO.ParamType.SHOW_DESCRIPTION);
        views.showDescriptionCheck.setChecked(showDescription);

        // Show price
        boolean showPrice = dto.getBooleanParam(ItemParamsDTO.ParamType.SHOW_PRICE);
        views.showPriceCheck.setChecked(showPrice);

        // Hide possibly unsupported features
        views.unavailableCheck.setVisibility(View.GONE);
        // Rows follow AppVersionChecks, but hidden checkboxes keep the values set above, and
        // applyToEntity still reads them.
        views.allowOrderingCheck.setVisibility(AppVersionChecks
                .canShowAllowOrdering() ? View.VISIBLE : View.GONE);
        views.visibleCheck.setVisibility(AppVersionChecks
                .canShowVisibility() ? View.VISIBLE : View.GONE);
        views.featureRow.setVisibility(AppVersionChecks
                .canShowFeatureRows() ? View.VISIBLE : View.GONE);
        views.featureRowSecondary.setVisibility(AppVersionChecks
                .canShowFeatureRows() ? View.VISIBLE : View.GONE);

        // Save to views
        views.entity = productTmp;

        // Prices & modifiers
        bindPrices(activity, views, prices);
        // Runs after views.entity is assigned because both binders tag the section views with that
        // entity for the click listeners.
        bindModifiers(activity, views.modifierSection, views.entity, modifiers);

        // Photo view
        if (primaryPhoto != null) {
            // The cast requires Product to implement IEntityWithImage so the picker can receive
            // its current image.
            IEntityWithImage entityWithImage = (IEntityWithImage) views.entity;
            primaryPhoto.setEntity(views.entity, entityWithImage.getImage());
        }
        if (secondaryPhoto != null) {
            IEntityWithImage entityWithImage = (IEntityWithImage) views.entity;
            secondaryPhoto.setEntity(views.entity, entityWithImage.getImage());
        }

        // Category label
        views.categoryLabel.setText(FolderUtils.getFolderPath(category));
    }

    @Override
    public final boolean validate() {
        // &= does not short-circuit, so every field's testValidity runs even after one has failed.
        boolean valid = true;
        valid &= ((FormEditText) views.nameView).testValidity();
        valid &= ((FormEditText) views.descriptionView).testValidity();
        valid &= views.tagsInput.testValidity();
        valid &= views.videoTitleInput.testValidity();
        
        // The video URL is tested only when non-empty, so an empty URL passes.
        if (!TextUtils.isEmpty(views.videoUrlInput.getText())) {
            valid &= views.videoUrlInput.testValidity();
        }
        
        valid &= views.transitionDelayInput.testValidity();
        valid &= views.slideDelayInput.testValidity();
        return valid;
    }

    @Override
    public final void applyToEntity(BaseEntity baseEntity)
            throws Exception {
        // Copies form values onto the given Product. Name, description, tags, video fields, status
        // and role flags are written before the category check, so they are already set if that
        // check throws.
        Product applyToEntity = (Product) baseEntity;
        applyToEntity.name = views.nameView.getText().toString();
        applyToEntity.description = views.descriptionView.getText().toString();
        applyToEntity.tags = CsvUtil.joinSortedUnique(views.tagsInput
                .getText().toString(), ",", true);
        applyToEntity.videoTitle = views.videoTitleInput.getText().toString();
        applyToEntity.videoUrl = views.videoUrlInput.getText().toString();
        applyToEntity
                .setStatus(views.unavailableCheck.isChecked()
                                                ? Product.ProductStatus.UNAVAILABLE
                                                : Product.ProductStatus.AVAILABLE);

        // Starts from the entity's existing allowOrdering string and sets or clears the GUEST flag
        // from the checkbox.
        applyToEntity.allowOrdering = StringFlags.withFlagSet(applyToEntity.allowOrdering,
                UserRoles.Role.GUEST.mCodeValue, views.allowOrderingCheck.isChecked());
                
        boolean visible = views.visibleCheck.isChecked();
        applyToEntity.visible = StringFlags.withFlagSet(applyToEntity.visible, UserRoles.Role.GUEST.mCodeValue, visible);
        applyToEntity.visible = StringFlags.withFlagSet(applyToEntity.visible, UserRoles.Role.ANONYMOUS.mCodeValue, visible);

        // Retain any hidden values (e.g. ordering)
        applyToEntity.customOrdering = ((Product) views.entity).customOrdering;

        // customOrdering just above comes from views.entity because no widget holds it. A null
        // category ends the save with an exception here.
        if (category == null) {
            throw new Exception(
                    "The related category was null. If the problem persists please contact the administrator.");
        }

        applyToEntity.setFolder(category);

        // A null or empty list is stored as null in the cached field, and that same value is what
        // goes to JsonHelper.toJsonList.
        applyToEntity.mPriceListCached = prices != null && prices.size() > 0 ? prices
                : null;
        applyToEntity.priceArraySerialized = JsonHelper.toJsonList(applyToEntity.mPriceListCached);

        applyToEntity.mModifierPriceListCached = modifiers != null && modifiers.size() > 0 ? modifiers
                : null;
        applyToEntity.modifierPriceArraySerialized = JsonHelper
                .toJsonList(applyToEntity.mModifierPriceListCached);

        // Create/Restore the item params dto
        ItemParamsDTO dto = applyToEntity.getParams();

        // Use default params
        boolean useDefaultParams = views.useDefaultParams.isChecked();
        // Each param goes into the DTO from the target's getParams, and setParams at the end
        // stores the updated DTO on the entity.
        dto.putParam(ItemParamsDTO.ParamType.USE_DEFAULT_PARAMS,
                useDefaultParams);

        // Transition effect
        SlideHelper.TransitionEffectItem transitionEffectItem = (SlideHelper.TransitionEffectItem) views.transitionEffectSpinner
                .getSelectedItem();
        // The selected spinner item is cast to SlideHelper.TransitionEffectItem; its codeValue is
        // the value populateViews later passes when reselecting.
        int transitionEffectValue = transitionEffectItem.transitionEffect.codeValue;
        dto.putParam(ItemParamsDTO.ParamType.TRANSITION_EFFECT_CODE_VALUE,
                transitionEffectValue);

        // Transition delay
        float transitionDelaySeconds = Float.parseFloat(views.transitionDelayInput
                .getText().toString());
        // Seconds text becomes whole milliseconds by truncation: "1.5" gives 1500, "0.0004" gives
        // 0. Text Float.parseFloat cannot parse throws NumberFormatException out of applyToEntity.
        dto.putParam(ItemParamsDTO.ParamType.TRANSITION_DELAY_MILLIS,
                (int) (transitionDelaySeconds * 1000));

        // Slide show delay
        float slideDelaySeconds = Float.parseFloat(views.slideDelayInput.getText()
                .toString());
        dto.putParam(ItemParamsDTO.ParamType.SLIDE_DELAY_MILLIS,
                (int) (slideDelaySeconds * 1000));

        // Show name
        dto.putParam(ItemParamsDTO.ParamType.SHOW_NAME,
                views.showNameCheck.isChecked());

        // Show description
        dto.putParam(ItemParamsDTO.ParamType.SHOW_DESCRIPTION,
                views.showDescriptionCheck.isChecked());

        // Show price
        dto.putParam(ItemParamsDTO.ParamType.SHOW_PRICE,
                views.showPriceCheck.isChecked());

        // Update the item params dto
        applyToEntity.setParams(dto);
    }

    @Override
    public final void reset() {
        // Asks each existing picker to refresh its image; form fields are left as they are.
        if (primaryPhoto != null) {
            primaryPhoto.refreshImage();
        }
        if (secondaryPhoto != null) {
            secondaryPhoto.refreshImage();
        }
    }

    @Override
    public final void onDetach(FragmentActivity activity) {
        if (primaryPhoto != null) {
            // Tells release whether the activity is finishing, then drops the picker so later
            // calls see null.
            primaryPhoto.release(activity.isFinishing());
            primaryPhoto = null;
        }
        if (secondaryPhoto != null) {
            secondaryPhoto.release(activity.isFinishing());
            secondaryPhoto = null;
        }
    }

    //
    // Utility methods
    //

    private static void bindPrices(
            Activity activity, final ItemViews views,
            List<Price> priceArrayList) {

        // Tags footer and divider with the current entity for the listeners that read a Product
        // from the clicked view, then fills the header with the price list under the prices title.
        views.priceSection.footerView.setTag(views.entity);
        views.priceSection.dividerView.setTag(views.entity);

        // Price button text
        String priceTitle = activity.getString(R.string.prices);
        DialogHelper.populatePriceList(views.priceSection.headerView, priceArrayList, priceTitle, false);
    }

    private static void bindModifiers(
            Activity activity, ViewHolders.FolderRowHolder modifierSection,
            BaseEntity entity, List<Modifier> modifierArrayList) {
        // Takes the section and entity as parameters, unlike bindPrices, so handleResult passes
        // views.entity explicitly.
        modifierSection.footerView.setTag(entity);
        modifierSection.dividerView.setTag(entity);

        // Modifier button text
        String modifierTitle = activity.getString(R.string.modifiers);
        DialogHelper.populateModifierList(modifierSection.headerView, modifierArrayList,
                modifierTitle, false);
    }

}
