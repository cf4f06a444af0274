/*
 * Answers edition and feature questions from the single shared appVersionType. Near-identical
 * predicates each test membership in a small set of Device.AppVersionTypeEnum values, and the
 * named feature checks each delegate to one of them. checkVersion starts an update check through
 * AppInitializer. All predicates read the same field and cache nothing, so their answers change
 * together whenever that field changes.
 */
package unnamed;

import com.ixlara.md.core.data.domainentities.Device;

/**
 * Static checks on the app variant held in the inherited appVersionType. They compare enum
 * identity, so a null appVersionType makes every check here false but isNotCustom.
 */
public abstract class AppVersionChecks extends DeviceFeatureFlags {


    /**
     * Returns true no matter what appVersionType holds, null included.
     */
    public static boolean alwaysTrue() {
        return true;
    }



    /**
     * B through I, M through S and the unsuffixed form all accept exactly RESTO_MENU and
     * ECAT_MANAGER. Each is a separate copy, so editing one letter changes only the features that
     * call that letter.
     */
    public static boolean isRestoMenuOrManagerB() {
        return appVersionType == Device.AppVersionTypeEnum.RESTO_MENU
                || appVersionType == Device.AppVersionTypeEnum.ECAT_MANAGER
                ;
    }

    public static boolean isRestoMenuOrManagerC() {
        return appVersionType == Device.AppVersionTypeEnum.RESTO_MENU
                || appVersionType == Device.AppVersionTypeEnum.ECAT_MANAGER
                ;
    }

    public static boolean isRestoMenuOrManagerD() {
        return appVersionType == Device.AppVersionTypeEnum.RESTO_MENU
                || appVersionType == Device.AppVersionTypeEnum.ECAT_MANAGER
                ;
    }

    public static boolean isRestoMenuOrManagerE() {
        return appVersionType == Device.AppVersionTypeEnum.RESTO_MENU
                || appVersionType == Device.AppVersionTypeEnum.ECAT_MANAGER
              ;
    }

    public static boolean isRestoMenuOrManagerF() {
        return appVersionType == Device.AppVersionTypeEnum.RESTO_MENU
                || appVersionType == Device.AppVersionTypeEnum.ECAT_MANAGER
                ;
    }

    public static boolean isRestoMenuOrManagerG() {
        return appVersionType == Device.AppVersionTypeEnum.RESTO_MENU
                || appVersionType == Device.AppVersionTypeEnum.ECAT_MANAGER
                ;
    }

    public static boolean isRestoMenuOrManagerH() {
        return appVersionType == Device.AppVersionTypeEnum.RESTO_MENU
                || appVersionType == Device.AppVersionTypeEnum.ECAT_MANAGER
                ;
    }

    public static boolean isRestoMenuOrManagerI() {
        return appVersionType == Device.AppVersionTypeEnum.RESTO_MENU
                || appVersionType == Device.AppVersionTypeEnum.ECAT_MANAGER
                ;
    }

    /**
     * J, K and L also accept ECAT_CUSTOM, so for a custom edition they return true where the
     * two-edition checks return false.
     */
    public static boolean isRestoMenuOrManagerJ() {
        return appVersionType == Device.AppVersionTypeEnum.RESTO_MENU
                || appVersionType == Device.AppVersionTypeEnum.ECAT_MANAGER
                || appVersionType == Device.AppVersionTypeEnum.ECAT_CUSTOM
                ;
    }

    public static boolean isRestoMenuOrManagerK() {
        return appVersionType == Device.AppVersionTypeEnum.RESTO_MENU
                || appVersionType == Device.AppVersionTypeEnum.ECAT_MANAGER
                || appVersionType == Device.AppVersionTypeEnum.ECAT_CUSTOM
                ;
    }

    public static boolean isRestoMenuOrManagerL() {
        return appVersionType == Device.AppVersionTypeEnum.RESTO_MENU
                || appVersionType == Device.AppVersionTypeEnum.ECAT_MANAGER
                || appVersionType == Device.AppVersionTypeEnum.ECAT_CUSTOM
                ;
    }

    public static boolean isRestoMenuOrManagerM() {
        return appVersionType == Device.AppVersionTypeEnum.RESTO_MENU
                || appVersionType == Device.AppVersionTypeEnum.ECAT_MANAGER
                ;
    }

    public static boolean isRestoMenuOrManagerN() {
        return appVersionType == Device.AppVersionTypeEnum.RESTO_MENU
                || appVersionType == Device.AppVersionTypeEnum.ECAT_MANAGER
                ;
    }

    public static boolean isRestoMenuOrManagerO() {
        return appVersionType == Device.AppVersionTypeEnum.RESTO_MENU
                || appVersionType == Device.AppVersionTypeEnum.ECAT_MANAGER
                ;
    }

    public static boolean isRestoMenuOrManagerP() {
        return appVersionType == Device.AppVersionTypeEnum.RESTO_MENU
                || appVersionType == Device.AppVersionTypeEnum.ECAT_MANAGER
                ;
    }

    public static boolean isRestoMenuOrManagerQ() {
        return appVersionType == Device.AppVersionTypeEnum.RESTO_MENU
                || appVersionType == Device.AppVersionTypeEnum.ECAT_MANAGER
                ;
    }

    public static boolean isRestoMenuOrManagerR() {
        return appVersionType == Device.AppVersionTypeEnum.RESTO_MENU
                || appVersionType == Device.AppVersionTypeEnum.ECAT_MANAGER
                ;
    }

    public static boolean isRestoMenuOrManagerS() {
        return appVersionType == Device.AppVersionTypeEnum.RESTO_MENU
                || appVersionType == Device.AppVersionTypeEnum.ECAT_MANAGER
                ;
    }

