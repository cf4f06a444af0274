/*
 * Edits an existing catalog entity or creates a new one: a product, folder, table or menu, picked
 * by a class and id from saved state or from the launching intent. onCreate chooses an editor
 * helper for that class, inflates its layout, binds its views, and attaches validators, click
 * listeners and image pickers before the helper fills the form. Done validates the form, checks
 * for changes by applying the values inside a begin/cancel edit pair, and then runs saveEntity
 * through the shared lock helper. The lock callbacks show the outcome, and on success the saved
 * row is reloaded and returned as the result. The static start methods check license rules inside
 * a sync callback before launching this screen. All later callbacks use the editHelper that
 * onCreate chose.
 */
package com.ixlara.ecat.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.andreabaccega.formedittextvalidator.AndValidator;
import com.andreabaccega.widget.FormEditText;
import com.ixlara.ecat.commonui.fragment.BaseAppCompatActivity;
import com.ixlara.ecat.commonui.helpers.SlideHelper;
import com.ixlara.ecat.core.data.domainentities.BaseEntity;
import com.ixlara.ecat.core.data.domainentities.Business;
import com.ixlara.ecat.core.data.domainentities.EntityImage;
import com.ixlara.ecat.core.data.domainentities.Folder;
import com.ixlara.ecat.core.data.domainentities.Menu;
import com.ixlara.ecat.core.data.domainentities.Modifier;
import com.ixlara.ecat.core.data.domainentities.Price;
import com.ixlara.ecat.core.data.domainentities.Product;
import com.ixlara.ecat.core.data.domainentities.Table;
import com.ixlara.ecat.core.data.domainentities.dtos.CategoryParamsDTO;
import com.ixlara.ecat.core.data.domainentities.interfaces.ICatalogItem;
import com.ixlara.ecat.core.data.domainentities.interfaces.IEntityWithImage;
import com.ixlara.ecat.core.data.domainentities.interfaces.IEntityWithName;
import com.ixlara.ecat.core.data.domainentities.interfaces.IEntityWithUserGuid;
import com.ixlara.ecat.core.image.ResourceFromEntityImage;
import com.ixlara.ecat.entityedit.CategoryEditHelper;
import com.ixlara.ecat.entityedit.IncludeTaggedListener;
import com.ixlara.ecat.entityedit.CategorySelectClickListener;
import com.ixlara.md.core.data.domainentities.BaseLicense;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

import unnamed.AppBootstrap;
import unnamed.AppConfig;
import unnamed.AppInitializer;
import unnamed.AppSession;
import unnamed.AppVersionChecks;
import unnamed.EntityEditor;
import unnamed.EntityRepository;
import unnamed.EntityUtils;
import unnamed.FolderUtils;
import unnamed.ErrorHandler;
import unnamed.RowHolders;
import unnamed.ImageEditorHelper;
import unnamed.ImageManager;
import unnamed.ItemEditor;
import unnamed.ModifierEditClickListener;
import unnamed.EnableTargetCheckedListener;
import unnamed.CategoryPickListener;
import unnamed.PriceEditClickListener;
import unnamed.ModifierPanelToggleListener;
import unnamed.ItemTypes;
import unnamed.Logger;
import unnamed.LicenseChecker;
import unnamed.MenuEditor;
import unnamed.MenuItemUtils;
import unnamed.Navigator;
import unnamed.OrderLocationEditor;
import unnamed.PhotoPicker;
import unnamed.QueryParam;
import unnamed.R;
import unnamed.SignInManager;
import unnamed.SyncException;
import unnamed.SyncManager;
import unnamed.ThemeUtils;
import unnamed.ViewHolders;

/**
 * One screen serves several entity classes; the fields below hold what onCreate recovers and what
 * the save path writes back.
 */
public class EntityEditActivity extends BaseAppCompatActivity {
    private static final String logTag = EntityEditActivity.class.getSimpleName();

    /**
     * Loaded from the repository when editing, or built with the class's no-arg constructor when
     * adding. saveEntity writes the form values into this object.
     */
    private BaseEntity entity;
    private Class<? extends BaseEntity> entityClass;
    /**
     * Boxed so that null can mean "not yet recovered" while onCreate tries saved state and then
     * the intent. A value of 0 means a new entity. saveEntity replaces it with the id returned by
     * the repository, so finishWithResult can reload the stored row.
     */
    private Integer entityId;
    /**
     * The class-specific editor chosen in onCreate. It owns the views and the image pickers, and
     * it copies form values into the entity.
     */
    private EntityEditor editHelper;
    /**
     * Folder context for the edit. onCreate replaces it with the result of
     * EntityRepository.refreshEntity before handing it to the product or folder editor.
     */
    private Folder category;
    /**
     * Prices and modifiers are read only from saved state and handed to ItemEditor. They stay null
     * on a first launch.
     */
    private ArrayList<Price> prices;
    private ArrayList<Modifier> modifiers;

    // <editor-fold desc="Start activity">

