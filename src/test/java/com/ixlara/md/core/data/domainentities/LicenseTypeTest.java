/*
 * Checks LicenseTypeEnum.includes on four pairs: a higher licence grants a lower one, the reverse
 * fails, NONE grants nothing higher, and NONE includes itself. Robolectric runs it with a plain
 * Application, so the app's own application class is not started.
 */
package com.ixlara.md.core.data.domainentities;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ixlara.md.core.data.domainentities.BaseLicense.LicenseTypeEnum;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The licence graph: a licence grants what it includes, directly or through included licences.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LicenseTypeTest {

    @Test
    public void premiumFullGrantsCatalogShowButNotTheReverse() {
        assertTrue(LicenseTypeEnum.PREMIUM_FULL.includes(LicenseTypeEnum.CATALOG_SHOW));
        assertFalse(LicenseTypeEnum.CATALOG_SHOW.includes(LicenseTypeEnum.PREMIUM_FULL));
        assertFalse(LicenseTypeEnum.NONE.includes(LicenseTypeEnum.CATALOG_SHOW));
        assertTrue(LicenseTypeEnum.NONE.includes(LicenseTypeEnum.NONE));
    }
}
