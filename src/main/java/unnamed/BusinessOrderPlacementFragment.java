/*
 * Binds five order and price flags from a business's params to checkboxes and writes them back.
 * The flags cover prices on the private and public profile, guest ordering, guest identifier and
 * delivery date. onActivityCreated resolves the business id, looks up the checkboxes, wires guest
 * ordering to enable or disable the two guest-detail boxes, and loads the flags. applyToEntity
 * stores each box's state as a Boolean param, and validate always passes.
 */
package unnamed;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.ixlara.ecat.activity.BusinessEditActivity;
import com.ixlara.ecat.core.data.domainentities.BaseEntity;
import com.ixlara.ecat.core.data.domainentities.Business;
import com.ixlara.ecat.core.data.domainentities.dtos.BusinessParamsDTO;

public class BusinessOrderPlacementFragment extends Fragment implements EntityPanel
{
    private static final String TAG = BusinessOrderPlacementFragment.class.getSimpleName();

    /**
     * Holder for the five checkboxes. It is rebuilt when the fragment's view hierarchy is new,
     * otherwise reused.
     */
    OrderPlacementViews views;
    /**
     * Id of the business being edited, taken from saved state or the fragment arguments. A missing
     * argument key reads as 0.
     */
    private Integer entityId;

    public static Bundle createArguments(Integer entityId) {
        Bundle b = new Bundle();
        if (entityId != null)
            b.putInt("ENTITY_ID", entityId);
        return b;
    }

    @Override
    public final int getLayoutId() { return R.string.order_placement_behavior_title; }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        entityId = savedInstanceState == null ? null : savedInstanceState.getInt("ENTITY_ID");
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {

        return inflater.inflate(R.layout.business_edit_order_placement_behavior, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        if (entityId == null)
        {
            Bundle intent = getArguments();
            entityId = intent != null ? intent.getInt("ENTITY_ID") : null;
        }

        // A holder whose checkbox differs from the one in the current view belongs to an older
        // view hierarchy, so all views are looked up again.
        if (views == null || views.showPricesPrivateCheck != getView().findViewById(R.id.chk_show_prices_private_profile))
        {
            views = new OrderPlacementViews();

            views.showPricesPrivateCheck = (CheckBox)getView()
                    .findViewById(R.id.chk_show_prices_private_profile);

            views.allowTakingOrdersCheck = (CheckBox)getView()
                    .findViewById(R.id.chk_allow_taking_orders_by_guests_private_profile);

            views.allowGuestIdentifierCheck = (CheckBox)getView()
                    .findViewById(R.id.chk_allow_entering_guest_identifier_private_profile);

            views.allowDeliveryDateCheck = (CheckBox)getView()
                    .findViewById(R.id.chk_allow_entering_delivery_date_private_profile);

            views.showPricesPublicCheck = (CheckBox)getView()
                    .findViewById(R.id.chk_show_prices_public_profile);
        }

        // Loads the business whose params supply the initial state of every checkbox.
        Business business = BusinessEditActivity.loadBusiness(entityId);

        // The guest identifier and delivery date boxes can be used only while guest ordering is
        // checked.
        views.allowTakingOrdersCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                views.allowGuestIdentifierCheck.setEnabled(isChecked);
                views.allowDeliveryDateCheck.setEnabled(isChecked);
            }
        });

        // CompoundButton calls its listener only when the checked state changes. Forcing true
        // first means that a stored false on the next lines always fires the listener and disables
        // the two dependent boxes.
        views.allowTakingOrdersCheck.setChecked(true);
        views.showPricesPrivateCheck.setChecked(business.getBusinessParams().getBooleanParam(
                BusinessParamsDTO.ParamType.SHOW_PRICES_PRIVATE_PROFILE));
        views.allowTakingOrdersCheck.setChecked(business.getBusinessParams().getBooleanParam(
                BusinessParamsDTO.ParamType.ALLOW_TAKING_ORDERS_BY_GUESTS_PRIVATE_PROFILE));
        views.allowGuestIdentifierCheck.setChecked(business.getBusinessParams().getBooleanParam(
                BusinessParamsDTO.ParamType.ALLOW_ENTERING_GUEST_IDENTIFIER_PRIVATE_PROFILE));
        views.allowDeliveryDateCheck.setChecked(business.getBusinessParams().getBooleanParam(
                BusinessParamsDTO.ParamType.ALLOW_ENTERING_DELIVERY_DATE_PRIVATE_PROFILE));
        views.showPricesPublicCheck.setChecked(business.getBusinessParams().getBooleanParam(
                BusinessParamsDTO.ParamType.SHOW_PRICES_PUBLIC_PROFILE));

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public final boolean validate()
    {
        // Checkboxes cannot hold invalid input, so this panel always passes validation.
        return true;
    }

    @Override
    public final void applyToEntity(FragmentActivity activity, BaseEntity b) throws Exception
    {
        Business business = ((Business)b);
        // Each flag is written as a Boolean under its own param type, and the params are then set
        // back on the business.
        BusinessParamsDTO businessParams = business.getBusinessParams();

        business.getBusinessParams().putParam(BusinessParamsDTO.ParamType.SHOW_PRICES_PRIVATE_PROFILE,
                Boolean.valueOf(views.showPricesPrivateCheck.isChecked()));
        business.getBusinessParams().putParam(BusinessParamsDTO.ParamType.ALLOW_TAKING_ORDERS_BY_GUESTS_PRIVATE_PROFILE,
                Boolean.valueOf(views.allowTakingOrdersCheck.isChecked()));
        business.getBusinessParams().putParam(BusinessParamsDTO.ParamType.ALLOW_ENTERING_GUEST_IDENTIFIER_PRIVATE_PROFILE,
                Boolean.valueOf(views.allowGuestIdentifierCheck.isChecked()));
        business.getBusinessParams().putParam(BusinessParamsDTO.ParamType.ALLOW_ENTERING_DELIVERY_DATE_PRIVATE_PROFILE,
                Boolean.valueOf(views.allowDeliveryDateCheck.isChecked()));
        business.getBusinessParams().putParam(BusinessParamsDTO.ParamType.SHOW_PRICES_PUBLIC_PROFILE,
                Boolean.valueOf(views.showPricesPublicCheck.isChecked()));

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
     * This panel starts no activities, so it ignores all results.
     */
    @Override
    public final void handleResult(int requestCode, int resultCode, Intent data) {
    }

    /**
     * The five checkboxes, each holding one Boolean business param.
     */
    public static final class OrderPlacementViews
    {
        public CheckBox showPricesPrivateCheck;
        public CheckBox allowTakingOrdersCheck;
        public CheckBox allowGuestIdentifierCheck;
        public CheckBox allowDeliveryDateCheck;
        public CheckBox showPricesPublicCheck;
    }
}