    /**
     * The order management, ordering, visibility, feature-row and role checks below all call this
     * one method, so editing it moves all of them at once.
     */
    public static boolean isRestoMenuOrManager() {
        return appVersionType == Device.AppVersionTypeEnum.RESTO_MENU
                || appVersionType == Device.AppVersionTypeEnum.ECAT_MANAGER
                ;
    }

    // Feature checks by name. Every feature below is in the RESTO_MENU and ECAT_MANAGER editions.

    public static boolean isGeoLocationEnabled() {
        // Each of the first eleven named features calls its own lettered copy: geo location C,
        // contact info D, order placement E, ticket customization F, fancy name G, catalog list H,
        // business type I, catalog name M, full slideshow N, two tables O and placement behavior
        // S.
        return isRestoMenuOrManagerC();
    }

    public static boolean isContactInfoEnabled() {
        return isRestoMenuOrManagerD();
    }

    public static boolean isOrderPlacementEnabled() {
        return isRestoMenuOrManagerE();
    }

    public static boolean isTicketCustomizationEnabled() {
        return isRestoMenuOrManagerF();
    }

    public static boolean isFancyNameEnabled() {
        return isRestoMenuOrManagerG();
    }

    public static boolean isCatalogListEnabled() {
        return isRestoMenuOrManagerH();
    }

    public static boolean isBusinessTypeEnabled() {
        return isRestoMenuOrManagerI();
    }

    public static boolean isCatalogNameToShowEnabled() {
        return isRestoMenuOrManagerM();
    }

    public static boolean isFullSlideshow() {
        return isRestoMenuOrManagerN();
    }

    public static boolean isTwoTables() {
        return isRestoMenuOrManagerO();
    }

    public static boolean isOrderPlacementBehaviorEnabled() {
        return isRestoMenuOrManagerS();
    }

    /**
     * Order management and ordering call the same method, so they agree for every edition.
     */
    public static boolean isOrderManagementEnabled() {
        return isRestoMenuOrManager();
    }

    public static boolean isOrderingEnabled() {
        return isRestoMenuOrManager();
    }

    public static boolean canShowAllowOrdering() {
        return isRestoMenuOrManager();
    }

    public static boolean canShowVisibility() {
        return isRestoMenuOrManager();
    }

    public static boolean canShowFeatureRows() {
        return isRestoMenuOrManager();
    }

    public static boolean supportsManagerRole() {
        return isRestoMenuOrManager();
    }

    public static boolean supportsGuestRole() {
        return isRestoMenuOrManager();
    }

    /**
     * Starts a check for a newer version of the app; observers of the update config are told the
     * result.
     */
    public static void checkVersion() {
        AppInitializer.getUpdateConfig().startCheck();
    }

	/**
	 * Tests the same set as isRestoMenuOrManager but written inline, so editing one does not
	 * change the other.
	 */
	public static boolean isRestoOrManager() {
		return appVersionType == Device.AppVersionTypeEnum.RESTO_MENU || appVersionType == Device.AppVersionTypeEnum.ECAT_MANAGER;
	}

	/**
	 * isAllowed and isAllowedAnyway return true for every edition and for null.
	 */
	public static boolean isAllowed() {
		return true;
	}

	/**
	 * The widest set here: the two menu editions plus SLIDE_PLAYER and TV_SALE. ECAT_CUSTOM and
	 * null give false.
	 */
	public static boolean hasSlideOrTv() {
		return appVersionType == Device.AppVersionTypeEnum.RESTO_MENU || appVersionType == Device.AppVersionTypeEnum.ECAT_MANAGER || appVersionType == Device.AppVersionTypeEnum.SLIDE_PLAYER || appVersionType == Device.AppVersionTypeEnum.TV_SALE;
	}

	/**
	 * hasMenuFeatures and hasManagerFeatures test the same two editions, so they agree for every
	 * value.
	 */
	public static boolean hasMenuFeatures() {
		return appVersionType == Device.AppVersionTypeEnum.RESTO_MENU || appVersionType == Device.AppVersionTypeEnum.ECAT_MANAGER;
	}

	public static boolean hasManagerFeatures() {
		return appVersionType == Device.AppVersionTypeEnum.RESTO_MENU || appVersionType == Device.AppVersionTypeEnum.ECAT_MANAGER;
	}

	public static boolean isAllowedAnyway() {
		return true;
	}

	/**
	 * Accepts the same three editions as J, K and L.
	 */
	public static boolean hasCustomOrManager() {
		return appVersionType == Device.AppVersionTypeEnum.RESTO_MENU || appVersionType == Device.AppVersionTypeEnum.ECAT_MANAGER || appVersionType == Device.AppVersionTypeEnum.ECAT_CUSTOM;
	}
	
	/**
	 * An instance method, yet it reads the same shared appVersionType as the static checks, so
	 * every instance gives the same answer.
	 */
	public boolean isRestoOrManagerInstance() {
		return appVersionType == Device.AppVersionTypeEnum.RESTO_MENU || appVersionType == Device.AppVersionTypeEnum.ECAT_MANAGER;
	}

	/**
	 * True for null and for every edition except ECAT_CUSTOM, so it is always the negation of
	 * isCustom.
	 */
	public static boolean isNotCustom() {
		return appVersionType != Device.AppVersionTypeEnum.ECAT_CUSTOM;
	}
	
	public static boolean isCustom() {
		return appVersionType == Device.AppVersionTypeEnum.ECAT_CUSTOM;
	}
	
	/**
	 * Runs the same test as isCustom, so the two never differ.
	 */
	public static boolean isCustomEdition() {
		return appVersionType == Device.AppVersionTypeEnum.ECAT_CUSTOM;
	}
}
