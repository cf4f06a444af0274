/*
 * Binds the general settings of one business (name, description, fancy name, catalog, business
 * type, catalog display name and two images) to an edit screen and writes them back. onCreate and
 * onActivityCreated resolve the business id, look up the views, add validators, fill both spinners
 * and copy the loaded business into the fields. Two PhotoPicker handlers own the icon and
 * background images. handleResult routes activity results to whichever handler has isActive set,
 * or reloads the catalog list. The handlers' state goes through the same Bundle as the id, and
 * onDestroy releases them. validate and applyToEntity form the panel contract: check every field,
 * then copy the fields into a Business.
 */
package unnamed;

import com.andreabaccega.formedittextvalidator.AndValidator;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.andreabaccega.widget.FormEditText;
import com.ixlara.ecat.activity.BusinessEditActivity;
import com.ixlara.ecat.commonui.fragment.BaseAppCompatActivity;
import com.ixlara.ecat.core.data.domainentities.BaseBusiness;
import com.ixlara.ecat.core.data.domainentities.BaseEntity;
import com.ixlara.ecat.core.data.domainentities.Business;
import com.ixlara.ecat.core.data.domainentities.EntityImage;
import com.ixlara.ecat.core.data.domainentities.Menu;
import com.ixlara.ecat.core.data.domainentities.dtos.BusinessParamsDTO;
import com.ixlara.ecat.core.data.domainentities.interfaces.IEntityWithKey;

import java.util.ArrayList;
import java.util.List;

public class BusinessGeneralConfigFragment extends Fragment implements EntityPanel
{
    private static final String TAG = BusinessGeneralConfigFragment.class.getSimpleName();

    /**
     * View holder filled in onActivityCreated. It is rebuilt when the fragment's view hierarchy is
     * new, otherwise kept.
     */
    private GeneralConfigViews views;
    /**
     * Id of the business being edited. onCreate reads it from saved state; otherwise
     * onActivityCreated reads it from the fragment arguments. It is written back in
     * onSaveInstanceState.
     */
    private Integer entityId;
    /**
     * Image editor for the small-image layout. It is created in every onActivityCreated, released
     * and set to null in onDestroy, and null-checked everywhere else.
     */
    public PhotoPicker iconImageHandler;
    public PhotoPicker backgroundImageHandler;

    /**
     * With a null id the key is left out, so the returned Bundle is empty. Reading it later with
     * getInt gives 0. For example, createArguments(7) yields ENTITY_ID=7.
     */
    public static Bundle createArguments(Integer entityId) {
        Bundle b = new Bundle();
        if (entityId != null)
            b.putInt("ENTITY_ID", entityId);
        return b;
    }

    /**
     * Returns a string resource id (the general configuration text), not a layout resource.
     */
    @Override
	public final int getLayoutId() { return R.string.general_configuration; }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        // On a first start there is no saved state, so entityId stays null until onActivityCreated
        // reads the arguments.
        entityId = savedInstanceState == null ? null : savedInstanceState.getInt("ENTITY_ID");
        super.onCreate(savedInstanceState);
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
		
