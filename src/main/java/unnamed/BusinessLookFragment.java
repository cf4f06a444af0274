/*
 * Shows a business's look-and-feel settings in a fragment and writes the user's choices back to
 * that business's parameters. The entity id comes from saved state or the fragment arguments.
 * onActivityCreated finds the controls, loads the business by that id and fills each control from
 * its BusinessParamsDTO entry. A spinner listener switches option groups on and off, and the color
 * button keeps the chosen color in its view tag. applyToEntity then reads the same controls back,
 * so it relies on onActivityCreated having filled views first.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.Spinner;

import com.ixlara.ecat.activity.BusinessEditActivity;
import com.ixlara.ecat.core.data.domainentities.BaseEntity;
import com.ixlara.ecat.core.data.domainentities.Business;
import com.ixlara.ecat.core.data.domainentities.dtos.BusinessParamsDTO;
import com.ixlara.ecat.core.data.domainentities.dtos.SettingsDTO;

import unnamed.R.color;

/**
 * Fragment panel for the business edit screen; the host drives it through the EntityPanel methods
 * (validate, applyToEntity, handleResult), and the shared views holder links setup to saving.
 */
public class BusinessLookFragment extends Fragment implements EntityPanel {
	private static final String logTag = BusinessLookFragment.class.getSimpleName();

	/**
	 * Create a new set of arguments to be attached to a BusinessLookFragment
	 * instance.
	 * 
	 * @param entityId
	 *            The ID of the Business entity.
	 * 
	 * @return Returns a new Bundle which includes an argument for the Business
	 *         entity ID.
	 */
	public static Bundle newArguments(Integer entityId) {
		// If entityId is null the key is left out, so a fragment built from these arguments starts
		// with no id.
		Bundle args = new Bundle();

		if (entityId != null) {
			args.putInt("ENTITY_ID", entityId.intValue());
		}

		return args;
	}

