/*
 * Contract for an editor panel that supplies a layout id, validates its own input, writes it into
 * a BaseEntity and handles activity results.
 */
package unnamed;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;

import com.ixlara.ecat.core.data.domainentities.BaseEntity;

public interface EntityPanel 
{	
	public int getLayoutId();
	public boolean validate();
	public void applyToEntity(FragmentActivity activity, BaseEntity entity)throws Exception;
	public void handleResult(int requestCode, int resultCode, Intent resultData);
}
