/*
 * Gates work on a completed first sync and a plausible device clock. ensureSynced syncs with the
 * server first when the session is connected and the device has never recorded a sync; otherwise
 * it goes straight to checkDeviceClock. It then runs onSuccess if the clock passes and onFailure
 * if not. checkDeviceClock compares TrueTimeHelper's current time with the last sync timestamp and
 * warns the user through a dialog.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import java.util.concurrent.Callable;

import unnamed.DialogHelper.ProgressCallableTask;

public class SyncGuard {

    /**
     * Starts TrueTime initialisation on the application context without waiting. When the current
     * time is earlier than the last sync, it shows a warning with a date-settings action and
     * returns false; the cancel action does nothing. The dialog does not block, so the caller gets
     * false at once.
     */
    static boolean checkDeviceClock(final Context context) {

        TrueTimeHelper.initTrueTimeAsync(AppInitializer.getApplication());

        boolean result = true;
        // a clock earlier than the last sync means the device time is wrong
        if (TrueTimeHelper.now().getMillis() < AppSession.getInstance().getDevice().getLastSyncTs()) {
            result = false;

            DialogHelper.showTypedMessageWithActions(context, null,
                    context.getString(R.string.error_device_clock_misconfigured),
                    DialogHelper.MessageType.WARNING,
                    context.getString(R.string.date_settings),
                    new Callable() {
                        @Override
                        public Object call() throws Exception {
                            Intent intent = new Intent(Settings.ACTION_DATE_SETTINGS);
                            context.startActivity(intent);

                            return null;
                        }
                    },
                    context.getString(R.string.cancel),
                    new Callable() {
                        @Override
                        public Object call() throws Exception {
                            return null;
                        }
                    }
            );
        }
        return result;
    }

    public static void syncWithServer(Context context, final Callable<Integer> callback) {

        // Runs runSyncChanges(true, true, false) in a progress task showing the synchronizing
        // message, with no done message.
        ProgressCallableTask task = new ProgressCallableTask(context,
                R.string.synchronizing,
                null,
                new Callable() {
                    public Object call() throws Exception {
                        boolean syncResult = SyncManager.getInstance().runSyncChanges(true, true, false);

                        // A false sync result is turned into an exception, so the task sees the
                        // call as failed rather than completed.
                        if (!syncResult) throw new Exception();
                        return null;
                    }
                }, callback
        );

        task.execute();
    }

    public static void ensureSynced(final Context context,
                                    final Callable<Integer> onSuccess,
                                    final Callable<Integer> onFailure) {
        // Only a connected device whose last sync timestamp is 0 syncs first; the clock check then
        // runs inside the sync task's callback, after the sync.
        if (!SignInManager.isDisconnected() &&
                (AppSession.getInstance().getDevice().getLastSyncTs() == 0)) {
            syncWithServer(context, new Callable<Integer>() {
                        @Override
                        public Integer call() throws Exception {
                            if (checkDeviceClock(context)) {
                                if (onSuccess != null) {
                                    // Exceptions from the caller's callbacks are printed and
                                    // swallowed here and in the branches below, so they never
                                    // reach the sync task or ensureSynced's caller.
                                    try {
                                        onSuccess.call();
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            } else {
                                if (onFailure != null) {
                                    try {
                                        onFailure.call();
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }
                                }
                            }
                            return null;
                        }
                    }
            );
        } else {
            if (checkDeviceClock(context)) {
                if (onSuccess != null) {
                    try {
                        onSuccess.call();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

            } else {
                if (onFailure != null) {
                    try {
                        onFailure.call();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
    }
}
