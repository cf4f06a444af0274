/*
 * Lists premium subscription periods whose lowercase names act as product ids, with the default
 * period replaced by a test product id in test purchase mode.
 */
package unnamed;

public final class PremiumSkus {
    private static PremiumSkus.PremiumPeriod defaultPeriod = PremiumSkus.PremiumPeriod.PREMIUM_YEAR;

    public enum PremiumPeriod {
        PREMIUM_MONTH, PREMIUM_QUARTER, PREMIUM_HALF_YEAR, PREMIUM_YEAR,
        PREMIUM_TWO_YEARS, PREMIUM_THREE_YEARS, PREMIUM_FIVE_YEARS,
        PREMIUM_TEN_YEARS, PREMIUM_LIFETIME;

        @Override
        public String toString() {
            final String result = super.toString().toLowerCase();
            AppConfig config = AppInitializer.getAppConfig();
            // Example: with test purchase mode on, PREMIUM_YEAR (the default period) returns
            // android.test.purchased while PREMIUM_MONTH still returns premium_month. With test
            // mode off, every constant returns its lowercase name.
            if (config.isTestPurchaseMode() && result.equals(defaultPeriod.name().toLowerCase())) {
                return "android.test.purchased".toLowerCase();
            } else {
                return result;
            }
        }
    }

}
