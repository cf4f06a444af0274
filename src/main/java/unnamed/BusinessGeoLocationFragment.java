/*
 * Binds a business's location fields to an edit screen and writes them back: country, state, city,
 * address, latitude, longitude and time zone. onActivityCreated resolves the business id the same
 * way as the other panels, looks up the views, adds validators and fills the fields from the
 * loaded business. The map button builds a temporary Business from the activity's current form and
 * opens it on a map. validate checks all six text fields, and applyToEntity copies them and the
 * chosen time zone id into the Business.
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
import android.widget.Spinner;

import com.andreabaccega.widget.FormEditText;
import com.ixlara.ecat.activity.BusinessEditActivity;
import com.ixlara.ecat.core.data.domainentities.BaseEntity;
import com.ixlara.ecat.core.data.domainentities.Business;
import com.ixlara.ecat.core.data.domainentities.dtos.BusinessDTO;
import com.ixlara.ecat.core.data.domainentities.dtos.BusinessParamsDTO;

public class BusinessGeoLocationFragment extends Fragment implements EntityPanel
{
    private static final String TAG = BusinessGeoLocationFragment.class.getSimpleName();
	/**
	 * Cleared in every onCreateView, so onActivityCreated always looks up the views of the current
	 * layout.
	 */
	private GeoLocationViews views;
    /**
     * Id of the business being edited. It is resolved from saved state or the arguments, as in
     * onCreate and onActivityCreated.
     */
    private Integer entityId;

    public static Bundle createArguments(Integer entityId) {
        Bundle b = new Bundle();
        if (entityId != null)
            b.putInt("ENTITY_ID", entityId);
        return b;
    }

    @Override
	public final int getLayoutId() { return R.string.geographical_location; }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        entityId = savedInstanceState == null ? null : savedInstanceState.getInt("ENTITY_ID");
        super.onCreate(savedInstanceState);
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
		
        // Clearing the holder here forces a fresh lookup, because the inflated views below are new
        // objects.
        views = null;
    	return inflater.inflate(R.layout.business_edit_geo_location, container, false);
    }
	
	@Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        if (entityId == null)
        {
        	Bundle intent = getArguments();
        	// Bundle.getInt returns 0 when ENTITY_ID is missing, so an argument Bundle without the
        	// key gives an id of 0.
        	entityId = intent != null ? intent.getInt("ENTITY_ID") : null;
        }
    	
        if (views == null)
    	{
    		views = new GeoLocationViews();
            views.countryField = (FormEditText)getView().findViewById(R.id.txt_country);
            views.stateField = (FormEditText)getView().findViewById(R.id.txt_state);
            views.cityField = (FormEditText)getView().findViewById(R.id.txt_city);
            views.addressField = (FormEditText)getView().findViewById(R.id.txt_address);
            views.latitudeField = (FormEditText)getView().findViewById(R.id.txt_latitude);
            views.longitudeField = (FormEditText)getView().findViewById(R.id.txt_longitude);
            views.locationButton = getView().findViewById(R.id.btn_location_on_map);
            views.timeZoneSpinner = ((Spinner)getView().findViewById(R.id.lst_time_zone));
    	}
        
        // Latitude gets the numeric validators and longitude the numeric-code validators. Each
        // text field gets its own AndValidator group.
        views.countryField.addValidator(new AndValidator(Business.Validators.getShortTextValidators()));
        views.stateField.addValidator(new AndValidator(Business.Validators.getTitleValidators()));
        views.cityField.addValidator(new AndValidator(Business.Validators.getLabelValidators()));
        views.addressField.addValidator(new AndValidator(Business.Validators.getAnyText100Validators()));
        views.latitudeField.addValidator(new AndValidator(Business.Validators.getNumericValidators()));
        views.longitudeField.addValidator(new AndValidator(Business.Validators.getNumericCodeValidators()));
        // The map button works on the unsaved form: a fresh Business is filled by the host
        // activity's populateBusiness, copied into a BusinessDTO and passed to Navigator.openMap.
        // Any exception, including a failed cast when the host is not a BusinessEditActivity, is
        // shown as an error dialog.
        views.locationButton.setOnClickListener(new View.OnClickListener()
        {
			@Override
			public void onClick(View v)
			{
				try
				{
					Business business = new Business();
					((BusinessEditActivity)getActivity()).populateBusiness(business);
					
					BusinessDTO dto = new BusinessDTO();
					dto.copyFrom(business, false);
					Navigator.openMap(getActivity(), dto);
				}
				catch (Exception ex)
				{
					DialogHelper.showError(getActivity(), ex);
				}
			}
        });

        // Loads the business for entityId and copies its location fields into the views.
        Business business = BusinessEditActivity.loadBusiness(entityId);
        
    	views.countryField.setText(business.country);
    	views.stateField.setText(business.state);
    	views.cityField.setText(business.city);
    	views.addressField.setText(business.address);
    	// Coordinates are shown with Double.toString; for example, 0.0 is shown as "0.0".
    	// applyToEntity parses this text back.
    	views.latitudeField.setText(Double.toString(business.lat));
    	views.longitudeField.setText(Double.toString(business.lng));
    	
    	getActivity();
    	// The spinner is filled and preselected from the TIME_ZONE_ID string stored in the
    	// business params.
    	TimeZoneHelper.populateTimeZones(views.timeZoneSpinner, business.getBusinessParams()
                .getStringParam(BusinessParamsDTO.ParamType.TIME_ZONE_ID));
        
        super.onActivityCreated(savedInstanceState);
	}

	@Override
	public final boolean validate()
	{
		 // The single & avoids short-circuiting, so all six fields are tested and each invalid one
		 // shows its error.
		 return
			views.countryField.testValidity() & views.stateField.testValidity() & views.cityField.testValidity() &
			views.addressField.testValidity() & views.latitudeField.testValidity() & views.longitudeField.testValidity();
	}
		
	@Override
	public final void applyToEntity(FragmentActivity activity, BaseEntity b) throws Exception
	{
		Business business = ((Business)b);
		business.country = views.countryField.getText().toString();
		business.state = views.stateField.getText().toString();
		business.city = views.cityField.getText().toString();
		business.address = views.addressField.getText().toString();
		// Double.parseDouble throws NumberFormatException on text it cannot parse, and that
		// exception leaves this method through its throws clause. Calling validate first limits
		// this to text the numeric validators accept.
		business.lat = Double.parseDouble(views.latitudeField.getText().toString());
		business.lng = Double.parseDouble(views.longitudeField.getText().toString());
        BusinessParamsDTO businessParams = business.getBusinessParams();

        // The selected row's zone id is stored as TIME_ZONE_ID, and the params are set back on the
        // business.
        TimeZoneHelper.TimeZoneEntry tzEntry = (TimeZoneHelper.TimeZoneEntry)views.timeZoneSpinner.getSelectedItem();
        businessParams.putParam(BusinessParamsDTO.ParamType.TIME_ZONE_ID, tzEntry.zone.getID());
        business.setBusinessParams(businessParams);
	}

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        // Saved so that onCreate can restore the id when the fragment is recreated.
        outState.putInt("ENTITY_ID", entityId);
        super.onSaveInstanceState(outState);
    }

    /**
     * This panel starts no activities whose results it needs, so it ignores all results.
     */
    @Override
    public final void handleResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * Views looked up in onActivityCreated. All six text fields are FormEditText, so they can be
     * validated.
     */
    public static final class GeoLocationViews
    {
    	public FormEditText countryField;
    	public FormEditText stateField;
    	public FormEditText cityField;
    	public FormEditText addressField;
    	public FormEditText latitudeField;
    	public FormEditText longitudeField;
    	public View locationButton;
    	public Spinner timeZoneSpinner;
    }
}