	@Override
	public final int getLayoutId() {
		return R.string.look_and_feel;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Without saved state the id stays null here, and onActivityCreated later fills it from
		// the arguments; a saved id takes precedence over the arguments.
		entityId = savedInstanceState == null ? null : Integer.valueOf(savedInstanceState.getInt("ENTITY_ID"));

		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The third argument false means the inflated view is not attached to container here; the
		// fragment framework adds it.
		return inflater.inflate(R.layout.business_edit_guest_view_design, container, false);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		Bundle args = getArguments();

		// If the arguments lack ENTITY_ID, Bundle.getInt returns 0, so the id becomes 0 rather
		// than null.
		if (this.entityId == null)
			this.entityId = args != null ? Integer.valueOf(args.getInt("ENTITY_ID")) : null;

		// Views are looked up again whenever the fragment's view has been recreated. The color
		// button's tag is carried over to the new holder, so it is kept between calls.
		if (this.views == null || this.views.showSplashIcon != getView().findViewById(R.id.chk_show_splash_business_icon)) {
			// Read the old tag before the holder is replaced, so a color picked but not yet saved
			// survives a view rebuild and is not overwritten by the stored theme at the null check
			// below.
			Object colorTag = this.views != null ? this.views.colorThemeButton.getTag() : null;
			this.views = new SettingsViews();

			this.views.showSplashIcon = (CheckBox) getView().findViewById(R.id.chk_show_splash_business_icon);
			this.views.showSplashDescription = (CheckBox) getView().findViewById(R.id.chk_show_splash_business_description);
			this.views.colorThemeButton = (ImageView) getView().findViewById(R.id.btn_color_theme);

			this.views.catalogLayoutCustomization = getView().findViewById(R.id.lyt_catalog_layout_customization);
			this.views.catalogLayout = (Spinner) getView().findViewById(R.id.lst_catalog_layout);
			this.views.categoryLayoutOptions = getView().findViewById(R.id.lyt_category_layout_options);
			this.views.itemViewTypeStandardLayout = getView().findViewById(R.id.lyt_item_view_type_standard_view);
			this.views.itemViewTypeStandard = (Spinner) getView().findViewById(R.id.lst_item_view_type_standard_view);

			this.views.showCategoryIcon = (CheckBox) getView().findViewById(R.id.chk_show_category_icon);
			this.views.showCategoryDescription = (CheckBox) getView().findViewById(R.id.chk_show_category_description);
			this.views.showSubcategoryIcon = (CheckBox) getView().findViewById(R.id.chk_show_subcategory_icon);
			this.views.showSubcategoryDescription = (CheckBox) getView().findViewById(R.id.chk_show_subcategory_description);

			this.views.orderingOfCategoriesLayout = getView().findViewById(R.id.lyt_ordering_of_categories);
			this.views.orderingOfCategories = (Spinner) getView().findViewById(R.id.lst_ordering_of_categories);
			this.views.orderingOfSubcategoriesLayout = getView().findViewById(R.id.lyt_ordering_of_subcategories);
			this.views.orderingOfSubcategories = (Spinner) getView().findViewById(R.id.lst_ordering_of_subcategories);
			this.views.orderingOfItemsLayout = getView().findViewById(R.id.lyt_ordering_of_items);
			this.views.orderingOfItems = (Spinner) getView().findViewById(R.id.lst_ordering_of_items);
			this.views.rowsOfItemsLayout = getView().findViewById(R.id.lyt_rows_of_items_per_category);
			this.views.rowsOfItems = (Spinner) getView().findViewById(R.id.lst_rows_of_items_per_category);

			this.views.publicPrivateProfileLayout = getView().findViewById(R.id.lyt_public_private_profile);
			this.views.showWhereAreWePrivateProfile = (CheckBox) getView().findViewById(R.id.chk_show_where_are_we_private_profile);
			this.views.showInformationPrivateProfile = (CheckBox) getView().findViewById(R.id.chk_show_information_private_profile);
			this.views.showWhereAreWePublicProfile = (CheckBox) getView().findViewById(R.id.chk_show_where_are_we_public_profile);
			this.views.showInformationPublicProfile = (CheckBox) getView().findViewById(R.id.chk_show_information_public_profile);
			this.views.colorThemeButton.setTag(colorTag);
		}

		AppBootstrap.getAppVersion();
		// Two whole sections are hidden or shown by app-version checks: the catalog layout block
		// and the public/private profile shortcut block.
		this.views.catalogLayoutCustomization.setVisibility(AppVersionChecks.isRestoMenuOrManagerQ() ? View.VISIBLE : View.GONE);
		AppBootstrap.getAppVersion();
		this.views.publicPrivateProfileLayout.setVisibility(AppVersionChecks.isRestoMenuOrManagerR() ? View.VISIBLE : View.GONE);

		// The listener is set before the stored catalog layout is applied below, so that selection
		// can also drive which options are visible.
		this.views.catalogLayout
				.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {
					@Override
					public final void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
						// Visibility rules by position: 1 shows the category and subcategory
						// checkboxes and subcategory ordering and hides item view type and rows
						// per category; 2 hides all of those except rows per category; 0 and any
						// other value show only item view type among them.
						switch (position) {
							case 1:
								views.itemViewTypeStandardLayout.setVisibility(View.GONE);
								views.showCategoryIcon.setVisibility(View.VISIBLE);
								views.showCategoryDescription.setVisibility(View.VISIBLE);
								views.showSubcategoryIcon.setVisibility(View.VISIBLE);
								views.showSubcategoryDescription.setVisibility(View.VISIBLE);
								views.orderingOfSubcategoriesLayout.setVisibility(View.VISIBLE);
								views.rowsOfItemsLayout.setVisibility(View.GONE);
								break;
							case 2:
								views.itemViewTypeStandardLayout.setVisibility(View.GONE);
								views.showCategoryIcon.setVisibility(View.GONE);
								views.showCategoryDescription.setVisibility(View.GONE);
								views.showSubcategoryIcon.setVisibility(View.GONE);
								views.showSubcategoryDescription.setVisibility(View.GONE);
								views.orderingOfSubcategoriesLayout.setVisibility(View.GONE);
								views.rowsOfItemsLayout.setVisibility(View.VISIBLE);
								break;
							case 0:
							default:
								views.itemViewTypeStandardLayout.setVisibility(View.VISIBLE);
								views.showCategoryIcon.setVisibility(View.GONE);
								views.showCategoryDescription.setVisibility(View.GONE);
								views.showSubcategoryIcon.setVisibility(View.GONE);
								views.showSubcategoryDescription.setVisibility(View.GONE);
								views.orderingOfSubcategoriesLayout.setVisibility(View.GONE);
								views.rowsOfItemsLayout.setVisibility(View.GONE);
								break;
						}
					}

					@Override
					public final void onNothingSelected(AdapterView<?> parent) {
					}
				});

		// Every control below is seeded from this business's params; the holder fields must
		// already be set, which the block above makes sure of.
		Business business = BusinessEditActivity.loadBusiness(entityId);
		views.showSplashIcon.setChecked(business.getBusinessParams().getBooleanParam(BusinessParamsDTO.ParamType.SHOW_SPLASH_BUSINESS_ICON));
		views.showSplashDescription.setChecked(business.getBusinessParams().getBooleanParam(BusinessParamsDTO.ParamType.SHOW_SPLASH_BUSINESS_DESCRIPTION));
		// Long params are cast to int and used as spinner positions, so a stored CATALOG_LAYOUT of
		// 2 selects the third entry.
		views.catalogLayout.setSelection((int) business.getBusinessParams().getLongParam(BusinessParamsDTO.ParamType.CATALOG_LAYOUT));
		views.itemViewTypeStandard.setSelection((int) business.getBusinessParams().getLongParam(BusinessParamsDTO.ParamType.TYPE_VIEW_OF_ITEMS_OF_STANDARD_VIEW));
		views.showCategoryIcon.setChecked(business.getBusinessParams().getBooleanParam(BusinessParamsDTO.ParamType.SHOW_CATEGORY_ICON));
		views.showCategoryDescription.setChecked(business.getBusinessParams().getBooleanParam(BusinessParamsDTO.ParamType.SHOW_CATEGORY_DESCRIPTION));
		views.showSubcategoryIcon.setChecked(business.getBusinessParams().getBooleanParam(BusinessParamsDTO.ParamType.SHOW_SUBCATEGORY_ICON));
		views.showSubcategoryDescription.setChecked(business.getBusinessParams().getBooleanParam(BusinessParamsDTO.ParamType.SHOW_SUBCATEGORY_DESCRIPTION));
		views.orderingOfCategories.setSelection((int) business.getBusinessParams().getLongParam(BusinessParamsDTO.ParamType.ORDERING_OF_CATEGORIES));
		views.orderingOfSubcategories.setSelection((int) business.getBusinessParams().getLongParam(BusinessParamsDTO.ParamType.ORDERING_OF_SUBCATEGORIES));
		views.orderingOfItems.setSelection((int) business.getBusinessParams().getLongParam(BusinessParamsDTO.ParamType.ORDERING_OF_ITEMS));
		views.rowsOfItems.setSelection((int) business.getBusinessParams().getLongParam(BusinessParamsDTO.ParamType.ROWS_OF_ITEMS_PER_CATEGORY));

		Context context = getActivity();

		int colorThemeColor;
		// Maps the stored COLOR_THEME index 0..7 to a color resource; index 0 and any value out of
		// range fall back to brick_100. For example, a stored 4 gives blue_100.
		switch ((int) business.getBusinessParams().getLongParam(BusinessParamsDTO.ParamType.COLOR_THEME)) {
			case 1:
				colorThemeColor = context.getResources().getColor(color.gray_100);
				break;
			case 2:
				colorThemeColor = context.getResources().getColor(color.fuchsia_100);
				break;
			case 3:
				colorThemeColor= context.getResources().getColor(color.red_100);
				break;
			case 4:
				colorThemeColor	= context.getResources().getColor(color.blue_100);
				break;
			case 5:
				colorThemeColor = context.getResources().getColor(color.violet_100);
				break;
			case 6:
				colorThemeColor = context.getResources().getColor(color.green_100);
				break;
			case 7:
				colorThemeColor = context.getResources().getColor(color.orange_100);
				break;

			case 0:
			default:
				colorThemeColor = context.getResources().getColor(color.brick_100);
				break;
		}

		// The tag is seeded from the params only when empty, so a color carried over from a
		// previous view holder wins over the stored value.
		if (views.colorThemeButton.getTag() == null)
			views.colorThemeButton.setTag(Integer.valueOf(colorThemeColor));

		// The swatch is a filled GradientDrawable in the current color, with a 1-pixel border from
		// ColorAlpha(...).adjustBrightness(-30) of that same color.
		final int currentTag = (Integer) views.colorThemeButton.getTag();
		GradientDrawable circle1 = new GradientDrawable();
		circle1.setColor(currentTag);
		circle1.setStroke(1, new ColorAlpha(currentTag).adjustBrightness(-30));
		views.colorThemeButton.setImageDrawable(circle1);

		views.colorThemeButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				// The tag is read at click time rather than captured, so the picker opens on the
				// latest chosen color.
				int currentTag = (Integer) view.getTag();

				// The order of this array matches the COLOR_THEME indices 0..7 used in the switch
				// above and in applyToEntity.
				int[] colors = new int[] {
						getActivity().getResources().getColor(color.brick_100),
						getActivity().getResources().getColor(color.gray_100),
						getActivity().getResources().getColor(color.fuchsia_100),
						getActivity().getResources().getColor(color.red_100),
						getActivity().getResources().getColor(color.blue_100),
						getActivity().getResources().getColor(color.violet_100),
						getActivity().getResources().getColor(color.green_100),
						getActivity().getResources().getColor(color.orange_100),
				};
				// Passes the theme title, the eight colors, the current color and the values 3 and
				// false to the picker; the listener below handles the result.
				ColorPickerDialog colorPickerDlg = ColorPickerDialog.newInstance(R.string.color_theme, colors, currentTag, 3, false);
				colorPickerDlg.setColorSelectionListener(new ColorPickerDialog.ColorSelectionListener() {
					@Override
					public final void onColorSelected(int newSelColor) {
						// Only the tag and the swatch change here; nothing is written to the
						// business until applyToEntity reads the tag.
						view.setTag(Integer.valueOf(newSelColor));

						GradientDrawable circle1 = new GradientDrawable();
						circle1.setColor(newSelColor);
						circle1.setStroke(1, new ColorAlpha(newSelColor).adjustBrightness(-30));
						((ImageView) view).setImageDrawable(circle1);
					}
				});

				// show the dialog
				colorPickerDlg.show(getActivity().getSupportFragmentManager(), null);
			}
		});

		// The profile shortcut checkboxes are filled even while their section is hidden, so
		// applyToEntity writes back their unchanged stored values.
		views.showWhereAreWePrivateProfile.setChecked(business.getBusinessParams().getBooleanParam(BusinessParamsDTO.ParamType.SHOW_WHERE_ARE_WE_SHORTCUT_PRIVATE_PROFILE));
		views.showInformationPrivateProfile.setChecked(business.getBusinessParams().getBooleanParam(BusinessParamsDTO.ParamType.SHOW_INFORMATION_SHORTCUT_PRIVATE_PROFILE));
		views.showWhereAreWePublicProfile.setChecked(business.getBusinessParams().getBooleanParam(BusinessParamsDTO.ParamType.SHOW_WHERE_ARE_WE_SHORTCUT_PUBLIC_PROFILE));
		views.showInformationPublicProfile.setChecked(business.getBusinessParams().getBooleanParam(BusinessParamsDTO.ParamType.SHOW_INFORMATION_SHORTCUT_PUBLIC_PROFILE));

		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * No results from other activities are used by this panel, so this is left empty.
	 */
	@Override
	public final void handleResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	public final boolean validate() {
		/*
		 * No need to validate anything in this interface. All values are fixed from the values returned
		 * by the CheckBox, Spinner and ImageView controls (available in the SettingsViews structure)
		 * -- no edit controls that may allow string values.
		 */
		return true;
	}

	@Override
	public final void applyToEntity(FragmentActivity fragmentActivity, BaseEntity baseEntity) throws Exception {
		// The base entity must be a Business; the cast throws ClassCastException otherwise.
		Business business = (Business) baseEntity;
		BusinessParamsDTO businessParams = business.getBusinessParams();

		businessParams.putParam(BusinessParamsDTO.ParamType.SHOW_SPLASH_BUSINESS_ICON, views.showSplashIcon.isChecked());
		businessParams.putParam(BusinessParamsDTO.ParamType.SHOW_SPLASH_BUSINESS_DESCRIPTION, views.showSplashDescription.isChecked());

		int colorThemeColor;
		long colorThemeValue = 0L;
		// The tag holds a color value, not an index, so it is matched back to an index by
		// comparing it with each resource color in turn.
		colorThemeColor = (Integer) views.colorThemeButton.getTag();

		// Worked example: a tag equal to blue_100 fails the first four tests and gives 4. A color
		// matching none of the eight keeps the starting 0L, the brick index. If two resources
		// share one value, the first match in this chain wins.
		if (colorThemeColor == fragmentActivity.getResources().getColor(color.brick_100))
			colorThemeValue = 0L;
		else if (colorThemeColor == fragmentActivity.getResources().getColor(color.gray_100))
			colorThemeValue = 1L;
		else if (colorThemeColor == fragmentActivity.getResources().getColor(color.fuchsia_100))
			colorThemeValue = 2L;
		else if (colorThemeColor == fragmentActivity.getResources().getColor(color.red_100))
			colorThemeValue = 3L;
		else if (colorThemeColor == fragmentActivity.getResources().getColor(color.blue_100))
			colorThemeValue = 4L;
		else if (colorThemeColor == fragmentActivity.getResources().getColor(color.violet_100))
			colorThemeValue = 5L;
		else if (colorThemeColor == fragmentActivity.getResources().getColor(color.green_100))
			colorThemeValue = 6L;
		else if (colorThemeColor == fragmentActivity.getResources().getColor(color.orange_100))
			colorThemeValue = 7L;

		businessParams.putParam(BusinessParamsDTO.ParamType.COLOR_THEME, Long.valueOf(colorThemeValue));
		// Spinners store getSelectedItemId, while onActivityCreated restores with setSelection by
		// position, so the round trip relies on item ids matching positions.
		businessParams.putParam(BusinessParamsDTO.ParamType.CATALOG_LAYOUT, Long.valueOf(views.catalogLayout.getSelectedItemId()));
		businessParams.putParam(BusinessParamsDTO.ParamType.TYPE_VIEW_OF_ITEMS_OF_STANDARD_VIEW, Long.valueOf(views.itemViewTypeStandard.getSelectedItemId()));
		// Each save also resets the global catalog browser view type, so the catalog browser takes
		// its default from the business settings just written.
		SettingsManager.getInstance().getSettings().catalogBrowserViewType = SettingsDTO.CatalogBrowserViewTypeEnum.TAKE_DEFAULT_FROM_BUSINESS;
		// Hidden checkboxes are still saved; the catalog layout only changes what is visible, not
		// what is stored.
		businessParams.putParam(BusinessParamsDTO.ParamType.SHOW_CATEGORY_ICON, views.showCategoryIcon.isChecked());
		businessParams.putParam(BusinessParamsDTO.ParamType.SHOW_CATEGORY_DESCRIPTION, views.showCategoryDescription.isChecked());
		businessParams.putParam(BusinessParamsDTO.ParamType.SHOW_SUBCATEGORY_ICON, views.showSubcategoryIcon.isChecked());
		businessParams.putParam(BusinessParamsDTO.ParamType.SHOW_SUBCATEGORY_DESCRIPTION, views.showSubcategoryDescription.isChecked());
		businessParams.putParam(BusinessParamsDTO.ParamType.ORDERING_OF_CATEGORIES, Long.valueOf(views.orderingOfCategories.getSelectedItemId()));
		businessParams.putParam(BusinessParamsDTO.ParamType.ORDERING_OF_SUBCATEGORIES, Long.valueOf(views.orderingOfSubcategories.getSelectedItemId()));
		businessParams.putParam(BusinessParamsDTO.ParamType.ORDERING_OF_ITEMS, Long.valueOf(views.orderingOfItems.getSelectedItemId()));
		businessParams.putParam(BusinessParamsDTO.ParamType.ROWS_OF_ITEMS_PER_CATEGORY, Long.valueOf(views.rowsOfItems.getSelectedItemId()));

		businessParams.putParam(BusinessParamsDTO.ParamType.SHOW_WHERE_ARE_WE_SHORTCUT_PRIVATE_PROFILE, views.showWhereAreWePrivateProfile.isChecked());
		businessParams.putParam(BusinessParamsDTO.ParamType.SHOW_INFORMATION_SHORTCUT_PRIVATE_PROFILE, views.showInformationPrivateProfile.isChecked());
		businessParams.putParam(BusinessParamsDTO.ParamType.SHOW_WHERE_ARE_WE_SHORTCUT_PUBLIC_PROFILE, views.showWhereAreWePublicProfile.isChecked());
		businessParams.putParam(BusinessParamsDTO.ParamType.SHOW_INFORMATION_SHORTCUT_PUBLIC_PROFILE, views.showInformationPublicProfile.isChecked());

		// The params object obtained from getBusinessParams has been modified in place and is handed back to
		// the entity here.
		business.setBusinessParams(businessParams);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("ENTITY_ID", this.entityId != null ? this.entityId.intValue() : null);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Holds every control the panel reads and writes, so one lookup pass serves onActivityCreated,
	 * the listeners and applyToEntity. The layout fields are containers toggled as groups, while
	 * the spinner and checkbox fields carry the values. categoryLayoutOptions is looked up, but no
	 * code here reads it.
	 */
	public static final class SettingsViews {
		public CheckBox showSplashIcon;
		public CheckBox showSplashDescription;
		public ImageView colorThemeButton;

		public View catalogLayoutCustomization;
		public Spinner catalogLayout;
		public View categoryLayoutOptions;
		public View itemViewTypeStandardLayout;
		public Spinner itemViewTypeStandard;
		public CheckBox showCategoryIcon;
		public CheckBox showCategoryDescription;
		public CheckBox showSubcategoryIcon;
		public CheckBox showSubcategoryDescription;

		public View rowsOfItemsLayout;
		public Spinner rowsOfItems;

		public View orderingOfCategoriesLayout;
		public Spinner orderingOfCategories;
		public View orderingOfSubcategoriesLayout;
		public Spinner orderingOfSubcategories;
		public View orderingOfItemsLayout;
		public Spinner orderingOfItems;

		public View publicPrivateProfileLayout;
		public CheckBox showWhereAreWePrivateProfile;
		public CheckBox showInformationPrivateProfile;

		public CheckBox showWhereAreWePublicProfile;
		public CheckBox showInformationPublicProfile;
	}

	/**
	 * Null until onCreate or onActivityCreated sets it; it is passed to
	 * BusinessEditActivity.loadBusiness and saved under ENTITY_ID.
	 */
	private Integer entityId;
	/**
	 * Rebuilt in onActivityCreated when the fragment's view is new; the anonymous listeners read
	 * it through the fragment, so they always see the current holder.
	 */
	SettingsViews views;
}
