/*
 * Shows an editable form for the slide player settings of one SettingsDTO.SettingType and turns it
 * back into a PlaySlidesParams. onCreateView inflates a themed layout, attaches validators and
 * visibility listeners, then fills the widgets from SlideHelper.loadParams. collectParams reads
 * the widgets into a new PlaySlidesParams and converts second fields to milliseconds; it parses
 * those fields as numbers, so isValid should pass first. hasChangedSettings compares that result
 * with the loaded params. The chosen category is kept in a field and replaced when the catalog
 * browser, opened from the path button, returns through onActivityResult.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.andreabaccega.formedittextvalidator.AndValidator;
import com.andreabaccega.formedittextvalidator.EmptyValidator;
import com.andreabaccega.formedittextvalidator.RegexpValidator;
import com.andreabaccega.formedittextvalidator.Validator;
import com.andreabaccega.widget.FormEditText;
import com.ixlara.ecat.commonui.fragment.CatalogBrowserFragmentActivity;
import com.ixlara.ecat.commonui.helpers.SlideHelper;
import com.ixlara.ecat.commonui.helpers.SlideHelper.PlaySlidesParams;
import com.ixlara.ecat.core.data.domainentities.Folder;
import com.ixlara.ecat.core.data.domainentities.dtos.SettingsDTO;
import com.ixlara.md.core.data.domainentities.BaseLicense;

import java.util.List;
import java.util.concurrent.Callable;

public class SlidePlayerConfigFragment extends Fragment {
	private static final String TAG = SlidePlayerConfigFragment.class.getSimpleName();
	
	/**
	 * Bundle key for the theme resource id written by createArguments and read in onCreateView.
	 */
	private static final String T_THEME = "THEME";
	/**
	 * Request code for the category browser started by the path button; onActivityResult acts only
	 * on this code.
	 */
	private static final int RC_CHANGE_SELECTION_CATEGORY = 514;
	
    /**
     * Holds every widget looked up once in onCreateView, so the listeners, isValid and
     * collectParams reach them through the single views field.
     */
    static final class ConfigViews{
    	public RadioButton includeAllItemsRadio;
    	public RadioButton includeCategoryRadio;
    	public RadioButton includeTaggedRadio;
    	
    	public LinearLayout categorySelectorLayout;

    	public TextView pathText;
    	public View selectPathButton;
    	
    	public View filteringTagsLayout;
    	public FormEditText filteringTagsText;
    	
    	public CheckBox autoplayCheckBox;
    	public View autoplayDelayLayout;
    	public FormEditText autoplayDelayText;
    	
    	public CheckBox fullscreenCheckBox;
    	
    	public FormEditText shortcutNameText;
    	
    	public RadioButton goToMainScreenRadio;
    	public RadioButton goToCatalogRadio;
    	public RadioButton goToItemRadio;
    	
    	public FormEditText exitTipMessageText;
    	public RadioButton tipTopRadio;
    	public RadioButton tipMiddleRadio;
    	public RadioButton tipBottomRadio;
    	public FormEditText tipDelayText;
    	
    	public Spinner transitionEffectSpinner;
    	public FormEditText transitionDelayText;
    	public FormEditText slideDelayText;     	
    	public CheckBox showNameCheckBox;
    	public CheckBox showDescriptionCheckBox;
    	
    	public CheckBox showPriceCheckBox;

    	private ConfigViews() {}
    }
    
    /**
     * Set only in onCreateView, so isValid, collectParams and hasChangedSettings need the view to
     * have been created first.
     */
    private ConfigViews views;
	
	/**
	 * Builds the arguments that onCreateView expects: the theme id under T_THEME and the setting
	 * type under its class name, which is also the key that onSaveInstanceState uses.
	 */
	public static Bundle createArguments(
			int theme, 
			SettingsDTO.SettingType forSettingType){
		Bundle arguments = new Bundle();
		arguments.putInt(T_THEME, theme);
		arguments.putSerializable(SettingsDTO.SettingType.class.getName(), forSettingType);
		return arguments;
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		theme = getArguments().getInt(T_THEME);
		
		// The layout is inflated through a clone of the inflater bound to this wrapper, so its
		// widgets take their styling from the passed theme rather than the activity's theme.
		Context themeContext = new ContextThemeWrapper(getActivity(), theme);
		
		LayoutInflater themeInflater = 
				((LayoutInflater)themeContext.getSystemService(
						Context.LAYOUT_INFLATER_SERVICE)).cloneInContext(themeContext);		
		View fragmentView = 
				themeInflater.inflate(
						R.layout.slide_player_config, container, false);

		views = new ConfigViews();
		
		views.includeAllItemsRadio = (RadioButton)fragmentView.
				findViewById(R.id.opt_include_all_items);
		views.includeCategoryRadio = (RadioButton)fragmentView.
				findViewById(R.id.opt_include_items_from_category);
		views.includeTaggedRadio = (RadioButton)fragmentView.
				findViewById(R.id.opt_include_tagged_items);

		views.categorySelectorLayout = (LinearLayout)fragmentView.
				findViewById(R.id.lyt_category_selector); 
		
		views.pathText = (TextView) fragmentView
				.findViewById(R.id.txt_path);
		views.selectPathButton = fragmentView
				.findViewById(R.id.btn_select_path);

		views.filteringTagsLayout =fragmentView
				.findViewById(R.id.lyt_filtering_tags);
		views.filteringTagsText = (FormEditText)fragmentView
				.findViewById(R.id.txt_filtering_tags);
		
		views.autoplayCheckBox = (CheckBox)fragmentView
				.findViewById(R.id.chk_autoplay);	
		views.autoplayDelayLayout = fragmentView
				.findViewById(R.id.lyt_autoplay_delay);
		views.autoplayDelayText = (FormEditText) fragmentView
				.findViewById(R.id.txt_autoplay_delay);
		
		views.fullscreenCheckBox = (CheckBox)fragmentView
				.findViewById(R.id.chk_fullscreen);	
		
		views.shortcutNameText = (FormEditText)fragmentView
				.findViewById(R.id.txt_shortcut_name);
		
		views.goToMainScreenRadio = (RadioButton)fragmentView
				.findViewById(R.id.opt_go_to_main_screen);
		views.goToCatalogRadio = (RadioButton)fragmentView
				.findViewById(R.id.opt_go_to_catalog_view); 
		views.goToItemRadio = (RadioButton)fragmentView
				.findViewById(R.id.opt_go_to_item_view);
		
		views.exitTipMessageText = (FormEditText)fragmentView
				.findViewById(R.id.txt_tip_exit_slide_player_message);
		views.tipTopRadio = (RadioButton)fragmentView
				.findViewById(R.id.opt_tip_position_top);
		views.tipMiddleRadio = (RadioButton)fragmentView
				.findViewById(R.id.opt_tip_position_middle);
		views.tipBottomRadio = (RadioButton)fragmentView
				.findViewById(R.id.opt_tip_position_bottom);
		views.tipDelayText = (FormEditText)fragmentView
				.findViewById(R.id.txt_delay_on_screen_tip_exit_slide_player);
		
		views.transitionEffectSpinner = (Spinner) fragmentView
				.findViewById(R.id.lst_transition_effect);
		views.transitionDelayText = (FormEditText) fragmentView
				.findViewById(R.id.txt_transition_delay);
		views.slideDelayText = (FormEditText) fragmentView
				.findViewById(R.id.txt_slide_delay);
		views.showNameCheckBox = (CheckBox)fragmentView
				.findViewById(R.id.chk_show_name);
		views.showDescriptionCheckBox = (CheckBox)fragmentView
				.findViewById(R.id.chk_show_description);
		
		views.showPriceCheckBox = (CheckBox)fragmentView
				.findViewById(R.id.chk_show_price);
		
		//
		//Attaching field validators
		//
		views.transitionDelayText.addValidator(new AndValidator(SlideHelper.FieldValidators.getValidators()));
		// Both delay fields share the AND of the validators that SlideHelper.FieldValidators
		// supplies; the same set guards the autoplay and tip delays.
		views.slideDelayText.addValidator(new AndValidator(SlideHelper.FieldValidators.getValidators()));

		//
		//Registering tags validator
		//
		views.filteringTagsText.addValidator(new AndValidator(new Validator[]{
				new EmptyValidator( 
						AppInitializer.getApplication()
						.getString(R.string.empty_field_error_message) ),
				new RegexpValidator( 
						AppInitializer.getApplication()
						.getString(R.string.invalid_filtering_tags_error_message),
								" *([a-zA-Z0-9_\\-]{1,10}( *, *){1}){0,6}([a-zA-Z0-9_\\-]{1,10}( *, *)?)? *")
		}));		
		
		// Validated in isValid only while autoplay is checked, matching the panel being hidden
		// otherwise.
		views.autoplayDelayText.addValidator(new AndValidator(SlideHelper.FieldValidators.getValidators()));
		
		// Both checks must pass: the text may contain only \p{Print} characters and is at most 35
		// of them, and "35" is formatted into the length error message. An empty name passes, and
		// collectParams then leaves SHORTCUT_NAME unset.
		views.shortcutNameText.addValidator(new AndValidator(new Validator[]{
				new RegexpValidator(
						AppInitializer.getApplication()
							.getString(R.string.invalid_characters_error_message),
						"\\p{Print}*"
						),
				new RegexpValidator( 
						String.format(
								AppInitializer.getApplication()
									.getString(R.string.field_too_long_error_message), 
								"35"),
						"\\p{Print}{0,35}")
				}));

		// Same pair of checks as the shortcut name, with a limit of 100 characters.
		views.exitTipMessageText.addValidator(new AndValidator(new Validator[]{
				new RegexpValidator(
						AppInitializer.getApplication()
							.getString(R.string.invalid_characters_error_message),
							"\\p{Print}*"
							),
				new RegexpValidator( 
						String.format(
								AppInitializer.getApplication()
									.getString(R.string.field_too_long_error_message), 
								"100"),
								"\\p{Print}{0,100}")
				}));
		
		views.tipDelayText.addValidator(new AndValidator(SlideHelper.FieldValidators.getValidators()));	
		
		// Shows the category path row only while items are taken from a category.
		views.includeCategoryRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				//
				//Changing categories visibility
				//
				views.categorySelectorLayout.setVisibility( isChecked ?  View.VISIBLE : View.GONE );
			}
		});
		
		views.includeTaggedRadio.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				//
				//Changing filtering tags visibility
				//
				views.filteringTagsLayout.setVisibility( isChecked ? View.VISIBLE : View.GONE );
			}
		});
		
		// CompoundButton notifies its listener only when the state actually changes. Checking each
		// option here runs the visibility listeners above before stored values are applied, and
		// the loaded flags below then pick the final option.
		views.includeAllItemsRadio.setChecked(true);
		views.includeCategoryRadio.setChecked(true);
		views.includeTaggedRadio.setChecked(true);
		
		views.autoplayCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				//
				//Changing autoplay delay panel visibility
				//
				views.autoplayDelayLayout.setVisibility( isChecked ?  View.VISIBLE : View.GONE );
			}
		});
		
		// Forces a known checked state so that loading AUTOPLAY = false later is a real change,
		// which fires the listener and hides the delay panel.
		views.autoplayCheckBox.setChecked(true);
		
		// This first listener is active only while stored values are loaded: a stored FULLSCREEN =
		// true without the fullscreen license is unchecked silently. It is replaced below by one
		// that also shows a message.
		views.fullscreenCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				//
				//Show fullscreen and no license --> uncheck
				//
				boolean specialLicenseForFullscreenFullfilled = 
						LicenseChecker.
							getLicense(BaseLicense.LicenseTypeEnum.SHOW_FULLSCREEN_SLIDE_PLAYER) != null;
				if(isChecked && !specialLicenseForFullscreenFullfilled) {
					views.fullscreenCheckBox.setChecked(false);
				}
			}				    		
		});


		// The setting type saved by onSaveInstanceState takes precedence, and the fragment
		// arguments are used only when none was saved.
		settingType = savedInstanceState == null ? 
				null : (SettingsDTO.SettingType)savedInstanceState.getSerializable(SettingsDTO.SettingType.class.getName());
		settingType = settingType == null ? 
				(SettingsDTO.SettingType) getArguments().getSerializable(SettingsDTO.SettingType.class.getName()) : settingType;		
		playParams = SlideHelper.loadParams(settingType);
	    	
		// The stored category is looked up by guid; if it can't be found, the root folder is used,
		// so category is set for the path text and the browser.
		category = EntityRepository.getByGuid(
				Folder.class, playParams.getStringParam(PlaySlidesParams.ParamType.CATEGORY_GUID));
    	category = category!= null ? category : FolderUtils.getRootFolder();
		views.pathText.setText(FolderUtils.getFolderPath(category));

		if(playParams.getBooleanParam(PlaySlidesParams.ParamType.INCLUDE_ALL_ITEMS)) { 
			views.includeAllItemsRadio.setChecked(true); 
		}
    	
		if(playParams.getBooleanParam(PlaySlidesParams.ParamType.INCLUDE_ITEMS_FROM_CATEGORY)) { 
			views.includeCategoryRadio.setChecked(true); 
		}

		if(playParams.getBooleanParam(PlaySlidesParams.ParamType.INCLUDE_TAGGED_ITEMS)) { 
			views.includeTaggedRadio.setChecked(true); 
		}
		
		views.filteringTagsText.setText(
					playParams.getStringParam(PlaySlidesParams.ParamType.FILTERING_TAGS) );
		
		views.autoplayCheckBox.setChecked(playParams.getBooleanParam(PlaySlidesParams.ParamType.AUTOPLAY));
		// Stored milliseconds are shown as seconds, e.g. 2500 becomes "2.5" and 3000 becomes
		// "3.0". collectParams multiplies them back by 1000.
		views.autoplayDelayText.setText(""+
			(float)(playParams.getLongParam(PlaySlidesParams.ParamType.AUTOPLAY_DELAY_MILLIS)/(float)1000) );
		
		views.fullscreenCheckBox.setChecked(playParams.getBooleanParam(PlaySlidesParams.ParamType.FULLSCREEN));
		
		views.shortcutNameText.setText(
				playParams.getStringParam(PlaySlidesParams.ParamType.SHORTCUT_NAME) );
		
		// The stored value is the order constant minus one, mirroring what collectParams writes; a
		// stored value matching none of the three leaves all three unchecked.
		views.goToMainScreenRadio.setChecked(
				playParams.getLongParam(PlaySlidesParams.ParamType.WHAT_TO_SHOW_ON_CLICK_OVER_SLIDE)
				==PlaySlidesParams.OrderConstants.ONE-1 );
		views.goToCatalogRadio.setChecked(
				playParams.getLongParam(PlaySlidesParams.ParamType.WHAT_TO_SHOW_ON_CLICK_OVER_SLIDE)
				==PlaySlidesParams.OrderConstants.TWO-1 );
		views.goToItemRadio.setChecked(
				playParams.getLongParam(PlaySlidesParams.ParamType.WHAT_TO_SHOW_ON_CLICK_OVER_SLIDE)
				==PlaySlidesParams.OrderConstants.THREE-1 );
		
		views.exitTipMessageText.setText(playParams.getStringParam(
					PlaySlidesParams.ParamType.TIP_TO_USER_FOR_EXITING_SLIDE_PLAYER_MESSAGE));
		// Same minus-one mapping as the click action, using ModeConstants for the tip position.
		views.tipTopRadio.setChecked(
				playParams.getLongParam(PlaySlidesParams.ParamType.TIP_TO_USER_FOR_EXITING_SLIDE_PLAYER_POSITION)
				== PlaySlidesParams.ModeConstants.ONE - 1);
		views.tipMiddleRadio.setChecked(
				playParams.getLongParam(PlaySlidesParams.ParamType.TIP_TO_USER_FOR_EXITING_SLIDE_PLAYER_POSITION)
				== PlaySlidesParams.ModeConstants.TWO - 1);
		views.tipBottomRadio.setChecked(
				playParams.getLongParam(PlaySlidesParams.ParamType.TIP_TO_USER_FOR_EXITING_SLIDE_PLAYER_POSITION)
				== PlaySlidesParams.ModeConstants.THREE - 1);
		views.tipDelayText.setText( ""+ (float)(
				(float)
					playParams.getLongParam(PlaySlidesParams.ParamType.TIP_TO_USER_FOR_EXITING_SLIDE_PLAYER_DELAY)
				/(float)1000) );
		
		views.transitionDelayText.setText(""+
				(float)(playParams.getLongParam(
						PlaySlidesParams.ParamType.TRANSITION_DELAY_MILLIS)/(float)1000) );
		views.slideDelayText.setText(""+
				(float)(playParams.getLongParam(
						PlaySlidesParams.ParamType.SLIDE_DELAY_MILLIS)/(float)1000) );		
		views.showNameCheckBox.setChecked(
				playParams.getBooleanParam(PlaySlidesParams.ParamType.SHOW_NAME));
		views.showDescriptionCheckBox.setChecked(
				playParams.getBooleanParam(PlaySlidesParams.ParamType.SHOW_DESCRIPTION));
		
		views.showPriceCheckBox.setChecked(
				playParams.getBooleanParam(PlaySlidesParams.ParamType.SHOW_PRICE));
		
		// Replaces the silent listener now that loading is done, so only a user's own attempt to
		// enable fullscreen without the license shows the message naming the app label. The
		// dialog's action does nothing and returns null.
		views.fullscreenCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				//
				//Show fullscreen and no license --> uncheck
				//
				boolean specialLicenseForFullscreenFullfilled = 
						LicenseChecker.
							getLicense(BaseLicense.LicenseTypeEnum.SHOW_FULLSCREEN_SLIDE_PLAYER) != null;
				if(isChecked && !specialLicenseForFullscreenFullfilled) {
					views.fullscreenCheckBox.setChecked(false);
					String message = String.format(
							getString(R.string.special_license_required),
							AppInitializer.getAppConfig().getAppLabel() 
							);
					DialogHelper.showMessageWithAction(getActivity(), message, new Callable<Integer>() {
						@Override
						public Integer call() throws Exception {
							return null;
						}
					});					
				}
			}				    		
		});
		
		// With no slides in the loaded params, a category-based selection is switched to all
		// items.
		if(playParams.getSlides().size() == 0 && 
				playParams.getBooleanParam(PlaySlidesParams.ParamType.INCLUDE_ITEMS_FROM_CATEGORY)){
			views.includeAllItemsRadio.setChecked(true);
		}
		
		List<SlideHelper.TransitionEffectItem> items = SlideHelper.getTransitionEffectItems(); 
		DialogHelper.fillSpinner(views.transitionEffectSpinner, 
				R.string.transition_effects, items.toArray());
		
		// The stored transition effect code is passed to DialogHelper.selectKeyOrPosition together
		// with 0.
		DialogHelper.selectKeyOrPosition(views.transitionEffectSpinner, (int)
				playParams.getLongParam(PlaySlidesParams.ParamType.TRANSITION_EFFECT_CODE_VALUE), 0);
		
		views.selectPathButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				// Opens the catalog browser in selector style, listing only categories and
				// starting at the current category; the choice comes back through onActivityResult
				// under RC_CHANGE_SELECTION_CATEGORY.
				Intent intent = CatalogBrowserFragmentActivity.createIntent(
						getActivity(), category, 
						null, CatalogBrowserFragmentActivity.BrowserStyle.SELECTOR,
						MenuManager.ItemListFilter.CATEGORIES);

	        	startActivityForResult(intent, RC_CHANGE_SELECTION_CATEGORY);				
			}
		});	
		
		return fragmentView;			
	}
	
	//
	//-----------------------------------------------------------------------
	//Validation
	//
	
	public final boolean isValid() {
		// Uses &= rather than &&, so testValidity runs on every field even after one fails and
		// each invalid field gets its own error shown.
		boolean validationResult = true;
		
		validationResult &= views.transitionDelayText.testValidity();
		validationResult &= views.slideDelayText.testValidity();     	

		// Tags are required only when tagged items are chosen. The pattern accepts up to six
		// comma-terminated tags plus an optional last one, each 1 to 10 letters, digits,
		// underscores or hyphens, e.g. "red, blue_2" passes, while "a b" or an eleven-character
		// tag fails.
		if(views.includeTaggedRadio.isChecked()){
			validationResult &= 
					views.filteringTagsText.testValidity();			
		}
		
		if(views.autoplayCheckBox.isChecked()){
			validationResult &= 
					views.autoplayDelayText.testValidity();			
		}
		
		validationResult &=
				views.shortcutNameText.testValidity();

		validationResult &=
				views.exitTipMessageText.testValidity();		
		validationResult &=
				views.tipDelayText.testValidity();

		return validationResult;		
	}	
	
	//
	//-----------------------------------------------------------------------
	//Flows
	//	
	
	private int theme;
	
	/**
	 * The params loaded in onCreateView; collectParams falls back to them for the autoplay delay,
	 * and hasChangedSettings compares against them.
	 */
	private PlaySlidesParams playParams;
	
	/**
	 * The category shown in the path text and passed to the browser; it changes only in
	 * onCreateView and onActivityResult.
	 */
	private Folder category;
	
    /**
     * Resolved in onCreateView and written out in onSaveInstanceState so a recreated fragment
     * loads the same settings.
     */
    private SettingsDTO.SettingType settingType;
    
	//
	//-----------------------------------------------------------------------
	//Getting parameters back
	//	
	
    public final PlaySlidesParams collectParams() {
		// The guid is written only when the category option is checked; otherwise CATEGORY_GUID is
		// put as null even though category keeps its value.
		Folder _category = views.includeCategoryRadio.isChecked() ? 
				category : null;
		String selectedCategoryGuid = _category != null ? _category.guid : null;
				
		PlaySlidesParams params = new PlaySlidesParams();
		params.putParam(PlaySlidesParams.ParamType.CATEGORY_GUID, selectedCategoryGuid);
		params.putParam(PlaySlidesParams.ParamType.INCLUDE_ALL_ITEMS, views.includeAllItemsRadio.isChecked());
		params.putParam(PlaySlidesParams.ParamType.INCLUDE_ITEMS_FROM_CATEGORY, views.includeCategoryRadio.isChecked());
		params.putParam(PlaySlidesParams.ParamType.INCLUDE_TAGGED_ITEMS, views.includeTaggedRadio.isChecked());
		
		params.putParam(PlaySlidesParams.ParamType.AUTOPLAY, 
				views.autoplayCheckBox.isChecked());
		// Seconds are converted to milliseconds and truncated, e.g. "2.5" gives 2500. While
		// autoplay is off, the loaded delay is kept instead of parsing the field.
		params.putParam(PlaySlidesParams.ParamType.AUTOPLAY_DELAY_MILLIS, 
				views.autoplayCheckBox.isChecked() ?
				(int)(Float.parseFloat(views.autoplayDelayText.getText().toString()) * 1000f) :
				(int)playParams.getLongParam(PlaySlidesParams.ParamType.AUTOPLAY_DELAY_MILLIS));
		params.putParam(PlaySlidesParams.ParamType.FULLSCREEN, 
				views.fullscreenCheckBox.isChecked());

		// The tag text is passed through CsvUtil.joinSortedUnique with ", " as the separator
		// before it is stored.
		params.putParam(PlaySlidesParams.ParamType.FILTERING_TAGS, (CsvUtil.joinSortedUnique(
				views.filteringTagsText.getText().toString(), ", ", false)));
		
		// An empty shortcut name becomes null, and the key is then left out of the params instead
		// of being stored as empty.
		String shortcut = views.shortcutNameText.getText().toString();
		shortcut = 
				!TextUtils.isEmpty(shortcut) ? shortcut : null;
		if(shortcut != null){
			params.putParam(PlaySlidesParams.ParamType.SHORTCUT_NAME, 
					shortcut);
		}
		
		// The first checked radio wins; if neither of the first two is checked, THREE is used. The
		// value is stored minus one, matching the comparisons in onCreateView.
		int whatToShowOnClickOverSlide = 
				views.goToMainScreenRadio.isChecked() ? 
						PlaySlidesParams.OrderConstants.ONE :
							(views.goToCatalogRadio.isChecked() ? 
									PlaySlidesParams.OrderConstants.TWO : PlaySlidesParams.OrderConstants.THREE);
		params.putParam(PlaySlidesParams.ParamType.WHAT_TO_SHOW_ON_CLICK_OVER_SLIDE,
				whatToShowOnClickOverSlide - 1);
		params.putParam(PlaySlidesParams.ParamType.TIP_TO_USER_FOR_EXITING_SLIDE_PLAYER_MESSAGE, 
				views.exitTipMessageText.getText().toString());
		int tipPosition = views.tipTopRadio.isChecked() ?
				PlaySlidesParams.ModeConstants.ONE : (views.tipMiddleRadio.isChecked() ? 
						PlaySlidesParams.ModeConstants.TWO : PlaySlidesParams.ModeConstants.THREE);
		params.putParam(PlaySlidesParams.ParamType.TIP_TO_USER_FOR_EXITING_SLIDE_PLAYER_POSITION,
				tipPosition - 1);
		// Seconds text is converted to milliseconds and truncated to int, e.g. "1.25" gives 1250;
		// parseFloat throws NumberFormatException on text that is not a number. The transition and
		// slide delays below follow the same rule.
		params.putParam(PlaySlidesParams.ParamType.TIP_TO_USER_FOR_EXITING_SLIDE_PLAYER_DELAY, 
				(int)(Float.parseFloat(views.tipDelayText.getText().toString()) * 1000f));
		
		// The spinner items are the TransitionEffectItem objects filled in onCreateView, so the
		// cast yields the effect whose codeValue is stored.
		SlideHelper.TransitionEffectItem transitionEffect = 
				(SlideHelper.TransitionEffectItem)views.transitionEffectSpinner.getSelectedItem();
		params.putParam(PlaySlidesParams.ParamType.TRANSITION_EFFECT_CODE_VALUE, 
				transitionEffect.transitionEffect.codeValue);
		params.putParam(PlaySlidesParams.ParamType.TRANSITION_DELAY_MILLIS, 
				(int)(Float.parseFloat(views.transitionDelayText.getText().toString()) * 1000f));
		params.putParam(PlaySlidesParams.ParamType.SLIDE_DELAY_MILLIS, 
				(int)(Float.parseFloat(views.slideDelayText.getText().toString()) * 1000f));		
		params.putParam(PlaySlidesParams.ParamType.SHOW_NAME, 
				views.showNameCheckBox.isChecked());
		params.putParam(PlaySlidesParams.ParamType.SHOW_DESCRIPTION, 
				views.showDescriptionCheckBox.isChecked());
		params.putParam(PlaySlidesParams.ParamType.SHOW_PRICE, 
				views.showPriceCheckBox.isChecked());
		
		//Fixed values, not configurable on this screen
		params.putParam(PlaySlidesParams.ParamType.SHOW_IMAGE, true);
		params.putParam(PlaySlidesParams.ParamType.SHOW_VIDEO, false);
		
		return params;
	}	
	
    //-----------------------------------------------------------------------
    //Save and restore current state
    //
    
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Only the setting type is saved; on recreation onCreateView reloads the params for it
		// through SlideHelper.loadParams.
		outState.putSerializable(SettingsDTO.SettingType.class.getName(), settingType);

		super.onSaveInstanceState(outState);
	}

	@Override
	@SuppressWarnings({ "unused" })
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled browser or one returning no extras leaves the current category unchanged.
		if(resultCode==Activity.RESULT_OK) {
			Bundle result = data==null ? null : data.getExtras();
			switch (requestCode) {
			case RC_CHANGE_SELECTION_CATEGORY:
				if(result!=null) {					
					Folder category_ = 
							result.getParcelable(Folder.class.getName());

					// A returned folder counts only if its id is positive; it is then refreshed
					// through EntityRepository before being shown and kept.
					if(category_ != null && category_.id > 0) {
						category = (Folder) EntityRepository.refreshEntity(category_);
						views.pathText.setText(FolderUtils.getFolderPath(category));
					}
				}
				break;
			}
		}
	}

	/**
	 * Settings count as changed when the toString of the collected params differs from that of the
	 * loaded ones. Collecting parses the number fields, so invalid text makes this throw instead
	 * of returning. The fixed SHOW_IMAGE and SHOW_VIDEO values and a missing shortcut name take
	 * part in the comparison.
	 */
	public final boolean hasChangedSettings() throws Exception {
    	boolean _hasChangedSettings = 
    			!TextUtils.equals(collectParams().toString(), playParams.toString());
    	return _hasChangedSettings;
	}

}
