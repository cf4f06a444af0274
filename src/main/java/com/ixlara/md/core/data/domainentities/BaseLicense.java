/*
 * Defines license types as numeric codes that form a grant tree: each bundle type lists the types
 * it grants, and includes walks that tree recursively to answer whether a held license covers a
 * required one. fromCodeValue turns a stored code back into a type through a map filled once when
 * the enum loads. The abstract BaseLicense carries a type code, an expiration held as epoch
 * milliseconds and exposed as a Joda DateTime, a value field, and an enum of license periods.
 */
package com.ixlara.md.core.data.domainentities;

import android.util.SparseArray;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;

import unnamed.Titled;

public abstract class BaseLicense {

	public enum LicenseTypeEnum implements Titled {
		/**
		 *  DO NOT CHANGE THEIR VALUES !!
		 */
		NONE(0),
		REMOVE_ADS(1),
        @Deprecated
		IMAGE_SYNC(2),
        IMAGE_SHOW(3),
		IMAGE_EDIT(4),
		
		CATALOG_ADD_NEW(5),
		CATALOG_SYNC(6),
		CATALOG_SHOW(7),
		CATALOG_EDIT(8),
		CATALOG_ITEMS_MAX_QUANTITY(9),
        CATALOG_ITEM_PRICES_MAX_QUANTITY(15),
		
		BUSINESS_ADD_NEW(11),
		BUSINESS_SYNC(16),
		BUSINESS_SHOW(13),
		BUSINESS_EDIT(14),
		SALES_REPORTS(10),
		SALES_REPORTS_EXTENDED(12),

		CLOUD_PRINT_ORDERS(17),

        WORKFLOWS_FOR_TAKING_ORDERS(20),
        WORKFLOW_FOR_TAKING_ORDERS_01(21),
        WORKFLOW_FOR_TAKING_ORDERS_02(22),
        WORKFLOW_FOR_TAKING_ORDERS_03(23),
        WORKFLOW_FOR_TAKING_ORDERS_04(24),
        WORKFLOW_FOR_TAKING_ORDERS_05(25),
		
		CATALOG_VIEWER(50),
		CATALOG_EDITION(51),
		ORDER_EDITION(52),
		TAKING_ORDERS_BY_GUESTS(53),
        REQUEST_QUOTE_BY_GUESTS(54),

        SHOW_ON_MAP(70),
        SHOW_CONTACT_PHONE(71),
        SHOW_WEBSITE(72),

        SHOW_FULLSCREEN_SLIDE_PLAYER(73),
		
		TRIAL(200),

        LITE(300),
		
		PREMIUM_CATALOG_VIEWER(400),
		PREMIUM_CATALOG_EDITION(500),
		PREMIUM_ORDER_EDITION(600),
		PREMIUM_TAKING_ORDERS_BY_GUESTS(700),

		PREMIUM_FULL(1000),
        PREMIUM_L1(1001), // catalog viewer
        PREMIUM_L2(1002), // catalog viewer + taking orders
        PREMIUM_L3(1003), // catalog viewer + taking orders + catalog edit
        PREMIUM_L4(1004), // catalog viewer + taking orders + catalog edit + business edit + sync + print

        ECAT_CUSTOM_LITE(1100), // catalog viewer + business show + quote requests by guests
        ECAT_CUSTOM_PREMIUM(1200), // custom lite + taking orders by guests + no ads

        ECAT_FINDER_LITE(1300),
        ECAT_FINDER_PREMIUM(1400),

        PREMIUM_SLIDE_PLAYER(2000),
        ;

        /**
         * This number is the code fromCodeValue looks up. Codes need not follow declaration order
         * (SALES_REPORTS is 10, between BUSINESS_ADD_NEW 11 and BUSINESS_SYNC 16). Each code must
         * stay unique, because a repeated one would overwrite the earlier entry in codeValueMap.
         */
        private int mCodeValue;

        private LicenseTypeEnum(final int myCodeValue) {
            this.mCodeValue = myCodeValue;
        }

        @Override
        public int getTitleResId() {
            return 0;
        }

        /**
         * Sized to the number of constants and filled by the static block below, which runs once
         * when the enum class initializes, after all constants exist.
         */
        private static SparseArray<LicenseTypeEnum> codeValueMap =
                new SparseArray<LicenseTypeEnum>(LicenseTypeEnum.values().length);

        static {
            for (final LicenseTypeEnum lte : LicenseTypeEnum.values()) {
                LicenseTypeEnum.codeValueMap.put(lte.mCodeValue, lte);
            }
        }

