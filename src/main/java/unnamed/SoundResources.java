/*
 * Raw audio resource ids that SoundManager loads into its pool; return_sound is the only one here
 * that SoundManager does not load.
 */
package unnamed;

public final class SoundResources {
    public static final class RawSounds {

        public static final int close_order_sound = 0x7f0e0000;

        public static final int delete_sound = 0x7f0e0001;

        public static final int minus_sound = 0x7f0e0003;

        public static final int modified_order_sound = 0x7f0e0004;

        public static final int new_order_sound = 0x7f0e0005;

        public static final int open_order_sound = 0x7f0e0006;

        public static final int plus_sound = 0x7f0e000a;

        public static final int request_order_item_sound = 0x7f0e000c;

        public static final int return_sound = 0x7f0e000d;

    }
}
