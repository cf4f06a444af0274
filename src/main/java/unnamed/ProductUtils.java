package unnamed;

import com.ixlara.ecat.core.data.domainentities.Product;

/**
 * Helpers for catalogue items (products).
 */
public final class ProductUtils {

    private ProductUtils() {
    }

    /**
     * Marks a product and its image as deleted (val true) or restores them (val false), the same
     * way FolderUtils.setDeletedRecursive treats a folder: the image first, then the product.
     */
    public static void setDeleted(Product product, boolean val) {
        if (product != null) {
            if (product.getImage() != null) {
                EntityRepository.deleteEntity(product.getImage(), val);
            }
            EntityRepository.deleteEntity(product, val);
        }
    }
}