    public static Intent createIntent(Context context, Class<? extends BaseEntity> entityClass, int entityId, Folder category) {
        // The extra keys here must match the ones onCreate reads. The folder goes in as a
        // Parcelable, and startEdit passes null for it.
        final Intent intent = new Intent(context, EntityEditActivity.class);
        intent.putExtra("ENTITY_CLASS", entityClass);
        intent.putExtra("ID_PARAMETER", entityId);
        intent.putExtra("CURRENT_CATEGORY", (Parcelable) category);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView, so the views inflated
        // later pick it up.
        final int theme = Navigator.getAppTheme();
        setTheme(theme);
        super.onCreate(savedInstanceState);

        // Recover entity properties
        Bundle params = getIntent() != null ? getIntent().getExtras() : null;
        // The saved-state value is preferred, and the intent extras are the fallback when it is
        // missing.
        entityClass = (Class<? extends BaseEntity>) (
                savedInstanceState == null
                        ? null
                        : savedInstanceState.getSerializable("ENTITY_CLASS"));
        if (entityClass == null) {
            entityClass = (Class<? extends BaseEntity>) (
                    params == null
                            ? null
                            : params.getSerializable("ENTITY_CLASS"));
        }

        // Same lookup order as the class. With no intent extras the id falls back to 0, which
        // selects the add path.
        entityId = savedInstanceState == null
                ? null
                : savedInstanceState.getInt("ID_PARAMETER");
        if (entityId == null) {
            entityId = params == null
                    ? 0
                    : params.getInt("ID_PARAMETER");
        }

        // A positive id loads the existing row. Zero or a negative id creates a fresh instance.
        if (entityId > 0) {
            // Edit the entity
            entity = EntityRepository.getById(entityClass, entityId);
        } else {
            // Add a new entity
            try {
                // Reflection needs an accessible no-arg constructor. On an instantiation or access
                // error the exception is only logged and reported, and onCreate goes on. A
                // NullPointerException, raised when no class was recovered, ends the activity at
                // once.
                entity = entityClass.newInstance();
            } catch (InstantiationException ex) {
                Logger.logError(logTag, ex);
                AppInitializer.reportSilentException(ex);
            } catch (IllegalAccessException ex) {
                Logger.logError(logTag, ex);
                AppInitializer.reportSilentException(ex);
            } catch (NullPointerException ex) {
                Logger.logError(logTag, ex);
                AppInitializer.reportSilentException(ex);
                finish();
                return;
            }

            // New entities that carry a user guid are stamped with the guid of the current
            // session's device.
            if (IEntityWithUserGuid.class.isInstance(entity)) {
                ((IEntityWithUserGuid) entity).setUserGuid(AppSession.getInstance().getDevice().userGuid);
            }
        }

        // The folder comes from saved state as a Parcelable, or else from the intent extras
        // through an untyped get.
        category = savedInstanceState == null
                ? null
                : (Folder) savedInstanceState.getParcelable("CURRENT_CATEGORY");
        if (category == null) {
            category = params == null
                    ? null
                    : (Folder) params.get("CURRENT_CATEGORY");
        }

        if (category != null) {
            // The parceled copy is replaced by the repository's result, so the editors work with
            // that object rather than the one carried in the intent.
            category = EntityRepository.refreshEntity(category);
        }

        // Restored only after recreation, so the product editor keeps price and modifier edits
        // that were not yet saved.
        prices = savedInstanceState == null
                ? null
                : (ArrayList<Price>) savedInstanceState.getSerializable("PRICE_ARRAY");
        modifiers = savedInstanceState == null
                ? null
                : (ArrayList<Modifier>) savedInstanceState.getSerializable("MODIFIER_ARRAY");

        // A null maximum means no cap. For example, with a cap of 50 and 50 active products,
        // adding a product shows the limit message, and its action finishes the activity. Edits
        // (entityId not 0) and other classes skip this check.
        final Long maxItems = LicenseChecker.getCatalogItemsMaxQuantity();
        if (entityClass == Product.class
                && maxItems != null
                && entityId == 0
                && EntityRepository.queryActiveByFilter(Product.class, (QueryParam) null).size() >= maxItems) {
            // Posting defers the message until onCreate has returned, so it appears above the
            // fully built form.
            new android.os.Handler().post(new Runnable() {
                public void run() {
                    final String msg = String.format(getString(R.string.no_license_to_add_more_items), String.valueOf(maxItems));
                    Navigator.showMessageWithAction(EntityEditActivity.this, msg, new Callable() {
                        public Object call() throws Exception {
                            finish();
                            return null;
                        }
                    });
                }
            });
        }

        // Create the editor helper
        if (entityClass == Product.class) {
            // Product branch. The layout comes from the helper, so every later findViewById
            // searches that layout.
            editHelper = new ItemEditor();
            setContentView(editHelper.getLayoutId());
            ItemEditor itemEditor = (ItemEditor) editHelper;
            View content = findViewById(android.R.id.content);
            itemEditor.productId = entityId;
            itemEditor.category = category;
            itemEditor.prices = prices;
            itemEditor.modifiers = modifiers;
            // Bind the views only the first time
            if (itemEditor.views == null) {
                // The holder groups every product view so ItemEditor can read and fill them
                // without looking them up again.
                itemEditor.views = new ItemEditor.ItemViews();
                itemEditor.views.nameView = (EditText) content.findViewById(R.id.txt_name);
                itemEditor.views.descriptionView = (EditText) content.findViewById(R.id.txt_description);
                itemEditor.views.tagsInput = (FormEditText) content.findViewById(R.id.txt_tags);
                itemEditor.views.categoryRow = (LinearLayout) content.findViewById(R.id.lyt_category_selector);
                itemEditor.views.categoryLabel = (TextView) content.findViewById(R.id.txt_path);
                itemEditor.views.selectPathButton = content.findViewById(R.id.btn_select_path);
                // The price and modifier panels share the same inner ids, so each inner lookup is
                // scoped to its own panel view to get the right child.
                itemEditor.views.priceSection.headerView = content.findViewById(R.id.lyt_price_list_panel);
                View pricePanel = itemEditor.views.priceSection.headerView;
                itemEditor.views.priceSection.dividerView = pricePanel.findViewById(R.id.list_container_layout);
                itemEditor.views.priceSection.titleView = (TextView) pricePanel.findViewById(R.id.subtitle);
                itemEditor.views.priceSection.container = (ViewGroup) pricePanel.findViewById(R.id.list_layout);
                itemEditor.views.priceSection.countView = (TextView) pricePanel.findViewById(R.id.empty_text_view);
                itemEditor.views.priceSection.footerView = pricePanel.findViewById(R.id.btn_edit_price_list);
                // Same structure as the price panel, rooted at the modifier panel.
                itemEditor.views.modifierSection.headerView = content.findViewById(R.id.lyt_modifier_list_panel);
                View modifierPanel = itemEditor.views.modifierSection.headerView;
                itemEditor.views.modifierSection.dividerView = modifierPanel.findViewById(R.id.list_container_layout);
                itemEditor.views.modifierSection.titleView = (TextView) modifierPanel.findViewById(R.id.subtitle);
                itemEditor.views.modifierSection.container = (ViewGroup) modifierPanel.findViewById(R.id.list_layout);
                itemEditor.views.modifierSection.countView = (TextView) modifierPanel.findViewById(R.id.empty_text_view);
                itemEditor.views.modifierSection.footerView = modifierPanel.findViewById(R.id.btn_edit_modifier_list);
                itemEditor.views.unavailableCheck = (CheckBox) content.findViewById(R.id.chk_unavailable_status);
                itemEditor.views.allowOrderingCheck = (CheckBox) content.findViewById(R.id.chk_allow_ordering_for_guest_role);
                itemEditor.views.visibleCheck = (CheckBox) content.findViewById(R.id.chk_visible_for_guest_and_anonymous_roles);
                itemEditor.views.smallImageLayout = content.findViewById(R.id.lyt_small_image);
                itemEditor.views.largeImageLayout = content.findViewById(R.id.lyt_large_image);
                itemEditor.views.featureRow = content.findViewById(R.id.lyt_video_title);
                itemEditor.views.videoTitleInput = (FormEditText) content.findViewById(R.id.txt_video_title);
                itemEditor.views.featureRowSecondary = content.findViewById(R.id.lyt_video_url);
                itemEditor.views.videoUrlInput = (FormEditText) content.findViewById(R.id.txt_video_url);
                itemEditor.views.slideParamsLayout = content.findViewById(R.id.lyt_slide_params);
                itemEditor.views.toggleSlideParamsButton = content.findViewById(R.id.btn_toggle_slide_params);
                itemEditor.views.modifierPanel = content.findViewById(R.id.lyt_slide_params_inner);
                itemEditor.views.enableTarget = content.findViewById(R.id.lyt_custom_slide_params);
                itemEditor.views.useDefaultParams = (RadioButton) content.findViewById(R.id.opt_use_default_values);
                itemEditor.views.useCustomParams = (RadioButton) content.findViewById(R.id.opt_use_custom_values);
                itemEditor.views.transitionEffectSpinner = (Spinner) content.findViewById(R.id.lst_transition_effect);
                itemEditor.views.transitionDelayInput = (FormEditText) content.findViewById(R.id.txt_transition_delay);
                itemEditor.views.slideDelayInput = (FormEditText) content.findViewById(R.id.txt_slide_delay);
                itemEditor.views.showNameCheck = (CheckBox) content.findViewById(R.id.chk_show_name);
                itemEditor.views.showDescriptionCheck = (CheckBox) content.findViewById(R.id.chk_show_description);
                itemEditor.views.showPriceCheck = (CheckBox) content.findViewById(R.id.chk_show_price);
            }
            ((FormEditText) itemEditor.views.nameView).addValidator(new AndValidator(Product.Validators.nameValidators));
            ((FormEditText) itemEditor.views.descriptionView).addValidator(new AndValidator(Product.Validators.descriptionValidators));
            // Each AndValidator wraps a list of validators, and the field passes only when every
            // one of them passes.
            itemEditor.views.tagsInput.addValidator(new AndValidator(Product.Validators.tagsValidators));
            itemEditor.views.videoTitleInput.addValidator(new AndValidator(Product.Validators.videoTitleValidators));
            itemEditor.views.videoUrlInput.addValidator(new AndValidator(Product.Validators.videoUrlValidators));
            // The transition delay and the slide delay share one validator list from SlideHelper.
            itemEditor.views.transitionDelayInput.addValidator(new AndValidator(SlideHelper.FieldValidators.getValidators()));
            itemEditor.views.slideDelayInput.addValidator(new AndValidator(SlideHelper.FieldValidators.getValidators()));
            // The path button opens the category picker, and the result comes back through
            // onActivityResult to the editor.
            itemEditor.views.selectPathButton.setOnClickListener(new CategoryPickListener(itemEditor, this));
            // The small picker uses the BIGGER_SQUARE client type with both flags true. The large
            // picker below uses LARGE_SQUARE with both flags false. saveEntity treats these two
            // pickers as its left and right actions.
            itemEditor.primaryPhoto = ImageEditorHelper.bindImageEditor(this, itemEditor.views.smallImageLayout, Integer.valueOf(R.string.small_image), null,
                    EntityImage.ClientImageType.BIGGER_SQUARE, true, true, ItemTypes.ItemType.UNDEFINED);
            itemEditor.secondaryPhoto = ImageEditorHelper.bindImageEditor(this, itemEditor.views.largeImageLayout, Integer.valueOf(R.string.large_image), null,
                    EntityImage.ClientImageType.LARGE_SQUARE, false, false, ItemTypes.ItemType.UNDEFINED);
            // Both the footer button and the divider area open the price editor, so either touch
            // target works.
            itemEditor.views.priceSection.footerView.setOnClickListener(new PriceEditClickListener(itemEditor, this));
            itemEditor.views.priceSection.dividerView.setOnClickListener(new PriceEditClickListener(itemEditor, this));
            // The modifier list gets the same two touch targets as the price list.
            itemEditor.views.modifierSection.footerView.setOnClickListener(new ModifierEditClickListener(itemEditor, this));
            itemEditor.views.modifierSection.dividerView.setOnClickListener(new ModifierEditClickListener(itemEditor, this));
            // The toggle button shows or hides the slide-parameter panel that is hidden just
            // below.
            itemEditor.views.toggleSlideParamsButton.setOnClickListener(new ModifierPanelToggleListener(itemEditor, content));
            // The panel starts collapsed.
            itemEditor.views.modifierPanel.setVisibility(View.GONE);
            // The listener is attached before the setChecked calls below, so those calls already
            // pass through it.
            itemEditor.views.useCustomParams.setOnCheckedChangeListener(new EnableTargetCheckedListener(itemEditor));
            itemEditor.views.useDefaultParams.setChecked(true);
            itemEditor.views.useCustomParams.setChecked(true);
            // The spinner entries are SlideHelper's transition effects, in the order the list
            // returns them.
            List<SlideHelper.TransitionEffectItem> effects = SlideHelper.getTransitionEffectItems();
            Navigator.fillSpinner(itemEditor.views.transitionEffectSpinner, R.string.transition_effects, effects.toArray());

        } else if (entityClass == Folder.class) {
            // Folder branch. It gets its own helper, holder and validators.
            editHelper = new CategoryEditHelper();
            setContentView(editHelper.getLayoutId());
            CategoryEditHelper categoryEditor = (CategoryEditHelper) editHelper;
            View content = findViewById(android.R.id.content);
            categoryEditor.categoryId = entityId;
            categoryEditor.category = category;
            // Bind the views only the first time
            if (categoryEditor.views == null) {
                categoryEditor.views = new CategoryEditHelper.EditViews();
                categoryEditor.views.nameView = (EditText) content.findViewById(R.id.txt_name);
                categoryEditor.views.descriptionView = (EditText) content.findViewById(R.id.txt_description);
                categoryEditor.views.includeTaggedCheck = (CheckBox) content.findViewById(R.id.chk_include_tagged_items);
                categoryEditor.views.tagsInput = (EditText) content.findViewById(R.id.txt_filtering_tags);
                categoryEditor.views.categorySelectorLayout = (LinearLayout) content.findViewById(R.id.lyt_category_selector);
                categoryEditor.views.categoryNameView = (TextView) content.findViewById(R.id.txt_path);
                categoryEditor.views.categoryPicker = content.findViewById(R.id.btn_select_path);
                categoryEditor.views.unavailableCheck = (CheckBox) content.findViewById(R.id.chk_unavailable_status);
                categoryEditor.views.orderingCheck = (CheckBox) content.findViewById(R.id.chk_allow_ordering_for_guest_role);
                categoryEditor.views.visibleCheck = (CheckBox) content.findViewById(R.id.chk_visible_for_guest_and_anonymous_roles);
                categoryEditor.views.orderingSpinner = (Spinner) content.findViewById(R.id.lst_ordering);
                categoryEditor.views.smallImageLayout = content.findViewById(R.id.lyt_small_image);
                categoryEditor.views.largeImageLayout = content.findViewById(R.id.lyt_large_image);
            }
            ((FormEditText) categoryEditor.views.nameView).addValidator(new AndValidator(Folder.Validators.nameValidators));
            ((FormEditText) categoryEditor.views.descriptionView).addValidator(new AndValidator(Folder.Validators.descriptionValidators));
            ((FormEditText) categoryEditor.views.tagsInput).addValidator(new AndValidator(Folder.Validators.filteringTagsValidators));
            // The include-tagged box starts unchecked and the tags field disabled. The listener
            // changes that pairing when the user toggles the box.
            categoryEditor.views.includeTaggedCheck.setOnCheckedChangeListener(new IncludeTaggedListener(categoryEditor));
            categoryEditor.views.includeTaggedCheck.setChecked(false);
            categoryEditor.views.tagsInput.setEnabled(false);
            // Picks the parent folder. The result returns through onActivityResult to the category
            // helper.
            categoryEditor.views.categoryPicker.setOnClickListener(new CategorySelectClickListener(categoryEditor, this));
            Folder folder;
            // The folder is looked up again by id so the root check below compares against the
            // stored row. A fresh Folder is used when adding.
            if (categoryEditor.categoryId != 0) {
                folder = EntityRepository.getById(Folder.class, categoryEditor.categoryId);
            } else {
                folder = new Folder();
            }
            // The root folder has no guest visibility, path or image
            CheckBox visibleForGuestsCheck = categoryEditor.views.visibleCheck;
            int visibility;
            // The guest visibility box appears only for a non-root folder when
            // AppVersionChecks.canShowVisibility allows it. Root, or a version that disallows it,
            // gives GONE.
            if (!folder.equals(FolderUtils.getRootFolder())) {
                if (AppVersionChecks.canShowVisibility()) {
                    visibility = View.VISIBLE;
                } else {
                    visibility = View.GONE;
                }
            } else {
                visibility = View.GONE;
            }
            visibleForGuestsCheck.setVisibility(visibility);
            // The path selector is hidden for the root folder, because it has no parent to choose.
            categoryEditor.views.categorySelectorLayout.setVisibility(!folder.equals(FolderUtils.getRootFolder()) ? View.VISIBLE : View.GONE);
            // For the root folder no small image picker is bound and its layout is hidden.
            // Otherwise a BIGGER_SQUARE picker is bound with the CATEGORY item type.
            if (folder.equals(FolderUtils.getRootFolder())) {
                categoryEditor.primaryHelper = null;
                categoryEditor.views.smallImageLayout.setVisibility(View.GONE);
            } else {
                categoryEditor.primaryHelper = ImageEditorHelper.bindImageEditor(this, categoryEditor.views.smallImageLayout, Integer.valueOf(R.string.small_image), null,
                        EntityImage.ClientImageType.BIGGER_SQUARE, true, true, ItemTypes.ItemType.CATEGORY);
            }
            // Folders never get a large image picker, and that layout is always hidden.
            categoryEditor.secondaryHelper = null;
            categoryEditor.views.largeImageLayout.setVisibility(View.GONE);
            // The order of the adds fixes the spinner positions: DEFAULT 0, CUSTOM 1, NAME_ASC 2,
            // NAME_DESC 3.
            List orderings = new ArrayList<>();
            orderings.add(new CategoryEditHelper.OrderingItem(CategoryParamsDTO.Ordering.DEFAULT));
            orderings.add(new CategoryEditHelper.OrderingItem(CategoryParamsDTO.Ordering.CUSTOM));
            orderings.add(new CategoryEditHelper.OrderingItem(CategoryParamsDTO.Ordering.NAME_ASC));
            orderings.add(new CategoryEditHelper.OrderingItem(CategoryParamsDTO.Ordering.NAME_DESC));
            Navigator.fillSpinner(categoryEditor.views.orderingSpinner, R.string.sorting, orderings.toArray());

        } else if (entityClass == Table.class) {
            // Table branch. It has name, description, an unavailable box and a single small image.
            editHelper = new OrderLocationEditor();
            setContentView(editHelper.getLayoutId());
            OrderLocationEditor tableEditor = (OrderLocationEditor) editHelper;
            View content = findViewById(android.R.id.content);
            tableEditor.tableId = entityId;
            // Bind the views only the first time
            if (tableEditor.views == null) {
                tableEditor.views = new RowHolders.CheckRowHolder();
                tableEditor.views.nameView = (EditText) content.findViewById(R.id.txt_name);
                tableEditor.views.descriptionView = (EditText) content.findViewById(R.id.txt_description);
                tableEditor.views.checkBox2 = (CheckBox) content.findViewById(R.id.chk_unavailable_status);
                tableEditor.views.smallImageLayout = content.findViewById(R.id.lyt_small_image);
                tableEditor.views.largeImageLayout = content.findViewById(R.id.lyt_large_image);
            }
            ((FormEditText) tableEditor.views.nameView).addValidator(new AndValidator(Table.Validators.nameValidators));
            ((FormEditText) tableEditor.views.descriptionView).addValidator(new AndValidator(Table.Validators.descriptionValidators));
            // No title resource is passed, and the picker uses the LOCATION item type. The large
            // image slot is left empty and hidden.
            tableEditor.primaryPhoto = ImageEditorHelper.bindImageEditor(this, tableEditor.views.smallImageLayout, null, null,
                    EntityImage.ClientImageType.BIGGER_SQUARE, true, false, ItemTypes.ItemType.LOCATION);
            tableEditor.secondaryPhoto = null;
            tableEditor.views.largeImageLayout.setVisibility(View.GONE);

        } else if (entityClass == Menu.class) {
            // Menu branch. It only binds and validates name and description, with no image
            // pickers.
            editHelper = new MenuEditor();
            setContentView(editHelper.getLayoutId());
            MenuEditor menuEditor = (MenuEditor) editHelper;
            View content = findViewById(android.R.id.content);
            menuEditor.menuId = entityId;
            // Bind the views only the first time
            if (menuEditor.views == null) {
                menuEditor.views = new ViewHolders.SortableRowHolder();
                menuEditor.views.nameView = (EditText) content.findViewById(R.id.txt_name);
                menuEditor.views.descriptionView = (EditText) content.findViewById(R.id.txt_description);
            }
            ((FormEditText) menuEditor.views.nameView).addValidator(new AndValidator(Menu.Validators.nameValidators));
            ((FormEditText) menuEditor.views.descriptionView).addValidator(new AndValidator(Menu.Validators.descriptionValidators));
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The title is the adding or editing word followed by the helper's title in lower case.
        // For example, entityId 0 with a helper title of "Product" gives the adding text plus "
        // product".
        final String action = entityId == 0 ? getString(R.string.adding) : getString(R.string.editing);
        setTitle(action + " " + editHelper.getTitle(this).toLowerCase());

        // The helper fills the views only after every view, validator and listener is set up.
        editHelper.populateViews(this);
        // Picker state is restored only after a recreation. It runs after populateViews, so an
        // unsaved image choice overrides what was loaded from the entity.
        if (editHelper.getLeftAction() != null && savedInstanceState != null) {
            editHelper.getLeftAction().restoreState(savedInstanceState);
        }

        if (editHelper.getRightAction() != null && savedInstanceState != null) {
            editHelper.getRightAction().restoreState(savedInstanceState);
        }

        this.processingMessageId = R.string.saving;

        AppInitializer.prepare();
        AppBootstrap.getDelegate();
        AppBootstrap.getDelegate();
        AppInitializer.attach(this);
    }

    /**
     * Done is reached from the toolbar action and from the save answer in the cancel dialog.
     */
    private void onDoneClicked() {
        try {
            // 1. Validate data
            if (!editHelper.validate()) {
                // A validation failure is shown as a SyncException carrying the generic validation
                // message. The individual fields keep their own validator errors.
                ErrorHandler.showThrowable(this, new SyncException(getString(R.string.validation_error_message)));
                return;
            }

            // 2. Check if something has changed
            if (!hasUnsavedChanges()) {
                // With nothing changed there is no save. The result is the entity reloaded by its
                // current id.
                finishWithResult();
                return;
            }

            // 3. Save entity
            BaseAppCompatActivity.getLockHelper().execute(new Callable() {
                // saveEntity runs through the shared lock helper. Its outcome comes back through
                // onLockMessage or onLockFailure below, which show the saved toast or the error.
                public Object call() throws Exception {
                    saveEntity();
                    return null;
                }
            });

        } catch (Exception ex) {
            ErrorHandler.showThrowable(this, ex);
        }
    }

    /**
     * Shared by back, the home arrow and the dialog flow. It asks before discarding only when the
     * form differs from the entity.
     */
    private void onCancelClicked() {
        try {
            if (hasUnsavedChanges()) {
                Navigator.showYesNo(this,
                        getString(R.string.question_save_modified_data),
                        getString(R.string.warning),
                        new Callable() {
                            public Object call() throws Exception {
                                // Choosing to save goes through the normal Done path, so a
                                // validation failure keeps the screen open.
                                onDoneClicked();
                                return null;
                            }
                        },
                        new Callable() {
                            public Object call() throws Exception {
                                // Discarding leaves without a result.
                                Navigator.finishUnlessMain(EntityEditActivity.this);
                                return null;
                            }
                        });
            } else {
                Navigator.finishUnlessMain(EntityEditActivity.this);
            }
        } catch (Exception ex) {
            ErrorHandler.showThrowable(this, ex);
        }
    }

    // </editor-fold>

    // <editor-fold desc="Events">

    @Override
    public void onBackPressed() {
        // Back goes through the same change check as the home arrow, so unsaved edits are never
        // dropped without the prompt.
        onCancelClicked();
    }

    @Override
    public boolean onCreateOptionsMenu(android.view.Menu menu) {
        // The save action always stays visible in the toolbar, with its text where there is room.
        int buttonVisibility = MenuItem.SHOW_AS_ACTION_ALWAYS
                | MenuItem.SHOW_AS_ACTION_WITH_TEXT;
        // Its id is the one onOptionsItemSelected matches to start a save.
        MenuItem item = menu.add(0, R.id.action_bar_done, 0, R.string.save);
        item.setIcon(ThemeUtils.getThemeDrawable(this, R.attr.mdIcActionAccept, true));
        MenuItemUtils.setShowAsAction(item, buttonVisibility);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int id = item.getItemId();
        if (id == android.R.id.home) {
            onCancelClicked();
        } else if (id == R.id.action_bar_done) {
            onDoneClicked();
        }
        // Every item is reported as handled, including ids that match neither branch.
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The editor sees results first, such as image picks and category choices, before the base
        // class gets them.
        editHelper.handleResult(this, requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        // The editor writes its own state, including the picker state that onCreate restores,
        // before the base class saves the rest.
        editHelper.saveState(savedInstanceState);
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // Lets the editor release what it holds before the activity is torn down.
        editHelper.onDetach(this);
        super.onDestroy();
    }

    /**
     * The whole save runs under the SyncManager state lock, so images and the entity are written
     * as one step. On success the entity goes through commitEdit. On failure it goes through
     * cancelEdit and the exception is rethrown.
     */
    private BaseEntity saveEntity() throws Exception {
        synchronized (SyncManager.getStateLock()) {
            // beginEdit marks a point that cancelEdit can roll back to if any later step throws.
            entity.beginEdit();
            try {
                editHelper.applyToEntity(entity);
                // Validation runs after the form values are applied, so it checks the values about
                // to be stored.
                EntityUtils.validateEntity(entity);

                // 1. Save images
                if (entity instanceof Business) {
                    // Business entities keep two separate image records, each saved through
                    // saveImage: the icon as CROPPED and the background as SOURCE.
                    if (editHelper.isLeftEnabled()) {
                        ((Business) entity).setIconImage(
                                saveImage(editHelper.getLeftAction(), ((Business) entity).getIconImage(), EntityImage.ServerImageType.CROPPED));
                    }
                    if (editHelper.isRightEnabled()) {
                        ((Business) entity).setBgImage(
                                saveImage(editHelper.getRightAction(), ((Business) entity).getBgImage(), EntityImage.ServerImageType.SOURCE));
                    }
                } else if (entity instanceof IEntityWithImage) {
                    // Other image-bearing entities share one image record that can hold a CROPPED
                    // type from the left picker and a SOURCE type from the right picker.
                    if (editHelper.isLeftEnabled() || editHelper.isRightEnabled()) {
                        final BaseEntity entityWithImage = entity;
                        if (entityWithImage instanceof IEntityWithImage) {
                            boolean leftEnabled = editHelper.isLeftEnabled();
                            boolean rightEnabled = editHelper.isRightEnabled();
                            if (leftEnabled || rightEnabled) {
                                // The existing record is reused. Otherwise a new one gets the
                                // device's user guid and a random guid.
                                EntityImage entityImage = ((IEntityWithImage) entityWithImage).getImage();
                                if (entityImage == null) {
                                    entityImage = new EntityImage();
                                    entityImage.userGuid = AppSession.getInstance().getDevice().userGuid;
                                    entityImage.guid = UUID.randomUUID().toString();
                                }

                                // 1. Save image(s)
                                try {
                                    if (leftEnabled) {
                                        // Drop the cached copies first
                                        final EntityImage.ServerImageType imageType = EntityImage.ServerImageType.CROPPED;
                                        final ResourceFromEntityImage resourceFromEntityImage = new ResourceFromEntityImage(entityImage, imageType);
                                        // Cached copies under the old key are removed before the
                                        // type list changes, so stale bitmaps are not served.
                                        ImageManager.removeAllCached(resourceFromEntityImage.getKey());
                                        // There are three cases. A deleted picture drops CROPPED.
                                        // A CUSTOM item type adds CROPPED and caches the picked
                                        // bitmap. Any other item type leaves the type list as it
                                        // is.
                                        if (editHelper.getLeftAction().imagesDeleted) {
                                            entityImage.removeType(imageType);
                                        } else if (editHelper.getLeftAction().itemType == ItemTypes.ItemType.CUSTOM) {
                                            entityImage.addType(imageType);

                                            // Now store caches
                                            ImageManager.transformAndCacheSource(new ResourceFromEntityImage(entityImage, imageType).getKey(), imageType, editHelper.getLeftAction().bitmap);
                                        }

                                        // Catalog items also record the picker's item type code
                                        // and icon color, even when the picture was deleted.
                                        if (entityWithImage instanceof ICatalogItem) {
                                            ICatalogItem colorizable = (ICatalogItem) entityWithImage;
                                            colorizable.setIconImageType(editHelper.getLeftAction().itemType.code);
                                            colorizable.setIconImageColor(editHelper.getLeftAction().iconColor);
                                        }
                                    }

                                    // 2. Save large image
                                    if (rightEnabled) {
                                        // Drop the cached copies first
                                        final EntityImage.ServerImageType imageType = EntityImage.ServerImageType.SOURCE;
                                        final ResourceFromEntityImage resourceFromEntityImage = new ResourceFromEntityImage(entityImage, imageType);
                                        ImageManager.removeAllCached(resourceFromEntityImage.getKey());
                                        // The right picker has no item-type check, so any picture
                                        // that was not deleted adds SOURCE and caches its bitmap.
                                        if (editHelper.getRightAction().imagesDeleted) {
                                            entityImage.removeType(imageType);
                                        } else {
                                            entityImage.addType(imageType);

                                            // Now store caches
                                            ImageManager.transformAndCacheSource(new ResourceFromEntityImage(entityImage, imageType).getKey(), imageType, editHelper.getRightAction().bitmap);
                                        }
                                    }

                                    // The record counts as deleted once no types are left. For
                                    // example, a record holding only CROPPED whose left picture
                                    // was deleted ends up empty and deleted.
                                    entityImage.isDeleted = entityImage.getTypeList().size() <= 0;

                                    // 3. Save image object
                                    if (entityImage.id > 0 || entityImage.getTypeList().size() > 0) {
                                        EntityUtils.validateEntity(entityImage);
                                        EntityRepository.saveWithTimestamps(entityImage);
                                    }
                                } catch (Exception ex) {
                                    throw ex;
                                }

                                // The entity keeps a link only to a live image record. A deleted
                                // record is unlinked.
                                if (entityImage != null && !entityImage.isDeleted) {
                                    ((IEntityWithImage) entityWithImage).setImage(entityImage);
                                } else {
                                    ((IEntityWithImage) entityWithImage).setImage(null);
                                }
                            }
                        }
                    }
                }


                // 2. Save entity
                entityId = EntityRepository.saveWithTimestamps(entity);
                // The commit happens only after the repository save returns. entityId already
                // holds the saved id at this point, so finishWithResult can reload the row.
                entity.commitEdit();
            } catch (Exception ex) {
                // Any failure rolls back the entity's edit. A SyncException is reported with a
                // context prefix, for example "Entity class name: Product, Entity name: Soup - "
                // followed by its message. Other exceptions are reported as they are. Both are
                // rethrown so the lock failure callback can show them.
                entity.cancelEdit();
                if (ex instanceof SyncException) {
                    String logMsg = entity != null ? "Entity class name: " + entity.getClass().getSimpleName() + (entity instanceof IEntityWithName ? ", Entity name: " + ((IEntityWithName) entity).getName() : "") + " - " : "";
                    logMsg += ex.getMessage();
                    AppInitializer.reportSilentException(new Exception(logMsg));
                } else {
                    AppInitializer.reportSilentException(ex);
                }
                throw ex;
            }

            // Returns the same entity object, now committed.
            return entity;
        }
    }

    /**
     * Form values are applied to the entity only to ask hasChanges. The finally block runs
     * cancelEdit even if applyToEntity throws. A null entity is rejected with a
     * NullPointerException.
     */
    private boolean hasUnsavedChanges() throws Exception {
        if (entity == null) {
            throw new NullPointerException("The entity can't be null.");
        }

        boolean result;
        entity.beginEdit();
        try {
            editHelper.applyToEntity(entity);
            // The change check compares the applied form values with the entity's edit state.
            result = entity.hasChanges();
            // For image-bearing entities an enabled picker also counts as a change. For example,
            // hasChanges false with the left picker enabled still gives true.
            if (entity instanceof Business || entity instanceof IEntityWithImage) {
                result |= editHelper.isLeftEnabled();
                result |= editHelper.isRightEnabled();
            }
        } finally {
            entity.cancelEdit();
        }

        return result;
    }

    /**
     * Saves one image slot of a Business. When the picker is null or unchanged, the record passed
     * in is returned untouched, and that may be null.
     */
    private static EntityImage saveImage(PhotoPicker editHelper,
                                         EntityImage entityImage,
                                         EntityImage.ServerImageType type) throws Exception {
        // A new record is created only when there is a change to write into it.
        if (editHelper != null && editHelper.imagesChanged) {
            if (entityImage == null) {
                entityImage = new EntityImage();
                entityImage.userGuid = AppSession.getInstance().getDevice().userGuid;
                entityImage.guid = UUID.randomUUID().toString();
            }

            try {
                final ResourceFromEntityImage resourceFromEntityImage = new ResourceFromEntityImage(entityImage, type);
                ImageManager.removeAllCached(resourceFromEntityImage.getKey());
                // Unlike the left-picker path in saveEntity, there is no item-type check here: any
                // picture that was not deleted adds the type and caches its bitmap.
                if (editHelper.imagesDeleted) {
                    entityImage.removeType(type);
                } else {
                    entityImage.addType(type);

                    // Now store caches
                    ImageManager.transformAndCacheSource(new ResourceFromEntityImage(entityImage, type).getKey(), type, editHelper.bitmap);
                }


                // The record is marked deleted when its type list becomes empty.
                entityImage.isDeleted = entityImage.getTypeList().size() <= 0;

                // 3. Save image object
                if (entityImage.id > 0 || entityImage.getTypeList().size() > 0) {
                    EntityUtils.validateEntity(entityImage);
                    EntityRepository.saveWithTimestamps(entityImage);
                }
            } catch (Exception ex) {
                throw ex;
            }

            // A deleted record returns null, so the Business field is cleared.
            if (entityImage == null || entityImage.isDeleted) {
                return null;
            }
        }

        return entityImage;
    }

    // </editor-fold>

    // <editor-fold desc="Events handlers">

    @Override
    protected void onResume() {
        super.onResume();
        // The helper is reset on every resume, including the first one right after onCreate.
        editHelper.reset();
    }

    @Override
    public final void onLockMessage(String result) {
        // Called after a successful locked save. It shows the saved toast and returns the stored
        // entity to the caller.
        Toast.makeText(this, R.string.saved, Toast.LENGTH_SHORT).show();
        finishWithResult();
    }

    @Override
    public final void onLockFailure(Throwable exception) {
        // Shows the exception that saveEntity rethrew. The activity stays open so the user can
        // correct the form.
        ErrorHandler.showThrowable(this, exception);
    }

    // </editor-fold>

    // <editor-fold desc="Helper methods">

    public static void startAdd(final Activity activity, final Class<? extends BaseEntity> entityClass, final Folder category) {
        // The license check and the launch run inside the callback handed to
        // ImageEditorHelper.ensureSynced.
        ImageEditorHelper.ensureSynced(
                activity,
                new Callable() {
                    public Object call() throws Exception {
                        // Each rule applies when the class is that type or one of its supertypes,
                        // through isAssignableFrom. Menu needs CATALOG_ADD_NEW and Business needs
                        // BUSINESS_ADD_NEW. Product, Folder and Table also pass when SignInManager
                        // reports disconnected, otherwise they need CATALOG_EDIT or BUSINESS_EDIT.
                        // For example, adding a Product while disconnected needs no license.
                        if ((!entityClass.isAssignableFrom(Menu.class)
                                || LicenseChecker.hasLicense(BaseLicense.LicenseTypeEnum.CATALOG_ADD_NEW))
                                && (!entityClass.isAssignableFrom(Business.class)
                                || LicenseChecker.hasLicense(BaseLicense.LicenseTypeEnum.BUSINESS_ADD_NEW))
                                && (!entityClass.isAssignableFrom(Product.class)
                                || SignInManager.isDisconnected()
                                || LicenseChecker.hasLicense(BaseLicense.LicenseTypeEnum.CATALOG_EDIT))
                                && (!entityClass.isAssignableFrom(Folder.class)
                                || SignInManager.isDisconnected()
                                || LicenseChecker.hasLicense(BaseLicense.LicenseTypeEnum.CATALOG_EDIT))
                                && (!entityClass.isAssignableFrom(Table.class)
                                || SignInManager.isDisconnected()
                                || LicenseChecker.hasLicense(BaseLicense.LicenseTypeEnum.BUSINESS_EDIT))) {
                            // Business creation goes to its own activity instead of this one.
                            if (entityClass.isAssignableFrom(Business.class)) {
                                BusinessEditActivity.startCreate(activity);
                            } else {
                                final Intent intent = createIntent(activity, entityClass, 0, category);
                                // Adds are launched with id 0 and request code 513. Edits use 515.
                                activity.startActivityForResult(intent, 513);
                            }
                        } else {
                            Navigator.showWarning(activity, activity.getString(R.string.no_license_to_realize_this_action));
                        }

                        return null;
                    }
                },
                null
        );
    }

    public static void startAddInCurrentFolder(Activity activity, Class<? extends BaseEntity> entityClass) {
        // Passes the root folder from FolderUtils as the category.
        startAdd(activity, entityClass, FolderUtils.getRootFolder());
    }

    public static void startEdit(final Activity activity, final BaseEntity entity) {
        ImageEditorHelper.ensureSynced(
                activity,
                new Callable() {
                    public Object call() throws Exception {
                        // Same rules as startAdd for Product, Folder and Table. There are no Menu
                        // or Business rules at this stage.
                        if ((!entity.getClass().isAssignableFrom(Product.class)
                                || SignInManager.isDisconnected()
                                || LicenseChecker.hasLicense(BaseLicense.LicenseTypeEnum.CATALOG_EDIT))
                                && (!entity.getClass().isAssignableFrom(Folder.class)
                                || SignInManager.isDisconnected()
                                || LicenseChecker.hasLicense(BaseLicense.LicenseTypeEnum.CATALOG_EDIT))
                                && (!entity.getClass().isAssignableFrom(Table.class)
                                || SignInManager.isDisconnected()
                                || LicenseChecker.hasLicense(BaseLicense.LicenseTypeEnum.BUSINESS_EDIT))
                        ) {
                            final Class<? extends BaseEntity> entityClass;
                            // An entity without a stored id is handled as an add with no folder,
                            // so it goes through startAdd's checks as well.
                            if (entity.id == 0) {
                                entityClass = (Class<? extends BaseEntity>) entity.getClass();
                                startAdd(activity, entityClass, null);
                            } else if (entity instanceof Business) {
                                // Saved Business entities are edited in their own activity.
                                BusinessEditActivity.startEdit(activity, (Business) entity);
                            } else {
                                final Intent intent = createIntent(activity, entity.getClass(), entity.id, null);
                                // The id is passed so onCreate loads the stored row. No folder is
                                // passed.
                                activity.startActivityForResult(intent, 515);
                            }
                        } else {
                            Navigator.showWarning(activity, activity.getString(R.string.no_license_to_realize_this_action));
                        }

                        return null;
                    }
                },
                null
        );
    }

    private void finishWithResult() {
        // Reloads the entity by entityId rather than returning the in-memory object, and returns
        // it as a Parcelable extra with RESULT_OK.
        BaseEntity entity = EntityRepository.getById(entityClass, entityId);
        Intent data = new Intent();
        data.putExtra("ENTITY", (Parcelable) entity);
        setResult(RESULT_OK, data);
        finish();
    }

    // </editor-fold>
}
