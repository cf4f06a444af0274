/*
 * Maps an order's extended status to a light background tint: each status picks a color resource
 * and an alpha value, and the pair is combined by ColorAlpha. The colors come from the application
 * context, so no Activity is needed.
 */
package unnamed;

import com.ixlara.ecat.core.data.domainentities.Order;
import android.support.v4.content.ContextCompat;

import com.ixlara.md.core.MDApplication;

public class OrderStatusTint {
    protected Order.OrderExtendedStatus status;

    public OrderStatusTint(Order.OrderExtendedStatus status) {
        this.status = status;
    }

    /**
     * PENDING and READY use 30, PROCESSING 10, SENDING 20 and DELIVERED 40; any other status falls
     * back to gray_50 with an alpha of 0.
     */
    public final int getStatusColor() {
        MDApplication application = AppContext.getApplication();
        switch (status) {
            case PENDING:
                return new ColorAlpha(ContextCompat.getColor(application, R.color.gray_100)).withAlpha(30);
            case PROCESSING:
                return new ColorAlpha(ContextCompat.getColor(application, R.color.yellow_100)).withAlpha(10);
            case READY:
                return new ColorAlpha(ContextCompat.getColor(application, R.color.green_100)).withAlpha(30);
            case SENDING:
                return new ColorAlpha(ContextCompat.getColor(application, R.color.orange_100)).withAlpha(20);
            case DELIVERED:
                return new ColorAlpha(ContextCompat.getColor(application, R.color.blue_100)).withAlpha(40);
            default:
                return new ColorAlpha(ContextCompat.getColor(application, R.color.gray_50)).withAlpha(0);

        }
    }
}
