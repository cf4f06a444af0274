/*
 * Hosts a tabbed editor for one business record. onCreate builds one panel fragment per requested
 * section, or every section allowed by version feature checks, pages them in a ViewPager and
 * selects the requested tab. Every panel is an EntityPanel, and result forwarding, validation, the
 * dirty check and saving all loop over the same fragments list. The dirty check and saving let
 * each panel apply its fields onto a freshly loaded Business. The static start methods check
 * privilege, account or license before launching the editor with a request code.
 */
package com.ixlara.ecat.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import com.ixlara.ecat.commonui.fragment.BaseAppCompatActivity;
import com.ixlara.ecat.core.data.domainentities.BaseEntity;
import com.ixlara.ecat.core.data.domainentities.Business;
import com.ixlara.ecat.core.data.domainentities.EntityImage;
import com.ixlara.ecat.core.data.domainentities.UserPrivileges;
import com.ixlara.ecat.core.image.ResourceFromEntityImage;
import com.ixlara.ecat.widgets.SlidingTabLayout;
import com.ixlara.md.core.data.domainentities.BaseLicense;

import java.util.Iterator;
import java.util.UUID;
import java.util.concurrent.Callable;

import unnamed.AccessControl;
import unnamed.AccountActions;
import unnamed.AppInitializer;
import unnamed.R;
import unnamed.AppSession;
import unnamed.AppVersionChecks;
import unnamed.BusinessGeneralConfigFragment;
import unnamed.BusinessGeoLocationFragment;
import unnamed.BusinessLookFragment;
import unnamed.BusinessManager;
import unnamed.BusinessOrderPlacementFragment;
import unnamed.ContactInfoFragment;
import unnamed.EntityPanel;
import unnamed.EntityRepository;
import unnamed.EntityUtils;
import unnamed.ErrorHandler;
import unnamed.AppBootstrap;
import unnamed.FormatsAndTaxesFragment;
import unnamed.ImageEditorHelper;
import unnamed.ImageManager;
import unnamed.LicenseChecker;
import unnamed.MenuItemUtils;
import unnamed.Navigator;
import unnamed.PhotoPicker;
import unnamed.SyncManager;
import unnamed.TicketCustomizationFragment;
import unnamed.ThemeUtils;
import unnamed.SyncException;

public class BusinessEditActivity extends BaseAppCompatActivity {

	/**
	 * Pairs the pager and its tab strip from the layout, so onCreate and the delayed tab-selection
	 * runnable work on the same views.
	 */
	private class PagerHolder {
		ViewPager viewPager;
		SlidingTabLayout tabLayout;
	}

	private static final String TAG = BusinessEditActivity.class.getSimpleName();

	public static final String ENTITY_ID = "ENTITY_ID";
	/**
	 * Extra and saved-state keys; the entity id is stored under ENTITY_ID in both places as well.
	 */
	private static final String BUSINESS_EDIT_SECTIONS = "BUSINESS_EDIT_SECTIONS";
	private static final String SELECTED_BUSINESS_EDIT_SECTION =
		"SELECTED_BUSINESS_EDIT_SECTION";

	/**
	 * Each argument becomes an extra only when non-null. With none given, onCreate reads id 0 (a
	 * new business), falls back to the ALL section list and selects no starting tab.
	 */
	public static Intent createIntent(Context context, Integer entityId, java.util.ArrayList<BusinessEditActivity.Section> sections, BusinessEditActivity.Section selectedSection) {
		Intent result = new Intent(context, BusinessEditActivity.class);
		if (entityId != null) {
			// Stored as a primitive int so onCreate can read it back with getInt.
			result.putExtra(ENTITY_ID, entityId.intValue());
		}
		if (sections != null) {
			result.putExtra(BUSINESS_EDIT_SECTIONS, sections);
		}
		if (selectedSection != null) {
			result.putExtra(SELECTED_BUSINESS_EDIT_SECTION, selectedSection);
		}

		return result;
	}

	public static Intent createIntent(Context context, Integer entityId) {
		return createIntent(context, entityId, null, null);
	}

	/**
	 * Pages over a fixed list built in onCreate; each title is the panel's getLayoutId value
	 * resolved as a string resource.
	 */
	public static final class SectionsPagerAdapter extends FragmentPagerAdapter {
		private Context context;
		private java.util.ArrayList<android.support.v4.app.Fragment> fragments;

		public SectionsPagerAdapter(
			FragmentManager fm, Context context,
			java.util.ArrayList<android.support.v4.app.Fragment> fragments) {
			super(fm);

			this.context = context;
			this.fragments = fragments;
		}

