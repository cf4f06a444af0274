/*
 * Static helpers for the folder tree: finding or creating the catalog root, matching folders
 * against it, building readable paths, and passing one deletion flag through a whole subtree.
 * getRootFolder looks up the root by its fixed guid and creates and saves it if no row exists, so
 * isRoot can write to storage.
 */
package unnamed;

import com.ixlara.ecat.core.data.domainentities.BaseEntity;
import com.ixlara.ecat.core.data.domainentities.Folder;
import com.ixlara.ecat.core.data.domainentities.Product;

import java.util.List;

public final class FolderUtils {

    public static boolean isRoot(Folder entity) {
        Folder root = getRootFolder();
        // Matches by guid, not id. A folder with id 0 or below never counts as root.
        return (entity != null && entity.id > 0 && root != null && entity.guid.equals(root.guid));
    }

    public static Folder getRootFolder() {
        List<Folder> roots = EntityRepository.queryByFilter(Folder.class, new QueryParam("guid", "00000000-0000-0000-0000-000000000000"));
        Folder root = roots.size() == 0 ? null : roots.get(0);
        if (root == null) {
            root = new Folder();
            root.guid = "00000000-0000-0000-0000-000000000000";
            root.name = AppInitializer.getApplication().getString(R.string.catalog);
            root.setStatus(Folder.FolderStatus.AVAILABLE);
            root.iconImageType = ItemTypes.ItemType.UNDEFINED.code;
            root.iconImageColor = 0;
            root.isDeleted = false;
            EntityRepository.saveWithTimestamps(root);
        }
        return root;
    }


    /**
     * A folder carrying the root guid is swapped for the copy stored in the repository, or for
     * null if none is stored. Any other folder, and null, is returned unchanged. A non-null folder
     * must have a non-null guid.
     */
    public static Folder findRootFolder(final Folder folder) {
        if (folder != null && folder.guid.equals("00000000-0000-0000-0000-000000000000")) {
            List<Folder> twins = EntityRepository.queryByFilter(Folder.class, new QueryParam("guid", folder.guid));
            return twins.size() == 0 ? null : twins.get(0);
        }
        return folder;
    }

    /**
     * Recurses to the parent first, so the path is built from the top down. Names containing a
     * space are bracketed, and null names show as "[-]". For example, "Green" under "Hot Tea",
     * whose parent is null, gives "/[Hot Tea]/Green/".
     */
    public static String getFolderPath(Folder folder) {
        String path = "/";
        if (folder != null && folder.id > 0) {
            path = getFolderPath(folder.getFolder()) + (folder.name == null ? "[-]" : (folder.name.contains(" ") ? "[" + folder.name + "]" : folder.name)) + "/";
        }
        return path;
    }

    /**
     * Works depth first: sub-folders and products are handled before the folder's image and the
     * folder itself, all with the same val. Children of other types are skipped.
     */
    public static void setDeletedRecursive(Folder folder, boolean val) {
        if (folder != null) {
            List<BaseEntity> children = MenuManager.getMenuItemList(folder, MenuManager.ItemListFilter.ALL, false);
            for (BaseEntity entity : children) {
                if (entity instanceof Folder) {
                    setDeletedRecursive((Folder) entity, val);
                } else if (entity instanceof Product) {
                    ProductUtils.setDeleted((Product) entity, val);
                }
            }
            if (folder.getImage() != null) {
                EntityRepository.deleteEntity(folder.getImage(), val);
            }
            EntityRepository.deleteEntity(folder, val);
        }
    }

}
