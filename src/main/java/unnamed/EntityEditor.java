/*
 * Contract for an editor screen: it supplies a layout and title, fills its views, validates input,
 * writes it into a BaseEntity, saves and resets state, handles activity results, and exposes
 * optional left and right photo-picker actions.
 */
package unnamed;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.ixlara.ecat.core.data.domainentities.BaseEntity;

public interface EntityEditor
{
	public int getLayoutId();
	public String getTitle(FragmentActivity activity);
	public void saveState(android.os.Bundle outState);
	public void handleResult(FragmentActivity activity, int requestCode, int resultCode, Intent resultData);
	public void applyToEntity(BaseEntity baseEntity)throws Exception;
	public void populateViews(FragmentActivity activity);
	public boolean validate();
	public void reset();
	public void onDetach(FragmentActivity activity);
	
	/**
	 * Each action is paired with an enabled flag that reports whether that side is available.
	 */
	public PhotoPicker getLeftAction();
	public boolean isLeftEnabled();
	public PhotoPicker getRightAction();
	public boolean isRightEnabled();
}