		@Override
		public Fragment getItem(int i) {
			return fragments.get(i);
		}

		/**
		 * The position serves as the item id, which FragmentPagerAdapter puts into each fragment's
		 * tag; findPageFragment rebuilds that tag to find fragments the fragment manager restored.
		 */
		@Override
		public long getItemId(int i) {
			return i;
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return context.getString(((EntityPanel) getItem(position)).getLayoutId());
		}
	}

	private java.util.ArrayList<BusinessEditActivity.Section> sections;
	private java.util.ArrayList<android.support.v4.app.Fragment> fragments;

	private BusinessEditActivity.Section selectedSection;
	private int selectedPosition;

	private BusinessEditActivity.PagerHolder pagerHolder;
	private Integer entityId;
	/**
	 * Holds the general-config panel, whose icon and background state saveEntity and
	 * hasUnsavedChanges read; it stays null when that section is not shown.
	 */
	private BusinessGeneralConfigFragment imageFragment;

	/**
	 * A null or non-positive id means a new record, so a default business is built instead of
	 * querying the repository; for example, id 0 from startCreate yields createDefaultBusiness().
	 */
	public static Business loadBusiness(Integer id) {
		Business result = null;
		if ((id == null) || (id <= 0)) {
			result = BusinessManager.createDefaultBusiness();
		} else {
			result = EntityRepository.getById(Business.class, id);
		}

		return result;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Each activity result goes to every panel in page order, with the request code left for
		// the panel to inspect.
		Iterator<Fragment> iterator = fragments.iterator();
		while (iterator.hasNext()) {
			EntityPanel fragment = (EntityPanel) iterator.next();
			fragment.handleResult(requestCode, resultCode, data);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme has to be set before super.onCreate and setContentView so the inflated views
		// pick it up.
		setTheme(Navigator.getAppTheme());
		super.onCreate(savedInstanceState);
		setContentView(R.layout.business_edit_viewpager);

		pagerHolder = new PagerHolder();
		pagerHolder.viewPager = (ViewPager) findViewById(R.id.pager);
		pagerHolder.tabLayout = (SlidingTabLayout) findViewById(R.id.indicator);

		setSupportActionBar((Toolbar) findViewById(R.id.toolbar));

		getSupportActionBar().setDisplayShowTitleEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		Bundle recievedBundle = getIntent() != null ? getIntent().getExtras() : null;

		// Saved state wins over intent extras for the id, sections and selected section, and the
		// intent is consulted only when the saved value is absent.
		entityId = savedInstanceState == null ? null : savedInstanceState.getInt(ENTITY_ID);
		if (entityId == null) {
			// A missing ENTITY_ID extra reads as 0, which loadBusiness and the title treat as a
			// new business.
			entityId = recievedBundle != null ? recievedBundle.getInt(ENTITY_ID) : 0;
		}

		sections =
			savedInstanceState == null
			?
			null
			:
			(java.util.ArrayList<BusinessEditActivity.Section>) savedInstanceState
			.getSerializable(BUSINESS_EDIT_SECTIONS)
			;
		if (sections == null) {
			sections =
				recievedBundle != null
				?
				(java.util.ArrayList<BusinessEditActivity.Section>) recievedBundle
				.getSerializable(BUSINESS_EDIT_SECTIONS)
				:
				new java.util.ArrayList<BusinessEditActivity.Section>();
		}

		selectedSection =
			savedInstanceState == null
			?
			null
			:
			(BusinessEditActivity.Section) savedInstanceState.getSerializable(SELECTED_BUSINESS_EDIT_SECTION);
		if (selectedSection == null) {
			selectedSection =
				recievedBundle != null
				?
				(BusinessEditActivity.Section) recievedBundle.getSerializable(SELECTED_BUSINESS_EDIT_SECTION)
				:
				null;
		}

		if (fragments == null) {
			fragments = new java.util.ArrayList<Fragment>();
			// An empty or missing section list opens the full editor.
			if ((sections == null) || (sections.size() == 0)) {
				sections = new java.util.ArrayList<BusinessEditActivity.Section>();
				sections.add(BusinessEditActivity.Section.ALL);
			}

			// selectedPosition is one-based, with 0 meaning no requested tab. Each matching
			// section stores fragments.size() right after its add; for example, GEO_LOCATION added
			// as the second page stores 2 and is later shown as index 1.
			selectedPosition = 0;

			if (sections.contains(BusinessEditActivity.Section.ALL) || (sections.contains(BusinessEditActivity.Section.GENERAL_CONFIG))) {
				// The position passed is the number of pages added so far, which equals this
				// page's adapter index. After recreation, the fragment the manager restored under
				// that tag is reused instead of adding a duplicate.
				Fragment fragment = findPageFragment(fragments.size(), pagerHolder.viewPager);
				if (fragment == null) {
					fragment = new BusinessGeneralConfigFragment();
					fragment.setArguments(BusinessGeneralConfigFragment.createArguments(entityId));
				}
				fragments.add(fragment);
				if (selectedSection == BusinessEditActivity.Section.GENERAL_CONFIG) {
					selectedPosition = fragments.size();
				}

				// Keeps this page for the image checks; the cast assumes a fragment found at this
				// position is a general-config panel.
				imageFragment = (BusinessGeneralConfigFragment) fragment;
			}

			AppBootstrap.getAppVersion();
			// Optional sections also need their AppVersionChecks flag. When a flag is off the page
			// is left out, and every later page moves one position earlier.
			if (AppVersionChecks.isGeoLocationEnabled() && (sections.contains(BusinessEditActivity.Section.ALL) || (sections
					.contains(BusinessEditActivity.Section.GEO_LOCATION)))) {
				Fragment fragment = findPageFragment(fragments.size(), pagerHolder.viewPager);
				if (fragment == null) {
					fragment = new BusinessGeoLocationFragment();
					fragment.setArguments(BusinessGeoLocationFragment.createArguments(entityId));
				}
				fragments.add(fragment);
				if (selectedSection == BusinessEditActivity.Section.GEO_LOCATION) {
					selectedPosition = fragments.size();
				}
			}

			AppBootstrap.getAppVersion();
			if (AppVersionChecks.isContactInfoEnabled() && (sections.contains(BusinessEditActivity.Section.ALL) || (sections
					.contains(BusinessEditActivity.Section.CONTACT_INFO)))) {
				Fragment fragment = findPageFragment(fragments.size(), pagerHolder.viewPager);
				if (fragment == null) {
					fragment = new ContactInfoFragment();
					fragment.setArguments(ContactInfoFragment.newArguments(entityId));
				}
				fragments.add(fragment);
				if (selectedSection == BusinessEditActivity.Section.CONTACT_INFO) {
					selectedPosition = fragments.size();
				}
			}

			if (sections.contains(BusinessEditActivity.Section.ALL) || (sections
					.contains(BusinessEditActivity.Section.FORMATS_AND_TAXES))) {
				Fragment fragment = findPageFragment(fragments.size(), pagerHolder.viewPager);
				if (fragment == null) {
					fragment = new FormatsAndTaxesFragment();
					fragment.setArguments(FormatsAndTaxesFragment.newArguments(entityId));
				}
				fragments.add(fragment);
				if (selectedSection == BusinessEditActivity.Section.FORMATS_AND_TAXES) {
					selectedPosition = fragments.size();
				}
			}

			if (sections.contains(BusinessEditActivity.Section.ALL) || (sections
					.contains(BusinessEditActivity.Section.FRONT_END_DESIGN))) {
				Fragment fragment = findPageFragment(fragments.size(), pagerHolder.viewPager);
				if (fragment == null) {
					fragment = new BusinessLookFragment();
					fragment.setArguments(BusinessLookFragment.newArguments(entityId));
				}
				fragments.add(fragment);
				if (selectedSection == BusinessEditActivity.Section.FRONT_END_DESIGN) {
					selectedPosition = fragments.size();
				}
			}

			AppBootstrap.getAppVersion();
			if (AppVersionChecks.isOrderPlacementEnabled() && (sections.contains(BusinessEditActivity.Section.ALL) || (sections
					.contains(BusinessEditActivity.Section.ORDER_PLACEMENT_BEHAVIOR)))) {
				Fragment fragment = findPageFragment(fragments.size(), pagerHolder.viewPager);
				if (fragment == null) {
					fragment = new BusinessOrderPlacementFragment();
					fragment.setArguments(BusinessOrderPlacementFragment.createArguments(entityId));
				}
				fragments.add(fragment);
				if (selectedSection == BusinessEditActivity.Section.ORDER_PLACEMENT_BEHAVIOR) {
					selectedPosition = fragments.size();
				}
			}

			AppBootstrap.getAppVersion();
			if (AppVersionChecks.isTicketCustomizationEnabled() && (sections.contains(BusinessEditActivity.Section.ALL) || (sections
					.contains(BusinessEditActivity.Section.TICKET_CUSTOMIZATION)))) {
				Fragment fragment = findPageFragment(fragments.size(), pagerHolder.viewPager);
				if (fragment == null) {
					fragment = new TicketCustomizationFragment();
					fragment.setArguments(TicketCustomizationFragment.newArguments(entityId));
				}
				fragments.add(fragment);
				if (selectedSection == BusinessEditActivity.Section.TICKET_CUSTOMIZATION) {
					selectedPosition = fragments.size();
				}
			}
		}

		// The adapter gets the same list that saving and result forwarding iterate, so tab order
		// equals processing order.
		pagerHolder.viewPager.setOffscreenPageLimit(fragments.size());//Keep all (one instance of each)
		pagerHolder.viewPager.setAdapter(
			new BusinessEditActivity.SectionsPagerAdapter(getSupportFragmentManager(), this, fragments));
		CharSequence title;
		// A single specific section shows as a plain screen titled after its panel, with the tab
		// strip hidden. Otherwise the title joins adding or editing with business or current
		// business, and tabs are shown.
		if ((sections.size() == 1) && !sections.contains(BusinessEditActivity.Section.ALL)) {
			title = getString(((EntityPanel) fragments.get(0)).getLayoutId());
			pagerHolder.tabLayout.setVisibility(View.GONE);
		} else {
			String modeTitle =
				entityId == 0 ? getString(R.string.adding) : getString(R.string.editing);
			String entityTitle =
				BusinessManager.getCurrentBusiness() != null && entityId == BusinessManager
				.getCurrentBusiness().id ? getString(R.string.current_business) : getString(
					R.string.business);
			entityTitle = entityTitle.toLowerCase();

			title = modeTitle + " " + entityTitle;
			pagerHolder.tabLayout.setVisibility(View.VISIBLE);
			pagerHolder.tabLayout.setViewPager(pagerHolder.viewPager);
			pagerHolder.tabLayout.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
				public void onPageScrollStateChanged(int i) {
				}

				public void onPageScrolled(int i, float v, int i1) {
				}

				public void onPageSelected(int i) {
				}
			});

			// Only the multi-tab branch applies a requested tab. The post defers the switch to a
			// later message on the main thread, and the one-based value is turned back into an
			// index without animation.
			if (selectedPosition > 0) {
				new android.os.Handler().post(new Runnable() {
					@Override
					public void run() {//To execute this after the activity shown
						pagerHolder.viewPager.setCurrentItem(selectedPosition - 1, false);
					}
				});
			}
		}