        /**
         * Unknown codes fall back to NONE instead of null: 1002 gives PREMIUM_L2, while 18, which
         * no constant uses, gives NONE.
         */
        public static LicenseTypeEnum fromCodeValue(final int cv) {
            final LicenseTypeEnum result = LicenseTypeEnum.codeValueMap.get(cv);
            return result == null? NONE : result;
        }
		
		/**
		 * Builds a fresh list of direct grants only, one level deep. Nested bundles, such as
		 * PREMIUM_L2 listing PREMIUM_L1, are expanded later by includes. Types with no case, NONE
		 * and most single-feature types among them, return an empty list.
		 */
		private List<LicenseTypeEnum> getIncludedLicenses() {
			List<LicenseTypeEnum> result = new ArrayList<LicenseTypeEnum>();
			switch (this) {
			case CATALOG_VIEWER:
                    result.add(IMAGE_SHOW);
                    result.add(CATALOG_SYNC);
                    result.add(CATALOG_SHOW);
                    break;
                case CATALOG_EDITION:
                    result.add(IMAGE_SHOW);
                    result.add(IMAGE_EDIT);
                    result.add(CATALOG_ADD_NEW);
                    result.add(CATALOG_SYNC);
                    result.add(CATALOG_SHOW);
                    result.add(CATALOG_EDIT);
                    break;
                case ORDER_EDITION:
                    result.add(CATALOG_SYNC);
                    result.add(BUSINESS_ADD_NEW);
                    result.add(BUSINESS_SYNC);
                    result.add(BUSINESS_SHOW);
                    result.add(BUSINESS_EDIT);
                    result.add(SALES_REPORTS);
                    result.add(SALES_REPORTS_EXTENDED);
                    result.add(CLOUD_PRINT_ORDERS);
                case TAKING_ORDERS_BY_GUESTS:
                    result.add(CATALOG_VIEWER);
                    result.add(WORKFLOWS_FOR_TAKING_ORDERS);
                    break;
                case WORKFLOWS_FOR_TAKING_ORDERS:
                    result.add(WORKFLOW_FOR_TAKING_ORDERS_01);
                    result.add(WORKFLOW_FOR_TAKING_ORDERS_02);
                    result.add(WORKFLOW_FOR_TAKING_ORDERS_03);
                    result.add(WORKFLOW_FOR_TAKING_ORDERS_04);
                    result.add(WORKFLOW_FOR_TAKING_ORDERS_05);
                    break;
                // TRIAL grants the other bundles rather than a premium tier, so no REMOVE_ADS
                // appears anywhere in its tree.
                case TRIAL:
                    result.add(CATALOG_VIEWER);
                    result.add(CATALOG_ITEMS_MAX_QUANTITY);
                    result.add(CATALOG_ITEM_PRICES_MAX_QUANTITY);
                    result.add(CATALOG_EDITION);
                    result.add(ORDER_EDITION);
                    result.add(TAKING_ORDERS_BY_GUESTS);
                    break;
                case LITE:
                    result.add(CATALOG_SYNC);
                    result.add(CATALOG_SHOW);
                    result.add(CATALOG_EDIT);
                    result.add(BUSINESS_SYNC);
                    result.add(BUSINESS_SHOW);
                    result.add(BUSINESS_EDIT);
                    break;
                case PREMIUM_CATALOG_VIEWER:
                    result.add(REMOVE_ADS);
                    result.add(CATALOG_VIEWER);
                    break;
                case PREMIUM_CATALOG_EDITION:
                    result.add(REMOVE_ADS);
                    result.add(CATALOG_ITEMS_MAX_QUANTITY);
                    result.add(CATALOG_ITEM_PRICES_MAX_QUANTITY);
                    result.add(CATALOG_EDITION);
                    break;
                case PREMIUM_ORDER_EDITION:
                    result.add(REMOVE_ADS);
                    result.add(ORDER_EDITION);
                    break;
                case PREMIUM_TAKING_ORDERS_BY_GUESTS:
                    result.add(REMOVE_ADS);
                    result.add(TAKING_ORDERS_BY_GUESTS);
                    break;
                // The PREMIUM_L levels chain: each lists the level below plus one premium bundle.
                // PREMIUM_FULL therefore reaches everything through FULL → L4 → L3 → L2 → L1 →
                // PREMIUM_CATALOG_VIEWER.
                case PREMIUM_L1: // catalog viewer
                    result.add(PREMIUM_CATALOG_VIEWER);
                    break;
                case PREMIUM_L2: // catalog viewer + taking orders
                    result.add(PREMIUM_L1);
                    result.add(PREMIUM_TAKING_ORDERS_BY_GUESTS);
                    break;
                case PREMIUM_L3: // catalog viewer + taking orders + catalog edit
                    result.add(PREMIUM_L2);
                    result.add(PREMIUM_CATALOG_EDITION);
                    break;
                case PREMIUM_L4: // catalog viewer + taking orders + catalog edit + business edit + sync + print
                    result.add(PREMIUM_L3);
                    result.add(PREMIUM_ORDER_EDITION);
                    break;
                case PREMIUM_FULL:
                    result.add(PREMIUM_L4);
                    break;
                case ECAT_CUSTOM_LITE:
                    result.add(CATALOG_VIEWER);
                    result.add(BUSINESS_SYNC);
                    result.add(BUSINESS_SHOW);
                    result.add(REQUEST_QUOTE_BY_GUESTS);
                    break;
                case ECAT_CUSTOM_PREMIUM:
                    result.add(ECAT_CUSTOM_LITE);
                    result.add(REMOVE_ADS);
                    result.add(TAKING_ORDERS_BY_GUESTS);
                    break;
                case ECAT_FINDER_LITE:
                    result.add(CATALOG_VIEWER);
                    result.add(BUSINESS_SYNC);
                    result.add(BUSINESS_SHOW);
                    result.add(SHOW_ON_MAP);
                    result.add(SHOW_CONTACT_PHONE);
                    result.add(SHOW_WEBSITE);
                    result.add(REQUEST_QUOTE_BY_GUESTS);
                    break;
                case ECAT_FINDER_PREMIUM:
                    result.add(ECAT_FINDER_LITE);
                    result.add(REMOVE_ADS);
                    result.add(TAKING_ORDERS_BY_GUESTS);
                    break;
                // Reaches REMOVE_ADS through PREMIUM_CATALOG_EDITION rather than by listing it
                // directly.
                case PREMIUM_SLIDE_PLAYER:
                    result.add(PREMIUM_CATALOG_EDITION);
                    result.add(SHOW_FULLSCREEN_SLIDE_PLAYER);
                    break;
                default: break;
			}
			return result;
		}
		
