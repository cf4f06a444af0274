/*
 * Handles a tap on a product row's add button. It shows the price picker for the product and the
 * order, then passes the chosen price to OrderItems.addProductToOrder with the stored listener.
 * That either reports quantity 1 or opens the item dialog. If the product has no prices, the
 * picker reports nothing and nothing is added.
 */
package unnamed;

import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.ixlara.ecat.core.data.domainentities.Order;
import com.ixlara.ecat.core.data.domainentities.Price;
import com.ixlara.ecat.core.data.domainentities.Product;

final class ProductAddClickListener implements View.OnClickListener
{
    final FragmentActivity activity;
    final Order order;
    final Product product;
    final OrderItems.ProductAddedListener productAddedListener;


    ProductAddClickListener(FragmentActivity activity, Order order, Product product, OrderItems.ProductAddedListener productAddedListener)
    {
        this.activity = activity;
        this.order = order;
        this.product = product;
        this.productAddedListener = productAddedListener;
    }


    public void onClick(View v)
    {
        OrderItems.showPricePicker(activity, order, product, new OrderItems.PriceSelectedListener() {
            public void onPriceSelected(Product product, Price price) {
                OrderItems.addProductToOrder(activity, order, product, price, productAddedListener);
            }
        });
    }
}
