/*
 * Preference fragment for order-management options, backed by the app settings. onCreate inflates
 * the XML screen and binds each preference into a PreferenceRefs holder; onResume copies stored
 * values into the widgets, and onPause writes them back and persists them, so every visit loads
 * fresh values and every exit saves. The guest-order location is not a checkbox: it lives in the
 * static selectedLocation, seeded at bind time from UrlHelper, changed through a table picker and
 * saved as the table's guid.
 */
package com.ixlara.ecat.fragment.prefs;

import android.annotation.TargetApi;
import android.app.Activity;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.text.TextUtils;

import com.ixlara.ecat.activity.OrderListActivity;
import com.ixlara.ecat.core.data.domainentities.Table;
import com.ixlara.ecat.core.data.domainentities.dtos.SettingsDTO;

import unnamed.R;
import unnamed.ImageViewHelper;
import unnamed.SettingsManager;
import unnamed.UrlHelper;

@TargetApi(value = 11)
public class PrefsOrderManagement extends PreferenceFragment {

    /**
     * Holds the bound preferences for this fragment; filled in onCreate and read in onResume and
     * onPause, so those callbacks depend on onCreate having run first.
     */
    private PreferenceBinder.PreferenceRefs preferenceRefs = new PreferenceBinder.PreferenceRefs();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_order_management);
        // Binding needs the screen inflated by the line above, since findPreference only sees
        // preferences already added to it.
        PreferenceBinder.bindPreferences(getActivity(), preferenceRefs, getPreferenceScreen());
    }

    @Override
    public void onResume() {
        // Loads stored values into the widgets before the fragment becomes visible, overwriting
        // whatever state the checkboxes held.
        PreferenceBinder.loadSettings(preferenceRefs);
        getActivity().setTitle(R.string.pref_md_order_management_title);
        super.onResume();
    }

    @Override
    public void onPause() {
        // Writes the widgets back to settings and persists them each time the fragment leaves the
        // foreground.
        PreferenceBinder.saveSettings(preferenceRefs);
        super.onPause();
    }

    /**
     * Static helpers operating on a PreferenceRefs holder, so they carry no per-fragment state
     * apart from selectedLocation.
     */
    public static final class PreferenceBinder {
        /**
         * Guest-order location currently chosen; static, so it is shared by every binding and
         * reset each time bindPreferences runs. A null value is saved as a null guid.
         */
        static Table selectedLocation;

        /**
         * One field per preference key; a field stays null when its key is absent from the
         * inflated screen, and every load and save step skips null fields.
         */
        public static final class PreferenceRefs {
            public CheckBoxPreference hideOptionsIfNotAvailable;
            public CheckBoxPreference showOrderDetailsAtCreation;
            public CheckBoxPreference addNewItemWhenNotFound;
            public CheckBoxPreference alwaysShowItemDetails;
            public CheckBoxPreference showOrderPreviewWhenPrinting;
            public PreferenceScreen guestLocation;
            public CheckBoxPreference inheritBehaviourFromBusiness;
            public CheckBoxPreference showPrices;
            public CheckBoxPreference takeOrdersByGuests;
            public CheckBoxPreference allowEnterGuestIdentifier;
            public CheckBoxPreference allowEnterDeliveryDate;
        }

        /**
         * Looks up each preference by key and casts it to the expected widget type, so a key bound
         * to a different preference type throws ClassCastException here.
         */
        public static void bindPreferences(final Activity activity, final PreferenceRefs refs, PreferenceScreen preferenceScreen) {
            refs.hideOptionsIfNotAvailable = (CheckBoxPreference) preferenceScreen.findPreference("hide_options_if_not_available");
            refs.showOrderDetailsAtCreation = (CheckBoxPreference) preferenceScreen.findPreference("show_order_details_at_creation_time");
            refs.addNewItemWhenNotFound = (CheckBoxPreference) preferenceScreen.findPreference("add_new_order_item_when_it_is_not_found");
            refs.alwaysShowItemDetails = (CheckBoxPreference) preferenceScreen.findPreference("always_show_order_item_details_at_creation_time");
            refs.showOrderPreviewWhenPrinting = (CheckBoxPreference) preferenceScreen.findPreference("show_order_preview_when_printing");
            refs.guestLocation = (PreferenceScreen) preferenceScreen.findPreference("location_for_guest_orders");
            refs.inheritBehaviourFromBusiness = (CheckBoxPreference) preferenceScreen.findPreference("inherit_behaviour_from_current_business");
            refs.showPrices = (CheckBoxPreference) preferenceScreen.findPreference("show_prices");
            refs.takeOrdersByGuests = (CheckBoxPreference) preferenceScreen.findPreference("take_orders_by_guests");
            refs.allowEnterGuestIdentifier = (CheckBoxPreference) preferenceScreen.findPreference("allow_enter_guest_identifier");
            refs.allowEnterDeliveryDate = (CheckBoxPreference) preferenceScreen.findPreference("allow_enter_delivery_date");

            // Reseeds the shared selection on every bind, replacing whatever an earlier picker
            // result left there.
            selectedLocation = UrlHelper.getGuestOrdersTable();
            if(refs.guestLocation != null) {
                refs.guestLocation.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // Opens the picker with the current selection; the callback stores the
                        // picked Table and refreshes the summary at once, while the guid itself is
                        // only written by saveSettings.
                        OrderListActivity.showTablePicker(activity, selectedLocation, new ImageViewHelper.ResultCallback() {
                            @Override
                            public void onResult(Object data) {
                                selectedLocation = (Table) data;
                                final String formattedSelectedLocation = formatLocationSummary(selectedLocation);
                                refs.guestLocation.setSummary(formattedSelectedLocation);
                            }
                        }, false);
                        // Returning true marks the click as handled.
                        return true;
                    }
                });
            }
        }

        /**
         * Copies stored values into each bound widget; four read fields of the settings object
         * directly and the rest go through getSetting by SettingType.
         */
        public static void loadSettings(PreferenceRefs refs) {
            if(refs.hideOptionsIfNotAvailable != null)
                refs.hideOptionsIfNotAvailable.setChecked(SettingsManager.getInstance().getSettings().hideOptionsIfTheyAreNotAvailable);
            if(refs.showOrderDetailsAtCreation != null)
                refs.showOrderDetailsAtCreation.setChecked(SettingsManager.getInstance().getSettings().showOrderDetailsAtCreationTime);
            if(refs.addNewItemWhenNotFound != null)
                refs.addNewItemWhenNotFound.setChecked(SettingsManager.getInstance().getSettings().addNewOrderItemIfItIsNotFound);
            if(refs.alwaysShowItemDetails != null)
                refs.alwaysShowItemDetails.setChecked(SettingsManager.getInstance().getSettings().alwaysShowOrderItemDetailsAtCreationTime);
            if(refs.showOrderPreviewWhenPrinting != null)
                refs.showOrderPreviewWhenPrinting.setChecked(SettingsManager.getSetting(SettingsDTO.SettingType.SHOW_ORDER_PREVIEW_WHEN_PRINTING));

            // The location summary comes from selectedLocation rather than a stored value, so it
            // shows whatever bindPreferences or the picker last set.
            if(refs.guestLocation != null) {
                final String formattedSelectedLocation = formatLocationSummary(selectedLocation);
                refs.guestLocation.setSummary(formattedSelectedLocation);
            }
            if(refs.inheritBehaviourFromBusiness != null)
                refs.inheritBehaviourFromBusiness.setChecked(SettingsManager.getSetting(SettingsDTO.SettingType.INHERIT_BEHAVIOUR_FROM_CURRENT_BUSINESS));
            if(refs.showPrices != null)
                refs.showPrices.setChecked(SettingsManager.getSetting(SettingsDTO.SettingType.SHOW_PRICES));
            if(refs.takeOrdersByGuests != null)
                refs.takeOrdersByGuests.setChecked(SettingsManager.getSetting(SettingsDTO.SettingType.ALLOW_TAKING_ORDERS_BY_GUESTS));
            if(refs.allowEnterGuestIdentifier != null)
                refs.allowEnterGuestIdentifier.setChecked(SettingsManager.getSetting(SettingsDTO.SettingType.ALLOW_ENTERING_GUEST_IDENTIFIER));
            if(refs.allowEnterDeliveryDate != null)
                refs.allowEnterDeliveryDate.setChecked(SettingsManager.getSetting(SettingsDTO.SettingType.ALLOW_ENTERING_DELIVERY_DATE));
        }

        /**
         * Builds the summary as the name plus " - description" when a description exists: name
         * "Terrace" with description "Outdoor" gives "Terrace - Outdoor", while an empty or null
         * description gives just "Terrace". table is dereferenced, so callers must pass a non-null
         * Table.
         */
        static String formatLocationSummary(Table table){
            return table.name+(TextUtils.isEmpty(table.description)?"":" - "+table.description);
        }

        /**
         * Mirrors loadSettings in reverse, writing only bound preferences, then persists
         * everything with one save call at the end.
         */
        public static void saveSettings(PreferenceRefs refs) {
            if(refs.hideOptionsIfNotAvailable != null)
                SettingsManager.getInstance().getSettings().hideOptionsIfTheyAreNotAvailable = refs.hideOptionsIfNotAvailable.isChecked();
            if(refs.showOrderDetailsAtCreation != null)
                SettingsManager.getInstance().getSettings().showOrderDetailsAtCreationTime = refs.showOrderDetailsAtCreation.isChecked();
            if(refs.addNewItemWhenNotFound != null)
                SettingsManager.getInstance().getSettings().addNewOrderItemIfItIsNotFound = refs.addNewItemWhenNotFound.isChecked();
            if(refs.alwaysShowItemDetails != null)
                SettingsManager.getInstance().getSettings().alwaysShowOrderItemDetailsAtCreationTime = refs.alwaysShowItemDetails.isChecked();
            if(refs.showOrderPreviewWhenPrinting != null)
                SettingsManager.setSetting(SettingsDTO.SettingType.SHOW_ORDER_PREVIEW_WHEN_PRINTING, refs.showOrderPreviewWhenPrinting.isChecked());
            // Stores the picked table's guid, or null when no table is selected.
            if(refs.guestLocation != null)
                SettingsManager.setSetting(SettingsDTO.SettingType.LOCATION_FOR_GUEST_ORDERS_GUID, selectedLocation != null ? selectedLocation.guid: null);

            if(refs.inheritBehaviourFromBusiness != null)
                SettingsManager.setSetting(SettingsDTO.SettingType.INHERIT_BEHAVIOUR_FROM_CURRENT_BUSINESS, refs.inheritBehaviourFromBusiness.isChecked());
            if(refs.showPrices != null)
                SettingsManager.setSetting(SettingsDTO.SettingType.SHOW_PRICES, refs.showPrices.isChecked());

            if(refs.takeOrdersByGuests != null)
                SettingsManager.setSetting(SettingsDTO.SettingType.ALLOW_TAKING_ORDERS_BY_GUESTS, refs.takeOrdersByGuests.isChecked());
            if(refs.allowEnterGuestIdentifier != null)
                SettingsManager.setSetting(SettingsDTO.SettingType.ALLOW_ENTERING_GUEST_IDENTIFIER, refs.allowEnterGuestIdentifier.isChecked());
            if(refs.allowEnterDeliveryDate != null)
                SettingsManager.setSetting(SettingsDTO.SettingType.ALLOW_ENTERING_DELIVERY_DATE, refs.allowEnterDeliveryDate.isChecked());

            // Runs even when no preference is bound, so settings are saved on every pause.
            SettingsManager.getInstance().save();
        }
    }
}
