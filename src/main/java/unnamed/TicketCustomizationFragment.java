/*
 * Fragment panel that shows and edits a business's ticket options: checkboxes for icon, address,
 * phone, email, header and footer, plus free header and footer text. The business id comes from
 * saved state or else from the arguments built by newArguments. onActivityCreated loads that
 * business, attaches validators to the two text fields and fills every view from its params.
 * validate and applyToEntity read the looked-up views, so they depend on onActivityCreated having
 * run first. applyToEntity writes each value back into the Business params.
 */
package unnamed;

import com.andreabaccega.formedittextvalidator.AndValidator;
import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.andreabaccega.widget.FormEditText;
import com.ixlara.ecat.activity.BusinessEditActivity;
import com.ixlara.ecat.core.data.domainentities.BaseEntity;
import com.ixlara.ecat.core.data.domainentities.Business;
import com.ixlara.ecat.core.data.domainentities.dtos.BusinessParamsDTO;

public class TicketCustomizationFragment extends android.support.v4.app.Fragment implements EntityPanel
{
	private static final String tag = TicketCustomizationFragment.class.getSimpleName();

	/**
	 * Holds the child views that were looked up, so findViewById runs only once per fragment
	 * view.
	 */
	public static final class TicketViews
	{
		public CheckBox showIconCheckBox, showAddressCheckBox, showPhoneCheckBox, showEmailCheckBox, showHeaderCheckBox, showFooterCheckBox;
		public TextView headerText, footerText;
	}
	
	private TicketViews views;
	/**
	 * Stays null only when neither saved state nor arguments exist; otherwise it holds the saved
	 * or argument id.
	 */
	private Integer entityId;
	
	/**
	 * Builds the argument bundle that onActivityCreated reads; a null id leaves the key out, so
	 * getInt there yields 0 rather than null.
	 */
	public static android.os.Bundle newArguments(Integer entityId)
	{
		android.os.Bundle bundle = new android.os.Bundle();
		if (entityId != null)
		{
			bundle.putInt("ENTITY_ID", entityId);
		}		

		return bundle;
	}

	@Override
	public final int getLayoutId()
	{
		return R.string.ticket_customization;
	}

	@Override
	public void onCreate(android.os.Bundle savedInstanceState) 
	{

		// Restores the id written by onSaveInstanceState; a non-null value here stops
		// onActivityCreated from reading the arguments.
		this.entityId = savedInstanceState == null? null : savedInstanceState.getInt("ENTITY_ID");
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, android.os.Bundle savedInstanceState) 
	{
		// Clearing the holder makes onActivityCreated look the children up again in the newly
		// inflated view instead of keeping references into an earlier view.
		views = null;
		return inflater.inflate(R.layout.business_edit_ticket_customization, container, false);
	}

