/*
 * Routes the app's delegate callbacks to screens and helpers. The entity and folder openers start
 * EntityEditActivity in edit or add mode, and the lifecycle-named hooks pass their Context to
 * Navigator calls. runWithProgress hands a task to WelcomeDialog, and the rest return the home
 * activity class, build a synchronization intent or show an error. Every method here except
 * onPrepare is final, so onPrepare is the only one a subclass can change.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.ixlara.ecat.activity.EntityEditActivity;
import com.ixlara.ecat.activity.MainActivity;
import com.ixlara.ecat.activity.SynchronizationActivity;
import com.ixlara.ecat.core.data.domainentities.BaseEntity;
import com.ixlara.ecat.core.data.domainentities.Folder;

import java.util.concurrent.Callable;

public abstract class AppActions extends BaseAppDelegate {

    @Override
    public final AppCallbacks.EntityOpener getEntityOpener() {
        // Each call returns a new anonymous opener that holds no state of its own, so callers may
        // keep it or ask again.
        return new AppCallbacks.EntityOpener() {
            @Override
            public void openEntity(Activity activity, BaseEntity entity) {
                EntityEditActivity.startEdit(activity, entity);
            }
        };
    }

    @Override
    public final AppCallbacks.FolderOpener getFolderOpener() {
        return new AppCallbacks.FolderOpener() {
            @Override
            public void openFolder(Activity activity, Class<? extends BaseEntity> clazz, Folder parent) {
                // Opens the add screen for a new entity of type clazz inside parent, instead of
                // browsing the folder.
                EntityEditActivity.startAdd(activity, clazz, parent);
            }
        };
    }

    @Override
    public final void onStart(Context context) {
        Navigator.showTips(context);
    }

    @Override
    public void onPrepare(Context context) {
        // The first formatted string gets only the app label. The body gets the label followed by
        // six URL resources, in the positional order the format string uses. share_via is passed
        // last.
        Navigator.shareText(
                context,
                String.format(context.getString(R.string.try_the_app), AppInitializer.getAppConfig().getAppLabel()),
                String.format(context.getString(R.string.share_this_app_body),
                        AppInitializer.getAppConfig().getAppLabel(),
                        context.getString(R.string.url_app_brochure),
                        context.getString(R.string.url_app_on_play_store),
                        context.getString(R.string.url_app_on_amazon),
                        context.getString(R.string.url_app_latest_version),
                        context.getString(R.string.url_app_website),
                        context.getString(R.string.url_app_facebook)
                ),
                context.getString(R.string.share_via)
        );
    }

    @Override
    public final void onBackground(Context context) {
        Navigator.openHelp(context);
    }

    @Override
    public final void runWithProgress(Context context, Callable<Integer> task,
                                boolean invalidateAllCache) {
        AppBootstrap.getDelegate();
        // task and invalidateAllCache go through unchanged, next to a help URL that carries a tip,
        // and running the task is left to WelcomeDialog.
        WelcomeDialog.show(context, UrlHelper.getHelpUrlWithTip(), task,
                invalidateAllCache);
    }

    @Override
    public final void onStop(Context context) {
        Navigator.openPremiumInfo(context);
    }

    @Override
    public final void onDetach(Context context) {
        Navigator.finishUnlessMain(context);
    }

    @Override
    public final Class<?> getHomeClass() {
        return MainActivity.class;
    }

    @Override
    public final void onRestart(Context context) {
        Navigator.openMain(context);
    }

    @Override
    public final Intent createIntent(Context appContext) {
        // The intent only names SynchronizationActivity for the given context and carries no
        // extras or flags.
        return new Intent(appContext, SynchronizationActivity.class);
    }

    @Override
    public final void showError(Activity activity, Throwable error) {
        ErrorHandler.showThrowable(activity, error);
    }

}
