/*
 * Saves a small object through SecurePrefs under a key, reads it back as the same class, then
 * dumps every raw entry of the shared-preferences file SecurePrefs names and checks that the text
 * field does not appear there; an unknown key must read back as null.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Encrypted preferences: a value saved under a key reads back, and is not stored in plain text.
 */
@RunWith(RobolectricTestRunner.class)
public class SecurePrefsTest {

    /**
     * Holds the values the round trip must keep; the long is beyond int range, so a value narrowed
     * on the way would fail the check.
     */
    public static final class Sample {
        String text;
        long number;
    }

    @Test
    public void savedValueReadsBackEncrypted() {
        Sample sample = new Sample();
        sample.text = "kitchen";
        sample.number = 1700000000123L;
        SecurePrefs.saveEntity("TESTK", sample);

        Sample back = SecurePrefs.getPref(Sample.class, "TESTK");
        assertEquals("kitchen", back.text);
        assertEquals(1700000000123L, back.number);

        String stored = String.valueOf(RuntimeEnvironment.getApplication()
                .getSharedPreferences(SecurePrefs.getPrefsName(), Context.MODE_PRIVATE).getAll());
        // Only the absence of the plain text is checked, not how the stored value is encoded.
        assertFalse(stored.contains("kitchen"));
        assertNull(SecurePrefs.getPref(Sample.class, "NOKEY"));
    }
}