	@Override
	public void onActivityCreated(android.os.Bundle savedInstanceState) 
	{
		android.os.Bundle args = getArguments();
		// With arguments present but no id key, Bundle.getInt returns 0, so the id becomes 0
		// rather than null.
		if (this.entityId == null) this.entityId = args == null? null : args.getInt("ENTITY_ID");
		
		if (views == null) 
		{
			views = new TicketViews();
			views.showIconCheckBox = (CheckBox)getView().findViewById(R.id.chk_show_business_icon);
			views.showAddressCheckBox = (CheckBox)getView().findViewById(R.id.chk_show_business_address);
			views.showPhoneCheckBox = (CheckBox)getView().findViewById(R.id.chk_show_business_main_phone);
			views.showEmailCheckBox = (CheckBox)getView().findViewById(R.id.chk_show_business_contact_email);
			views.showHeaderCheckBox = (CheckBox)getView().findViewById(R.id.chk_show_free_text_header);
			views.headerText = (EditText)getView().findViewById(R.id.txt_free_text_header);
			views.showFooterCheckBox = (CheckBox)getView().findViewById(R.id.chk_show_free_text_footer);			
			views.footerText = (EditText)getView().findViewById(R.id.txt_free_text_footer);
		}

		((FormEditText)views.headerText).addValidator(new AndValidator(Business.Validators.getNotes70Validators()));
		((FormEditText)views.footerText).addValidator(new AndValidator(Business.Validators.getDescription70Validators()));
		
		// The resolved id passed here may be null or 0, as traced above.
		Business business = BusinessEditActivity.loadBusiness(this.entityId);
		
		// Each view is set from its matching params entry, so the screen reflects the stored
		// ticket settings each time the activity is created.
		views.showIconCheckBox.setChecked(business.getBusinessParams().getBooleanParam(BusinessParamsDTO.ParamType.TICKET_SHOW_BUSINESS_ICON));
		views.showAddressCheckBox.setChecked(business.getBusinessParams().getBooleanParam(BusinessParamsDTO.ParamType.TICKET_SHOW_BUSINESS_ADDRESS));
		views.showPhoneCheckBox.setChecked(business.getBusinessParams().getBooleanParam(BusinessParamsDTO.ParamType.TICKET_SHOW_BUSINESS_MAIN_PHONE));
		views.showEmailCheckBox.setChecked(business.getBusinessParams().getBooleanParam(BusinessParamsDTO.ParamType.TICKET_SHOW_BUSINESS_CONTACT_EMAIL));
		views.showHeaderCheckBox.setChecked(business.getBusinessParams().getBooleanParam(BusinessParamsDTO.ParamType.TICKET_SHOW_FREE_TEXT_HEADER));
		views.headerText.setText(business.getBusinessParams().getStringParam(BusinessParamsDTO.ParamType.TICKET_FREE_TEXT_HEADER));
		views.showFooterCheckBox.setChecked(business.getBusinessParams().getBooleanParam(BusinessParamsDTO.ParamType.TICKET_SHOW_FREE_TEXT_FOOTER));
		views.footerText.setText(business.getBusinessParams().getStringParam(BusinessParamsDTO.ParamType.TICKET_FREE_TEXT_FOOTER));
		
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public final boolean validate() 
	{
		// Non-short-circuit '&' runs both validators
		return ((FormEditText)views.headerText).testValidity() & ((FormEditText)views.footerText).testValidity();
	}	
	
	@Override
	public final void applyToEntity(FragmentActivity activity, BaseEntity entity)throws Exception
	{
		// A ClassCastException results for anything that is not a Business; the params object is
		// read, given eight entries from the current views, then set back.
		Business b = (Business) entity;
		
		BusinessParamsDTO gson = b.getBusinessParams();
		
		gson.putParam(BusinessParamsDTO.ParamType.TICKET_SHOW_BUSINESS_ICON, views.showIconCheckBox.isChecked());
		gson.putParam(BusinessParamsDTO.ParamType.TICKET_SHOW_BUSINESS_ADDRESS, views.showAddressCheckBox.isChecked());
		gson.putParam(BusinessParamsDTO.ParamType.TICKET_SHOW_BUSINESS_MAIN_PHONE, views.showPhoneCheckBox.isChecked());
		gson.putParam(BusinessParamsDTO.ParamType.TICKET_SHOW_BUSINESS_CONTACT_EMAIL, views.showEmailCheckBox.isChecked());
		gson.putParam(BusinessParamsDTO.ParamType.TICKET_SHOW_FREE_TEXT_HEADER, views.showHeaderCheckBox.isChecked());
		gson.putParam(BusinessParamsDTO.ParamType.TICKET_FREE_TEXT_HEADER,  views.headerText.getText().toString());
		gson.putParam(BusinessParamsDTO.ParamType.TICKET_SHOW_FREE_TEXT_FOOTER, views.showFooterCheckBox.isChecked());
		gson.putParam(BusinessParamsDTO.ParamType.TICKET_FREE_TEXT_FOOTER,  views.footerText.getText().toString());
		
		b.setBusinessParams(gson);
	}

	@Override
	public final void handleResult(int requestCode, int resultCode,	Intent resultData) {}

	@Override
	public void onSaveInstanceState(android.os.Bundle outState)
	{
		// Stores the resolved id so that onCreate can restore it when the fragment is recreated.
		outState.putInt("ENTITY_ID", this.entityId);
		super.onSaveInstanceState(outState);
	}
}
