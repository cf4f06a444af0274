package unnamed;

/**
 * Represents the feature toggles of the app.
 */
public interface FeatureToggles {

    /**
     * @return true if syncing is enabled, false otherwise.
     */
    boolean isSyncEnabled();

    /**
     * @return true if the catalog is enabled, false otherwise.
     */
    boolean isCatalogEnabled();

    /**
     * @return true if orders are enabled, false otherwise.
     */
    boolean isOrderEnabled();

    /**
     * @return true if the menu is enabled, false otherwise.
     */
    boolean isMenuEnabled();

    /**
     * @return true if the tables are enabled, false otherwise.
     */
    boolean isTableEnabled();

    /**
     * @return true if the payment method of an order is enabled, false otherwise.
     */
    boolean isPaymentEnabled();

    /**
     * @return true if the print method of an order is enabled, false otherwise.
     */
    boolean isPrintEnabled();

    /**
     * @return true if the discount of an order is enabled, false otherwise.
     */
    boolean isDiscountEnabled();
}
