package unnamed;

/**
 * How an object is turned into JSON for the server: which of the DTO annotations picks the
 * fields (see EntitySync.serializeJson).
 */
public final class SerializationOptions {

    private static final SerializationOptions DEFAULT = new SerializationOptions(false);

    /** True: every field but those marked @Exclude is left out; false: fields marked @Include are left out. */
    public final boolean exclude;

    public SerializationOptions(boolean exclude) {
        this.exclude = exclude;
    }

    /** The mode of ordinary updates (the @Include mode). */
    public static SerializationOptions getDefault() {
        return DEFAULT;
    }
}
