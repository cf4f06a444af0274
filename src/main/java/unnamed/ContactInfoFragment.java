/*
 * Hosts the contact section of a business edit screen: it loads a business by id, shows five
 * contact fields in validated form inputs, and copies the edited text back into a business entity.
 * The id comes from saved instance state first, then from the fragment arguments built by
 * newArguments. The holder of view references is built in onActivityCreated and is reused by
 * validate and applyToEntity, so those two must only run after the view exists. Every getView()
 * lookup assumes the layout inflated in onCreateView holds all five inputs as FormEditText
 * widgets.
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
import android.widget.EditText;
import android.widget.TextView;

import com.andreabaccega.widget.FormEditText;
import com.ixlara.ecat.activity.BusinessEditActivity;
import com.ixlara.ecat.core.data.domainentities.BaseBusiness;
import com.ixlara.ecat.core.data.domainentities.BaseEntity;
import com.ixlara.ecat.core.data.domainentities.Business;

public class ContactInfoFragment extends Fragment
        implements EntityPanel {
    private static final String tag = ContactInfoFragment.class.getSimpleName();
    /**
     * Cached view lookups; stays null until onActivityCreated first runs, and every later method
     * dereferences it.
     */
    private ContactViewHolder views;
    /**
     * Id of the business to edit, passed to BusinessEditActivity.loadBusiness; it is restored in
     * onCreate and otherwise filled from the arguments.
     */
    private Integer entityId;

    /**
     * Builds the arguments bundle; with a null id the key is left out, and Bundle.getInt later
     * reads a missing key as 0 rather than null.
     */
    public static Bundle newArguments(Integer entityId) {
        Bundle arguments = new Bundle();
        if (entityId != null) {
            arguments.putInt("ENTITY_ID", entityId);
        }
        return arguments;
    }

    @Override
    public final int getLayoutId() {
        return R.string.contact_information;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Bundle.getInt yields 0 when the key is missing, so a saved bundle without an id still
        // sets entityId to 0, not null.
        entityId = (savedInstanceState == null) ? null : savedInstanceState.getInt("ENTITY_ID");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.business_edit_contact_info, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        Bundle arguments = getArguments();
        // A value restored in onCreate takes priority; the arguments are read only when nothing
        // was restored.
        if (entityId == null) {
            entityId = (arguments == null) ? null : arguments.getInt("ENTITY_ID");
        }
        // Views are looked up again only when the fragment view has been recreated. The validator
        // and field setup below runs again on every call.
        if (views == null || views.emailView != getView().findViewById(R.id.txt_contact_email)) {
            views = new ContactViewHolder();
            views.emailView = (EditText) getView().findViewById(R.id.txt_contact_email);
            views.notifEmailView = (EditText) getView().findViewById(R.id.txt_notif_email);
            views.mainPhoneView = (EditText) getView().findViewById(R.id.txt_main_phone);
            views.supportPhoneView = (EditText) getView().findViewById(R.id.txt_support_phone);
            views.websiteView = (EditText) getView().findViewById(R.id.txt_website);
        }

        ((FormEditText) views.emailView).addValidator(new AndValidator(Business.Validators.getEmailValidators()));
        ((FormEditText) views.notifEmailView).addValidator(new AndValidator(Business.Validators.getContactEmailValidators()));
        ((FormEditText) views.mainPhoneView).addValidator(new AndValidator(Business.Validators.getPhoneValidators()));
        ((FormEditText) views.supportPhoneView).addValidator(new AndValidator(Business.Validators.getPhoneNumberValidators()));
        ((FormEditText) views.websiteView).addValidator(new AndValidator(Business.Validators.getWebUrlValidators()));

        // The loaded business fills every field on each call, so text typed before the activity is
        // recreated is replaced by the stored values.
        BaseBusiness business = BusinessEditActivity.loadBusiness(entityId);
        views.emailView.setText(business.contactEmail);
        views.notifEmailView.setText(business.notifEmail);
        views.mainPhoneView.setText(business.mainPhone);
        views.supportPhoneView.setText(business.supportPhone);
        views.websiteView.setText(business.website);

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public final boolean validate() {
        // The non-short-circuit &= calls testValidity on all five fields even after one fails, so
        // each invalid field gets its own error shown at once.
        boolean result = true;
        result &= ((FormEditText) views.emailView).testValidity();
        result &= ((FormEditText) views.notifEmailView).testValidity();
        result &= ((FormEditText) views.mainPhoneView).testValidity();
        result &= ((FormEditText) views.supportPhoneView).testValidity();
        result &= ((FormEditText) views.websiteView).testValidity();
        return result;
    }

    @Override
    public final void applyToEntity(FragmentActivity activity, BaseEntity entity)
            throws Exception {
        // The caller must pass a Business; any other BaseEntity subtype throws ClassCastException
        // here.
        Business business = (Business) entity;
        business.contactEmail = views.emailView.getText().toString();
        business.notifEmail = views.notifEmailView.getText().toString();
        business.mainPhone = views.mainPhoneView.getText().toString();
        business.supportPhone = views.supportPhoneView.getText().toString();
        business.website = views.websiteView.getText().toString();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Writes the id under the same key that onCreate reads back.
        outState.putInt("ENTITY_ID", entityId);
        super.onSaveInstanceState(outState);
    }

    /**
     * Contact fields start no other screens, so there are no results to handle.
     */
    @Override
    public final void handleResult(int requestCode, int resultCode, Intent results) {
    }

    /**
     * Fields are typed as TextView but filled with EditText views, which code elsewhere in the
     * fragment casts to FormEditText for validation.
     */
    public static final class ContactViewHolder {
        public TextView emailView;
        public TextView notifEmailView;
        public TextView mainPhoneView;
        public TextView supportPhoneView;
        public TextView websiteView;
    }
}
