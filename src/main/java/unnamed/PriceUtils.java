package unnamed;

import com.ixlara.ecat.core.data.domainentities.Price;
import com.ixlara.ecat.core.data.domainentities.PriceDiscount;
import com.ixlara.ecat.core.data.domainentities.Product;
import com.ixlara.ecat.core.data.domainentities.Tax;
import com.ixlara.ecat.core.data.domainentities.UserRoles;
import com.ixlara.ecat.core.data.domainentities.dtos.BusinessParamsDTO;

import java.util.ArrayList;
import java.util.List;

/**
 * Price arithmetic shared by the catalogue, the order screens and the price and modifier editors.
 * A stored amount is a base amount: what is shown is the base amount times the business's price
 * multiplier, less the quantity discount, plus the tax.
 */
public final class PriceUtils {

    private PriceUtils() {
    }

    private static float getMultiplier() {
        return BusinessManager.getCurrentBusinessParams().getFloatParam(BusinessParamsDTO.ParamType.PRICE_MULTIPLIER);
    }

    /** The base amount times the price multiplier; with multiplier 1.5, 10 gives 15. */
    public static float normalizeAmount(float amount) {
        return amount * getMultiplier();
    }

    /** The shown amount of a base amount, without tax (a modifier's absolute amount, say). */
    public static float calculateAmount(float amount) {
        return normalizeAmount(amount);
    }

    /** The shown amount of a base amount with the tax added; 10 with rate 0.21 gives 12.1. */
    public static float calculateAmountWithTax(float amount, Tax tax) {
        return normalizeAmount(amount) * (1f + (tax != null ? tax.value : 0f));
    }

    /**
     * The discount (a fraction, 0.1 for 10 %) that applies to a quantity: the one of the discount
     * row with the largest number of units not above the quantity, or 0 when there is none.
     */
    public static float computeDiscountRate(Price price, float quantity) {
        float rate = 0f;
        int bestUnits = 0;
        for (PriceDiscount discount : price.getPriceDiscounts()) {
            if (discount.quantity <= quantity && discount.quantity > bestUnits) {
                bestUnits = discount.quantity;
                rate = discount.amount;
            }
        }
        return rate;
    }

    /**
     * The unit amount of a price: normalised, less the discount for the quantity (none when the
     * quantity is null) and with the tax rate added when it is not null.
     */
    public static float computeAmount(Price price, Float quantity, Float taxValue) {
        float amount = normalizeAmount(price.amount);
        if (quantity != null) {
            amount = amount * (1f - computeDiscountRate(price, quantity));
        }
        if (taxValue != null) {
            amount = amount * (1f + taxValue);
        }
        return amount;
    }

    /**
     * The prices of a product the current role may see: guests see only those marked visible for
     * the guest and anonymous roles. Never null.
     */
    public static List<Price> getPricesForProduct(Product product) {
        List<Price> result = new ArrayList<Price>();
        List<Price> prices = product != null ? product.getPriceList() : null;
        if (prices == null) {
            return result;
        }
        boolean guest = AccessControl.hasRole(UserRoles.Role.GUEST) || AccessControl.hasRole(UserRoles.Role.ANONYMOUS);
        for (Price price : prices) {
            if (!guest || price.getBooleanParam(Price.ParamType.VISIBLE_FOR_GUEST_AND_ANONYMOUS_ROLES)) {
                result.add(price);
            }
        }
        return result;
    }

    /** The product's price of that name, or null. */
    public static Price findPriceByName(Product product, String name) {
        List<Price> prices = product != null ? product.getPriceList() : null;
        if (prices != null && name != null) {
            for (Price price : prices) {
                if (name.equals(price.name)) {
                    return price;
                }
            }
        }
        return null;
    }
}
