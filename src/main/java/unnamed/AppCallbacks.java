package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.MailTo;

import com.ixlara.ecat.core.data.domainentities.BaseEntity;
import com.ixlara.ecat.core.data.domainentities.Folder;

import java.util.concurrent.Callable;

/**
 * App-level hooks passed to AppContext.init. BaseAppDelegate supplies defaults for part of them.
 */
public interface AppCallbacks {

    void showError(Activity activity, Throwable exception);
    boolean isEnabled();
    boolean isReady();
    boolean isLocked();
    int getVersion();
    Intent createIntent(Context context);
    void onStart(Context context);
    void onPrepare(Context context);
    void openHelp(Context context);
    void openAbout(Context context);
    void openMain(Context context);
    void openSettings(Context context);
    void runWithProgress(Context context, Callable<Integer> task, boolean cancel);
    void onStop(Context context);
	void onDetach(Context context);
    void onBackground(Context context);
    void onRestart(Context context);
    ResultHandler getResultHandler();
    void sendMail(Context context, MailTo mailTo);
    Class<?> getHomeClass();
    String getName();
    int getDefaultTheme();
    EntityOpener getEntityOpener();
    FolderOpener getFolderOpener();

    /**
     * BaseAppDelegate's handlers launch sign-in and return true.
     */
    interface ResultHandler {
        boolean handleActivity(Activity activity, Integer rc);
        boolean handleContext(Context context);
    }

    /**
     * Opens a folder's contents for the given entity class.
     */
    interface FolderOpener {
        void openFolder(Activity activity, Class<? extends BaseEntity> entityClass, Folder folder);
    }

    interface EntityOpener {
        void openEntity(Activity activity, BaseEntity entity);
    }

}
