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

    /**
     * @return true if the business profile (and its sync) is part of the app, false otherwise.
     */
    boolean isBusinessEnabled();

    /**
     * @return true if the app shows a business's public profile, false for a private one.
     */
    boolean isPublicProfile();

    /** Whether new settings start with vibration on (SettingsDTO.vibrate). */
    default boolean isVibrationEnabled() {
        return true;
    }

    /** Whether new settings start with sounds on (SettingsDTO.sounds). */
    default boolean isSoundEnabled() {
        return true;
    }

    /**
     * Whether new settings lock the app after screen inactivity (10 s) rather than never (-1).
     * Off unless a product turns it on.
     */
    default boolean isInactivityLockEnabled() {
        return false;
    }
}