		/**
		 * Depth-first search over the grant tree: a type includes itself, and otherwise includes
		 * whatever any of its direct grants includes. For example, PREMIUM_L2.includes(IMAGE_SHOW)
		 * goes PREMIUM_L2 → PREMIUM_L1 → PREMIUM_CATALOG_VIEWER → CATALOG_VIEWER → IMAGE_SHOW and
		 * returns true, while NONE includes only NONE. The recursion ends because no type's grants
		 * lead back to itself. Adding such a cycle would recurse until the stack overflows.
		 */
		public final boolean includes(final LicenseTypeEnum requiredLicense) {
			if (this == requiredLicense) {
				return true;
			}

			// getIncludedLicenses builds a new list on every call, so this check and the loop
			// below each build one. An empty list goes straight to false.
			if (getIncludedLicenses().size() != 0) {
				for (final LicenseTypeEnum lte : getIncludedLicenses()) {
					if (lte.includes(requiredLicense)) {
						return true;
					}
				}
			}
			
			return false;
		}
	}
	
	public BaseLicense() {
		super();
	}

	public int type;

	private long expiration;

    /**
     * Each period carries a numeric code, from 1 for MONTH to 1200 for LIFETIME, stored in its own
     * codeValueMap in the same way as the license codes.
     */
    public enum LicensePeriodEnum {
        MONTH(1),
        QUARTER(3),
        SEMIANNUAL(6),
        ANNUAL(12),
        TWO_YEARS(24),
        THREE_YEARS(36),
        FIVE_YEARS(60),
        TEN_YEARS(120),
        LIFETIME(1200);

        private static SparseArray<LicensePeriodEnum> codeValueMap =
                new SparseArray<LicensePeriodEnum>(LicensePeriodEnum.values().length);

        private int mCodeValue;

        static {
            for (final LicensePeriodEnum lpe : LicensePeriodEnum.values()) {
                LicensePeriodEnum.codeValueMap.put(lpe.mCodeValue, lpe);
            }
        }

        private LicensePeriodEnum(final int myCodeValue) {
            this.mCodeValue = myCodeValue;
        }
    }

	/**
	 * Builds a new DateTime on each call from the stored epoch-millisecond value, in the default
	 * time zone, so every caller gets its own instance.
	 */
	public final DateTime getExpiration() {
		return new DateTime(expiration);
	}

    public long longValue;
}
