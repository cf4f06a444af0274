package unnamed;

import android.text.TextUtils;

/** Argument checks that fail early with a message. */
public final class ArgumentChecks {

    private ArgumentChecks() {
    }

    /** Returns the text when it has characters; otherwise throws IllegalArgumentException. */
    public static String checkNotEmpty(final String text, final String message) {
        if (TextUtils.isEmpty(text)) {
            throw new IllegalArgumentException(message);
        }
        return text;
    }
}
