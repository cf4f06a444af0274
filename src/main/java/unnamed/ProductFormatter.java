package unnamed;

import android.text.TextUtils;

import com.ixlara.ecat.core.data.domainentities.Product;

import java.nio.ByteBuffer;
import java.util.UUID;

/**
 * Text that shares a product: its name, its description, and a link that opens the item in the
 * app (the /item/ deep link that ParseDeepLinkActivity reads, with the 22-character compact id).
 */
public final class ProductFormatter {

    private ProductFormatter() {
    }

    public static String format(final Product product) {
        final StringBuilder text = new StringBuilder();
        if (!TextUtils.isEmpty(product.name)) {
            text.append(product.name).append('\n');
        }
        if (!TextUtils.isEmpty(product.description)) {
            text.append(product.description).append('\n');
        }
        text.append(AppInitializer.getApplication().getString(R.string.browse_item_link_prefix))
                .append(compactId(product.guid));
        return text.toString();
    }

    /** A UUID guid as the 16 bytes it holds, encoded; any other guid as it is. */
    static String compactId(final String guid) {
        try {
            final UUID uuid = UUID.fromString(guid);
            final ByteBuffer buffer = ByteBuffer.allocate(16);
            buffer.putLong(uuid.getMostSignificantBits());
            buffer.putLong(uuid.getLeastSignificantBits());
            return StringDecoder.encode(buffer.array());
        } catch (IllegalArgumentException | NullPointerException e) {
            return guid;
        }
    }
}