    	// attachToRoot is false because the fragment manager adds the returned view to the
    	// container itself.
    	return inflater.inflate(R.layout.business_edit_general_config, container, false);
    }
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        if (entityId == null)
        {
        	// Bundle.getInt returns 0 when ENTITY_ID is absent, so arguments made from
        	// createArguments(null) give an id of 0 rather than null.
        	Bundle intent = getArguments();
        	entityId = intent != null ? intent.getInt("ENTITY_ID") : null;
        }
    	
        // Views are looked up again whenever the fragment's view has been recreated, and reused
        // otherwise.
        if (views == null || views.nameView != getView().findViewById(R.id.txt_name))
    	{
    		views = new GeneralConfigViews();
            views.nameView = (EditText) getView().findViewById(R.id.txt_name);
            views.descriptionView = (EditText) getView().findViewById(R.id.txt_description);
            views.fancyNameLayout = getView().findViewById(R.id.lyt_fancy_name);
            views.fancyNameText = (EditText) getView().findViewById(R.id.txt_fancy_name);
            views.catalogLayout = getView().findViewById(R.id.lyt_catalog_list);
            views.catalogSpinner = (Spinner) getView().findViewById(R.id.catalog_list);
            views.addCatalogButton = getView().findViewById(R.id.btn_add_catalog);
            views.businessTypeLayout = getView().findViewById(R.id.lyt_business_type_list);
            views.businessTypeSpinner = (Spinner) getView().findViewById(R.id.business_type_list);
            views.catalogNameToShowLayout = getView().findViewById(R.id.lyt_catalog_name_to_show);
            views.catalogNameToShowText = (EditText) getView().findViewById(R.id.txt_catalog_name_to_show);
    		views.smallImageLayout = getView().findViewById(R.id.lyt_small_image);
            views.largeImageLayout = getView().findViewById(R.id.lyt_large_image);
    	}
    	
        // Optional sections are shown only when the app version supports them
        AppBootstrap.getAppVersion();
    	// GONE rather than INVISIBLE, so a disabled section also takes no space in the layout.
    	views.fancyNameLayout.setVisibility(AppVersionChecks.isFancyNameEnabled()
                ? View.VISIBLE : View.GONE);

        AppBootstrap.getAppVersion();
        views.catalogLayout.setVisibility(AppVersionChecks.isCatalogListEnabled()
                ? View.VISIBLE : View.GONE);
        
        AppBootstrap.getAppVersion();
        views.businessTypeLayout.setVisibility(AppVersionChecks.isBusinessTypeEnabled()
                ? View.VISIBLE : View.GONE);

        AppBootstrap.getAppVersion();
        views.catalogNameToShowLayout.setVisibility(AppVersionChecks.isCatalogNameToShowEnabled()
                ? View.VISIBLE : View.GONE);
        ((FormEditText)views.nameView).addValidator(new AndValidator(Business.Validators.getRequiredShortTextValidators()));
        ((FormEditText)views.descriptionView).addValidator(new AndValidator(Business.Validators.getLongTextValidators()));
        ((FormEditText)views.fancyNameText).addValidator(new AndValidator(Business.Validators.getText70Validators()));
        ((FormEditText)views.catalogNameToShowText).addValidator(new AndValidator(Business.Validators.getText50Validators()));
        // The add-catalog button is bound through DialogHelper for the Menu entity type. Its
        // visibility is set further down.
        DialogHelper.bindEntityClick((BaseAppCompatActivity)getActivity(), views.addCatalogButton, Menu.class);
        
        // The icon editor gets a drawable of the configured primary color as its default image and
        // the BIGGER_SQUARE image type. The background editor below gets the default background
        // drawable and LARGE_SQUARE.
        iconImageHandler = ImageEditorHelper.bindImageEditor(getActivity(), views.smallImageLayout,
                R.string.app_icon,
                getResources().getDrawable(AppInitializer.getAppConfig().getPrimaryColor()),
                EntityImage.ClientImageType.BIGGER_SQUARE, true,
                false,
                null);
        backgroundImageHandler = ImageEditorHelper.bindImageEditor(getActivity(), views.largeImageLayout,
                R.string.app_bg,
                BackgroundImageHelper.getDefaultBackgroundDrawable(),
                EntityImage.ClientImageType.LARGE_SQUARE, false,
                false,
                null);

        // Catalog editing is allowed only when there is no current business or when the edited id
        // differs from the current business's id. When they match, the add button is hidden and
        // the spinner is locked.
        if (BusinessManager.getCurrentBusiness() == null ||
                entityId != BusinessManager.getCurrentBusiness().id)
        {
            views.addCatalogButton.setVisibility(View.VISIBLE);
            views.catalogSpinner.setEnabled(true);
        }
        else
        {
            views.addCatalogButton.setVisibility(View.GONE);
            views.catalogSpinner.setEnabled(false);
        }
        
        // Lists the catalogs (Menu entities) queried for the device's user guid from the current
        // AppSession.
        DialogHelper.fillEntitySpinner(
                views.catalogSpinner, Menu.class, R.string.catalogs,
        		new QueryParam("userGuid",
                               AppSession.getInstance().getDevice().userGuid));

        // The rows are added in a fixed order, so position 0 is always OTHER.
        List<BusinessTypeItem> rows = new ArrayList<BusinessTypeItem>();

        rows.add(new BusinessTypeItem(BaseBusiness.BusinessType.OTHER));
        rows.add(new BusinessTypeItem(BaseBusiness.BusinessType.HOTEL));
        rows.add(new BusinessTypeItem(BaseBusiness.BusinessType.RESTAURANT));
        rows.add(new BusinessTypeItem(BaseBusiness.BusinessType.BAR));
        
        DialogHelper.fillSpinner(views.businessTypeSpinner, R.string.business_types, rows.toArray());
        
        // Loads the business for entityId, which may be 0 when no id was given, and copies its
        // fields and params into the views.
        Business business = BusinessEditActivity.loadBusiness(entityId);

    	views.nameView.setText(business.name);
        views.descriptionView.setText(business.description);
        views.fancyNameText.setText(business.fancyName);
        views.catalogNameToShowText.setText(
                business.getBusinessParams().getStringParam(BusinessParamsDTO.ParamType.CATALOG_NAME_TO_SHOW));

        DialogHelper.selectEntity(views.catalogSpinner,  business.getMenu());
        // BusinessTypeItem.getId returns the type's code value, which is the key passed here.
        // Rebuilding the type via fromCodeValue first makes the key come from a known type.
        DialogHelper.selectKeyOrPosition(views.businessTypeSpinner,
        		BaseBusiness.BusinessType.fromCodeValue(business.type).mCodeValue, 0);
        // The holder keeps the loaded business; the image handlers below cast it back to Business.
        views.entity = business;

        // Each handler is attached to the business and to that business's current image before any
        // saved state is applied.
        if (iconImageHandler != null) {
            iconImageHandler.setEntity(views.entity, ((Business)views.entity).getIconImage());
        }
        if (backgroundImageHandler != null) {
            backgroundImageHandler.setEntity(views.entity, ((Business)views.entity).getBgImage());
        }
        // State is restored only on recreation, when a saved Bundle exists, and only after
        // setEntity has run.
        if (iconImageHandler != null && savedInstanceState != null) {
            iconImageHandler.restoreState(savedInstanceState);
        }
        if (backgroundImageHandler != null && savedInstanceState != null) {
            backgroundImageHandler.restoreState(savedInstanceState);
        }

        super.onActivityCreated(savedInstanceState);
	}

    @Override
    public void onResume()
    {
        // Refreshes both images each time the fragment resumes, e.g. after an image activity
        // returns. The null checks cover handlers already released in onDestroy.
        if (iconImageHandler != null)
            iconImageHandler.refreshImage();
        if (backgroundImageHandler != null)
            backgroundImageHandler.refreshImage();
        super.onResume();
    }

	@Override
	public final boolean validate()
	{
		// The single & avoids short-circuiting, so testValidity runs on every field and each
		// invalid one shows its own error instead of stopping at the first failure.
		boolean b =
		((FormEditText)views.nameView).testValidity() & ((FormEditText)views.descriptionView).testValidity() &
        ((FormEditText)views.fancyNameText).testValidity();


        return ((FormEditText)views.catalogNameToShowText).testValidity() & b;
	}
	
	@Override
	public final void applyToEntity(FragmentActivity activity, BaseEntity b) throws Exception
	{
		// The cast throws ClassCastException if the entity passed in is not a Business.
		Business business = (Business)b;

        business.name = views.nameView.getText().toString();
		business.description = views.descriptionView.getText().toString();
        business.fancyName = views.fancyNameText.getText().toString();
        // A selected catalog with an id of 0 or below clears the business's menu. For example, id
        // 0 stores null and id 12 stores that Menu.
        Menu catalog = (Menu) views.catalogSpinner.getSelectedItem();
        business.setMenu(catalog.id <= 0 ? null : catalog);
        // The selected row's code value is passed through fromCodeValue to get the type that
        // setType stores.
        business.setType(
                BaseBusiness.BusinessType.fromCodeValue(
                		((BusinessTypeItem)views.businessTypeSpinner.getSelectedItem())
                		.businessType.mCodeValue));
        // The params object is read, given the new catalog display name, and set back on the
        // business.
        BusinessParamsDTO dto = business.getBusinessParams();
        dto.putParam(BusinessParamsDTO.ParamType.CATALOG_NAME_TO_SHOW,
                views.catalogNameToShowText.getText().toString());
        business.setBusinessParams(dto);
	}

    @Override
    public final void handleResult(int requestCode, int resultCode, Intent data)
    {
        // A cancelled result clears isActive on both handlers, so later results are not routed to
        // a handler whose action was abandoned.
        if (resultCode == android.app.Activity.RESULT_CANCELED)
        {
            if (iconImageHandler != null) {
                iconImageHandler.isActive = false; // cancel action
            }
            if (backgroundImageHandler != null) {
                backgroundImageHandler.isActive = false; // cancel action
            }
            return;
        }

        // Any result code other than OK or CANCELED is ignored.
        if (resultCode != android.app.Activity.RESULT_OK) {
            return;
        }

        if (data != null) {
            data.getExtras();
        }

        // For 257, 258 and 259 the icon handler is checked first, so if both handlers are active
        // only the icon handler gets the result. 257 loads the photo from file, 258 passes the
        // picked-image data, and 259 passes the crop data.
        switch (requestCode) {
            case 257:
                if (iconImageHandler != null && iconImageHandler.isActive) {
                    iconImageHandler.loadPhotoFromFile();
                } else if (backgroundImageHandler != null && backgroundImageHandler.isActive) {
                    backgroundImageHandler.loadPhotoFromFile();
                }
                break;
            case 258:
                if (iconImageHandler != null && iconImageHandler.isActive) {
                    iconImageHandler.onPickedImage(data);
                } else if (backgroundImageHandler != null && backgroundImageHandler.isActive) {
                    backgroundImageHandler.onPickedImage(data);
                }
                break;
            case 259:
                if (iconImageHandler != null && iconImageHandler.isActive) {
                    iconImageHandler.handleCropResult(data);
                } else if (backgroundImageHandler != null && backgroundImageHandler.isActive) {
                    backgroundImageHandler.handleCropResult(data);
                }
                break;
            // The current selection is read before the refill so that selectEntity can reselect
            // the same catalog in the new list.
            case 513:
            case 515: {
                // Reload the catalog list, keeping the current selection
                Menu catalog = (Menu) views.catalogSpinner.getSelectedItem();

                DialogHelper.fillEntitySpinner(views.catalogSpinner, Menu.class, R.string.catalogs,
                        new QueryParam("userGuid",
                                AppSession.getInstance().getDevice().userGuid));
                ((ArrayAdapter)views.catalogSpinner.getAdapter()).notifyDataSetChanged();
                DialogHelper.selectEntity(views.catalogSpinner, catalog);
                break;
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // The handlers write their state into the same Bundle that onActivityCreated later passes
        // to restoreState.
        outState.putInt("ENTITY_ID", entityId);
        if (iconImageHandler != null) {
            iconImageHandler.saveState(outState);
        }
        if (backgroundImageHandler != null) {
            backgroundImageHandler.saveState(outState);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy()
    {
        // Each handler is told whether the activity is finishing, then dropped. After this,
        // hasUnsavedIcon and hasUnsavedBackground return false.
        if (iconImageHandler != null) {
            iconImageHandler.release(getActivity().isFinishing());
            iconImageHandler = null;
        }
        if (backgroundImageHandler != null) {
            backgroundImageHandler.release(getActivity().isFinishing());
            backgroundImageHandler = null;
        }

        super.onDestroy();
    }

    public final boolean hasUnsavedIcon()
    {
        // True only while the icon handler exists and reports imagesChanged.
        return iconImageHandler != null && iconImageHandler.imagesChanged;
    }

    public final boolean hasUnsavedBackground()
    {
        return backgroundImageHandler != null && backgroundImageHandler.imagesChanged;
    }

	/**
	 * Holder for the views looked up in onActivityCreated. nameView, descriptionView and entity
	 * are not declared here; they come from ViewHolders.SortableRowHolder.
	 */
	public static final class GeneralConfigViews extends ViewHolders.SortableRowHolder
	{
        public View fancyNameLayout;
        public TextView fancyNameText;
        public View catalogLayout;
        public Spinner catalogSpinner;
        public View addCatalogButton;
        public View businessTypeLayout;
        public Spinner businessTypeSpinner;
        public View smallImageLayout;
        public View largeImageLayout;
        public View catalogNameToShowLayout;
        public TextView catalogNameToShowText;
	}

    /**
     * Spinner row that wraps a business type. Its label comes from toString and its key from the
     * type's code value.
     */
    static final class BusinessTypeItem implements IEntityWithKey
    {
    	BaseBusiness.BusinessType businessType;
    	
    	public BusinessTypeItem(BaseBusiness.BusinessType t) {
    		businessType = t;
    	}
    	
    	@Override
    	public final String toString()
    	{

    		// A title resource id of -2 has no string behind it, so the fixed label "Unrecognized"
    		// is shown instead of loading a resource.
    		if (businessType.getTitleResId() == -2)
			{
    			return "Unrecognized";
			}
    		return AppInitializer.getApplication().getString(businessType.getTitleResId());
    	}
    	
    	@Override
    	public final int getId() { return businessType.mCodeValue; }

    	@Override
    	public final void setId(int id) {
    		// The key is derived from the wrapped type, so it cannot be changed.
    		throw new UnsupportedOperationException("Not implemented");
    	}
    }
}
