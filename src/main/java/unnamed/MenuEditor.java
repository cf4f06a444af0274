/*
 * Edits a Menu's name and description. populateViews fills the row holder's views from the stored
 * Menu, validate checks both fields, and applyToEntity copies their text back into a Menu. menuId
 * and views must be set before these calls. saveState records the Menu class and menuId in the
 * bundle, and the editor offers no photo actions.
 */
package unnamed;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.andreabaccega.widget.FormEditText;
import com.ixlara.ecat.core.data.domainentities.BaseEntity;
import com.ixlara.ecat.core.data.domainentities.Menu;

public class MenuEditor implements EntityEditor
{
	private static final String tag = MenuEditor.class.getSimpleName();

	/**
	 * Zero means there is no stored menu, so populateViews leaves the views as they are.
	 */
	public int menuId;
	
	/**
	 * Must be assigned before populateViews, validate or applyToEntity, and its name and
	 * description views must be FormEditText widgets for validate's casts.
	 */
	public ViewHolders.SortableRowHolder views;
	
	@Override
	public final int getLayoutId()
	{
		return R.layout.menu_edit;
	}

	@Override
	public final String getTitle(FragmentActivity activity) 
	{
		// The short-circuit || keeps getCurrentMenu from being reached when no business is
		// current; the current-catalog title appears only when menuId equals the current menu's
		// id.
		if (BusinessManager.getCurrentBusiness() == null || this.menuId != MenuManager.getCurrentMenu().id)
		{
			return activity.getString(R.string.catalog);
		}
		else
		{
			return activity.getString(R.string.current_catalog);
		}
	}

	@Override
	public final void populateViews(FragmentActivity activity) 
	{
		if (this.menuId != 0)
		{
			Menu menu = EntityRepository.getById(Menu.class, this.menuId);
			this.views.nameView.setText(menu.name);
			this.views.descriptionView.setText(menu.description);
		}
	}
	
	@Override
	public final void saveState(android.os.Bundle outState) 
	{
		outState.putSerializable("ENTITY_CLASS", Menu.class);
		outState.putInt("ID_PARAMETER", menuId);		
	}

	@Override
	public final void handleResult(FragmentActivity activity, int requestCode, int resultCode, Intent intent) {}
	
	@Override
	public final boolean validate() 
	{
		// Non-short-circuit '&' runs both validators
		return ((FormEditText)this.views.nameView).testValidity() & ((FormEditText)this.views.descriptionView).testValidity() ;
	}

	@Override
	public final PhotoPicker getLeftAction()
	{
		return null;
	}

	@Override
	public final boolean isLeftEnabled()
	{
		return false;
	}

	@Override
	public final PhotoPicker getRightAction()
	{
		return null;
	}

	@Override
	public final boolean isRightEnabled()
	{
		return false;
	}

	@Override
	public final void applyToEntity(BaseEntity entity)throws Exception
	{
		// Throws ClassCastException for an entity that is not a Menu; the text is copied as it
		// stands, since validate is not called here.
		Menu m = (Menu) entity;
		m.name =  this.views.nameView.getText().toString();
		m.description =  this.views.descriptionView.getText().toString();
	}

	@Override
	public final void reset() {}

	@Override
	public final void onDetach(FragmentActivity activity) {}
}
