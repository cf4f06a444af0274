/*
 * Callback for FolderAdapter header taps; its context must implement it.
 */
package unnamed;

import com.ixlara.ecat.core.data.domainentities.Folder;

public interface FolderSelectListener {
	void onFolderSelected(Folder folder);
}
