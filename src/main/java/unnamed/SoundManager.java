/*
 * Keeps one process-wide SoundPool with the app's effect sounds preloaded, keyed by SoundEffect
 * ordinal in soundIds. getInstance builds it lazily from the MDApplication and registers it as a
 * low-memory listener; releaseMemory then releases the pool, clears the ids and drops the
 * singleton, so the next getInstance call builds and loads everything again.
 */
package unnamed;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.ixlara.md.core.MDApplication;

import java.util.HashMap;

/**
 * Manages sounds for the application.
 */
public class SoundManager implements MDApplication.LowMemoryListener {

    public static final String LOG_TAG = SoundManager.class.getSimpleName();

    private static SoundManager instance;
    private Context context;

    public SoundPool soundPool;
    public HashMap<Integer, Integer> soundIds;
    public AudioManager audioManager;

    private SoundManager(MDApplication inApplication) {
        inApplication.addLowMemoryListener(this);
        context = inApplication;
        // At most three sounds play at once, on the music stream; the quality argument 0 is the
        // default.
        this.soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
        this.soundIds = new HashMap<>();
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // Only eight of the thirteen effects are loaded here; the others have no entry in
        // soundIds.
        loadSound(SoundEffect.PLUS, SoundResources.RawSounds.plus_sound);
        loadSound(SoundEffect.MINUS, SoundResources.RawSounds.minus_sound);
        loadSound(SoundEffect.REQUEST_ORDER_ITEM, SoundResources.RawSounds.request_order_item_sound);
        loadSound(SoundEffect.OPEN_ORDER, SoundResources.RawSounds.open_order_sound);
        loadSound(SoundEffect.CLOSE_ORDER, SoundResources.RawSounds.close_order_sound);
        loadSound(SoundEffect.DELETE, SoundResources.RawSounds.delete_sound);
        loadSound(SoundEffect.NEW_ORDER_FROM_SERVER, SoundResources.RawSounds.new_order_sound);
        loadSound(SoundEffect.MODIFIED_ORDER_FROM_SERVER, SoundResources.RawSounds.modified_order_sound);
    }

    public static synchronized SoundManager getInstance(MDApplication inApplication) {
        if (instance == null) {
            instance = new SoundManager(inApplication);
        }
        return instance;
    }

    private void loadSound(SoundEffect soundEffect, int resId) {
        // SoundPool.load returns the sound id at once while loading finishes asynchronously.
        int soundId = soundPool.load(context, resId, 1);
        // Keys are ordinals, so reordering the SoundEffect constants changes the key each effect
        // is stored under.
        soundIds.put(soundEffect.ordinal(), soundId);
    }

    public enum SoundEffect {
        //@formatter:off
        PLUS,
        MINUS,
        REQUEST_ORDER_ITEM,
        OPEN_ORDER,
        LOCK_ORDER,
        CLOSE_ORDER,
        VERIFY_ORDER,
        PAY_ORDER,
        CANCEL_ORDER,
        RE_OPEN_ORDER,
        DELETE,
        NEW_ORDER_FROM_SERVER,
        MODIFIED_ORDER_FROM_SERVER
        //@formatter:on
    }

    private synchronized void release() {
        // A second call finds soundPool null and returns early, so releasing twice does nothing
        // more.
        if (soundPool == null) {
            return;
        }
        soundPool.release();
        soundPool = null;
        soundIds.clear();
        audioManager.unloadSoundEffects();
        // Clearing the static field makes the next getInstance call create a new manager with a
        // new pool.
        instance = null;
    }

    private synchronized void releaseResources() {
        release();
    }

    @Override
    public final void releaseMemory() {
        releaseResources();
    }
}