		setTitle(title);

		processingMessageId = R.string.saving;
		AppInitializer.prepare();
		AppBootstrap.getDelegate();
		AppBootstrap.getDelegate();
		AppInitializer.attach(this);
	}

	/**
	 * The tag "android:switcher:<pager id>:<item id>" matches only because getItemId returns the
	 * position.
	 */
	private Fragment findPageFragment(int position, ViewPager container) {
		// Looks up the fragment FragmentPagerAdapter already attached under its generated tag
		return getSupportFragmentManager().findFragmentByTag("android:switcher:"+container.getId()+":"+(long) position);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The selected section is not saved here, so after recreation the starting tab comes from
		// the intent extra again.
		outState.putInt(ENTITY_ID, entityId);
		outState.putSerializable(BUSINESS_EDIT_SECTIONS, sections);
		super.onSaveInstanceState(outState);
	}

	/**
	 * With no changes it simply finishes with the stored entity. Otherwise every panel validates,
	 * and only when all pass does saveEntity run through the lock helper. Any exception, including
	 * one from the change check, is shown through ErrorHandler.
	 */
	private void validateAndSave() {
		try {
			if (hasUnsavedChanges()) {
				Iterator<Fragment> iterator = fragments.iterator();
				boolean valid = true;
				// Every panel is validated, also after a failing one
				while (iterator.hasNext()) {
					valid = ((EntityPanel) iterator.next()).validate() & valid;
				}
				if (!valid) {
					ErrorHandler.showThrowable(this, new SyncException(getString(R.string.validation_error_message)));
				} else {
					BaseAppCompatActivity.getLockHelper().execute(new Callable<Object>() {
						public Object call() throws Exception {
							saveEntity();
							return null;
						}
					});
				}
			} else {
				finishWithResult();
			}
		} catch (Exception e) {
			ErrorHandler.showThrowable(this, e);
		}
	}

	/**
	 * Back and the toolbar up arrow both come here. With unsaved edits, a yes/no dialog either
	 * runs validateAndSave or leaves without saving through Navigator.finishUnlessMain.
	 */
	private void confirmAndExit() {
		try {
			if (hasUnsavedChanges()) {
				Navigator.showYesNo(this, getString(R.string.question_save_modified_data), getString(R.string.warning), new Callable() {
					public Object call() throws Exception {
						validateAndSave();
						return null;
					}
				}, new Callable() {
					public Object call() throws Exception {
						Navigator.finishUnlessMain(BusinessEditActivity.this);
						return null;
					}
				});
			} else {
				Navigator.finishUnlessMain(this);
			}
		} catch (Exception e) {
			ErrorHandler.showThrowable(this, e);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuItem doneMI = menu.add(0, R.id.action_bar_done, 0, R.string.save).setIcon(
			ThemeUtils.getThemeDrawable(this, R.attr.mdIcActionAccept, true));
		MenuItemUtils.setShowAsAction(doneMI, MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		switch (id) {
		// The toolbar up arrow behaves exactly like back.
		case android.R.id.home:
			confirmAndExit();
			break;
		case R.id.action_bar_done:
			validateAndSave();
			break;
		}
		return true;
	}

	@Override
	public void onBackPressed() {
		confirmAndExit();
	}

	/**
	 * Loads a fresh business and, while holding SyncManager's state lock, applies every panel onto
	 * it, validates it, stores any changed images and saves it inside beginEdit. On any failure
	 * the edit is cancelled, the exception reported silently and rethrown to the caller.
	 */
	private BaseEntity saveEntity() throws Exception {
		Business entity = loadBusiness(entityId);
		synchronized (SyncManager.getStateLock()) {
			entity.beginEdit();
			try {
				populateBusiness(entity);
				EntityUtils.validateEntity(entity);
				if (imageFragment != null) {
					if (imageFragment.hasUnsavedIcon())
						entity.setIconImage(saveImage(imageFragment.iconImageHandler, entity.getIconImage(), EntityImage.ServerImageType.CROPPED));
					if (imageFragment.hasUnsavedBackground())
						entity.setBgImage(saveImage(imageFragment.backgroundImageHandler, entity.getBgImage(), EntityImage.ServerImageType.SOURCE));
				}
				// The returned key is narrowed to int and replaces entityId, so after a new record
				// is saved, finishWithResult loads the stored row rather than id 0.
				entityId = (int) EntityRepository.saveWithTimestamps(entity);
				entity.commitEdit();
			} catch (Exception e) {
				entity.cancelEdit();
				AppInitializer.reportSilentException(e);
				throw e;
			}

			return entity;
		}
	}

	/**
	 * Applies all panels onto a freshly loaded copy inside an edit that is cancelled in finally
	 * whatever happens, then asks the entity for changes. Pending icon or background changes in
	 * the general panel also count as unsaved.
	 */
	private boolean hasUnsavedChanges() throws Exception {
		boolean result = false;
		Business entity = loadBusiness(entityId);
		if (entity == null) {
			throw new NullPointerException("The entity can't be null.");
		} else {
			entity.beginEdit();
			try {
				populateBusiness(entity);
				result = entity.hasChanges();
				if (imageFragment != null) result |= imageFragment.hasUnsavedIcon() | imageFragment.hasUnsavedBackground();
			} finally {
				entity.cancelEdit();
			}
		}

		return result;
	}

	public final void populateBusiness(Business entity) throws Exception {
		Iterator<Fragment> iterator = fragments.iterator();
		while (iterator.hasNext()) {
			EntityPanel fragment = (EntityPanel) iterator.next();
			fragment.applyToEntity(this, entity);
		}
	}

	/**
	 * Returns the input unchanged when no picker or no change is present. Otherwise it creates an
	 * EntityImage if none exists, drops the cached bitmap for this type, then either removes the
	 * type or adds it and caches the picked bitmap. For example, deleting the only icon type
	 * leaves an empty type list, so isDeleted becomes true and null is returned.
	 */
	private static EntityImage saveImage(
		PhotoPicker photoPicker, EntityImage entityImage, EntityImage.ServerImageType serverImageType)
	throws Exception {
		EntityImage result = entityImage;
		if ((photoPicker != null) && (photoPicker.imagesChanged)) {
			if (entityImage == null) {
				entityImage = new EntityImage();
				entityImage.userGuid = AppSession.getInstance().getDevice().userGuid;
				entityImage.guid = UUID.randomUUID().toString();
			}
			try {
				ImageManager.removeAllCached(
					new ResourceFromEntityImage(entityImage, serverImageType).getCacheKey());
				if (photoPicker.imagesDeleted) {
					entityImage.removeType(serverImageType);
				} else {
					entityImage.addType(serverImageType);
					ImageManager.transformAndCacheSource(
						new ResourceFromEntityImage(entityImage, serverImageType).getCacheKey(),
						serverImageType,
						photoPicker.bitmap);
				}

				boolean hasImages = entityImage.getTypeList().size() > 0;
				entityImage.isDeleted = !hasImages;
				// A brand-new image (id 0) left with no types is never stored; an existing one is
				// stored even when empty, so its deleted flag is saved.
				if ((entityImage.id > 0) || hasImages) {
					EntityUtils.validateEntity(entityImage);
					EntityRepository.saveWithTimestamps(entityImage);
				}
			} catch (Exception e) {
				throw e;
			}

			result = ((entityImage != null) && !entityImage.isDeleted) ? entityImage : null;
		}

		return result;
	}

	@Override
	public final void onLockFailure(Throwable throwable) {
		ErrorHandler.showThrowable(this, throwable);
	}

	/**
	 * The message text is ignored; a fixed saved toast is shown and the activity finishes with the
	 * stored entity.
	 */
	@Override
	public final void onLockMessage(String message) {
		Toast.makeText(this, R.string.saved, Toast.LENGTH_SHORT).show();
		finishWithResult();
	}

	/**
	 * Checks the add-business license inside the ImageEditorHelper.ensureSynced callback, then
	 * launches with request code 513; editing uses 515.
	 */
	public static void startCreate(Activity activity) {
		final Activity recievedActivity = activity;
		ImageEditorHelper.ensureSynced(activity, new Callable() {
			public Object call() throws Exception {
				if (!LicenseChecker.hasLicense(BaseLicense.LicenseTypeEnum.BUSINESS_ADD_NEW)) {
					Navigator.showWarning(recievedActivity, recievedActivity.getString(R.string.no_license_to_realize_this_action));
				} else {
					Intent intent = BusinessEditActivity.createIntent(recievedActivity, 0);
					recievedActivity.startActivityForResult(intent, 513);
				}
				return null;
			}
		}, null);
	}

	public static void startEdit(Activity activity, final Business business, final Section section) {
		final Activity recievedActivity = activity;
		// Checks run in order: privilege, then active account, then the ensureSynced callback. A
		// null business or id 0 is routed to startCreate, so it also needs the add license.
		if (!AccessControl.hasPrivilege(UserPrivileges.Privilege.EDIT_BUSINESS_PROFILE)) {
			Navigator.showInfo(activity, activity.getString(R.string.business_profile), activity.getString(R.string.error_current_user_role_without_enough_privileges));
		} else if (AccountActions.requireActiveAccount(activity, null)) {
			ImageEditorHelper.ensureSynced(activity, new Callable() {
				public Object call() throws Exception {
					int id = (business != null) ? business.id : 0;
					if (id == 0) {
						BusinessEditActivity.startCreate(recievedActivity);
					} else {
						// Editing always opens every section; the requested section only chooses
						// the starting tab.
						java.util.ArrayList<Section> sections = new java.util.ArrayList<Section>();
						sections.add(Section.ALL);
						Intent intent =
							BusinessEditActivity
							.createIntent(recievedActivity, Integer.valueOf(id), sections, section);
						recievedActivity.startActivityForResult(intent, 515);
					}
					return null;
				}
			}, null);
		}
	}

	public static void startEdit(Activity activity, final Business business) {
		BusinessEditActivity.startEdit(activity, business, null);
	}

	/**
	 * Reloads the business by the current id and returns it as the ENTITY extra with RESULT_OK.
	 */
	private void finishWithResult() {
		BaseEntity result = EntityRepository.getById(Business.class, entityId);

		Intent intent = new Intent();
		intent.putExtra("ENTITY", (Parcelable) result);
		setResult(RESULT_OK, intent);
		finish();
	}

	/**
	 * ALL expands to every page the feature checks allow; each other value picks one page and also
	 * names the starting tab.
	 */
	public static enum Section {
		ALL, GENERAL_CONFIG, GEO_LOCATION, CONTACT_INFO, FORMATS_AND_TAXES, FRONT_END_DESIGN, ORDER_PLACEMENT_BEHAVIOR, TICKET_CUSTOMIZATION
	}
}
