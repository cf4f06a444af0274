package unnamed;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.os.Vibrator;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.UnderlineSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlara.ecat.core.data.domainentities.interfaces.ISelectable;

import java.util.concurrent.Callable;

public class UiUtil {
    static final String TAG = UiUtil.class.getSimpleName();

    /**
     * Restarts the specified activity without animations.
     *
     * @param activity the activity to restart.
     */
    public static void restartActivity(Activity activity) {
        // Transitions are disabled around both finish and start, so the restart shows no
        // animation. CLEAR_TOP keeps a second copy from stacking on top.
        activity.finish();
        activity.overridePendingTransition(0, 0);
        Intent restartIntent = activity.getIntent();
        restartIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        restartIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        activity.startActivity(restartIntent);
        activity.overridePendingTransition(0, 0);
    }

    /**
     * Vibrates for the specified milliseconds.
     *
     * @param milliseconds the amount of milliseconds to vibrate.
     */
    public static void vibrate2(long milliseconds) {
        // Does nothing when vibration is turned off in the settings.
        if (SettingsManager.getInstance().getSettings().vibrate) {
            Vibrator vibrator = (Vibrator) AppInitializer.getApplication().getSystemService(Context.VIBRATOR_SERVICE);
            vibrator.vibrate(milliseconds);
        }
    }

    /**
     * Plays the specified sound.
     *
     * @param sound the sound to play.
     */
    public static void playSound(SoundManager.SoundEffect sound) {
        if (SettingsManager.getInstance().getSettings().sounds) {
            SoundManager sm = SoundManager.getInstance(AppInitializer.getApplication());
            // Scales playback by the music stream level, e.g. 5 of 15 gives 0.33 on both channels.
            float volume = ((float) sm.audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / (float) sm.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
            // A sound that was never loaded is logged as a warning and not played.
            if (sm.soundIds.get(sound.ordinal()) != null) {
                sm.soundPool.play(sm.soundIds.get(sound.ordinal()), volume, volume, 1, 0, 1f);
            } else {
                Logger.logWarn(SoundManager.LOG_TAG, new Exception("The sound '" + sound.toString() + "' doesn't exist!"));
            }
        }
    }

    /**
     * Applies the specified action to the view and all its children, children first.
     *
     * @param rootView   the root of the views to process.
     * @param viewAction the action to apply to every view.
     */
    public static void applyToViewTree(View rootView, ViewAction viewAction) {
        // Children are handled before their parent. A null root is ignored.
        if (rootView != null) {
            if (rootView instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) rootView).getChildCount(); i++) {
                    applyToViewTree(((ViewGroup) rootView).getChildAt(i), viewAction);
                }
            }

            viewAction.apply(rootView);
        }
    }

    /**
     * Clears the background callbacks of the specified view and all its children.
     *
     * @param rootView the view to be cleared.
     */
    public static void clearBackgroundCallbacks(View rootView) {
        // Detaching drawable callbacks stops backgrounds from keeping references to their views.
        applyToViewTree(rootView, new ViewAction() {
            @Override
            public void apply(View v) {
                if (v.getBackground() != null) {
                    v.getBackground().setCallback(null);
                }
            }
        });
    }

    /**
     * Scrolls the specified list to make visible the selected item.
     *
     * @param listView the list view to scroll.
     */
    @TargetApi(Build.VERSION_CODES.FROYO)
    public static void scrollToSelectedItem(final ListView listView) {
        // Posted so the scan runs later on the UI thread, not inside the caller's stack.
        listView.post(new Runnable() {
            @Override
            public void run() {
                int selectedPosition = -1;
                // Every adapter item must implement ISelectable. The first selected item is the
                // one scrolled to.
                BaseAdapter adapter = (BaseAdapter) listView.getAdapter();

                for (int i = 0; i < adapter.getCount(); i++) {
                    ISelectable selectable = (ISelectable) adapter.getItem(i);
                    if (selectable.isSelected()) {
                        selectedPosition = i;
                        break;
                    }
                }

                if (selectedPosition != -1) {
                    listView.clearFocus();

                    // Platforms older than FROYO lack smoothScrollToPosition, so the list jumps
                    // with setSelection instead.
                    if (Build.VERSION.RELEASE.startsWith("1.0") || Build.VERSION.RELEASE.startsWith("1.1") || Build.VERSION.RELEASE.startsWith("1.5") || Build.VERSION.SDK_INT < Build.VERSION_CODES.FROYO) {
                        listView.setSelection(selectedPosition);
                    } else {
                        listView.smoothScrollToPosition(selectedPosition);
                    }
                }
            }
        });
    }

    /**
     * Shows the text as a clickable, underlined link that runs the callable when clicked.
     *
     * @param textView text view instance to use
     * @param text     text to display, also used as the clickable part
     * @param callable an implementation of {@link java.util.concurrent.Callable} to do a job when the text is clicked
     */
    public static void setClickableText(TextView textView, String text, Callable<Integer> callable) {
        // The text is both the format and its only argument, so the whole text becomes the
        // clickable part.
        String[] params = {text};
        Callable[] callables = {callable};
        setClickableSpans(textView, text, params, callables);
    }

    /**
     * text needs a format specifier that receives arg. Only arg becomes clickable.
     */
    public static void setClickableTextWithArg(TextView textView, String text, String arg, Callable<Integer> callable) {
        String[] params = {arg};
        Callable[] callables = {callable};
        setClickableSpans(textView, text, params, callables);
    }

    /**
     * params and callables are matched by index; a length mismatch only logs. Each span goes on
     * the first occurrence of its param in the formatted text.
     */
    public static void setClickableSpans(TextView textView, String text, Object[] params, Object[] callables) {
        if (params.length != callables.length) {
            Logger.logStackTrace(TAG, "Wrong parameters");
        } else {
            String formattedText = String.format(text, params);
            SpannableString spannableString = new SpannableString(formattedText);

            int position = 0;

            for (Object param : params) {
                String p = (String) param;
                int start = formattedText.indexOf(p);
                int end = start + p.length();

                Callable callable = (Callable) callables[position];

                // Spans make the text opaque blue, 10% larger, underlined and clickable.
                spannableString.setSpan(new ForegroundColorSpan(0xFF0000FF), start, end, 0);
                spannableString.setSpan(new RelativeSizeSpan(1.1f), start, end, 0);
                spannableString.setSpan(new CallableClickSpan(callable), start, end, 0);
                spannableString.setSpan(new UnderlineSpan(), start, end, 0);

                position++;
            }

            // ClickableSpan only receives clicks when LinkMovementMethod is set.
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            textView.setFocusable(false);
            textView.setText(spannableString, TextView.BufferType.SPANNABLE);
        }
    }

    /**
     * Used to send emails from the specified context with the MailTo scheme URLs.
     *
     * @param context the context associated with the operation.
     * @param mailTo  the MailTo instance with the mail details.
     */
    public static void sendEmail(Context context, MailTo mailTo) {
        UiUtil.sendEmailIntent(context, mailTo.getTo(), mailTo.getSubject(), mailTo.getBody(),
                mailTo.getCc());
    }

    /**
     * Only starts an activity when some app handles ACTION_SEND for message/rfc822; otherwise
     * nothing happens.
     */
    public static void sendEmailIntent(Context context, String to, String subject, String body, String cc) {
        Intent i = null;

        if (AppUtils.canHandleIntent(context, Intent.ACTION_SEND, "message/rfc822")) {
            i = new Intent(Intent.ACTION_SEND);
            i.putExtra(Intent.EXTRA_EMAIL, new String[]{to});
            i.putExtra(Intent.EXTRA_TEXT, body);
            i.putExtra(Intent.EXTRA_SUBJECT, subject);
            i.putExtra(Intent.EXTRA_CC, cc == null ? null : new String[]{cc});
            i.setType("message/rfc822");
        }

        if (i != null) {
            context.startActivity(i);
        }
    }

    /**
     * Used to open web urls from the specified context.
     *
     * @param context the context associated with the operation.
     * @param url     the url to open.
     */
    public static void openUrl(Context context, String url) {
        if (!url.startsWith("http://") && !url.startsWith("https://")) {
            url = "http://" + url;
        }

        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        i.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_CLEAR_WHEN_TASK_RESET);
        // NEW_TASK is required when the context is not an Activity.
        i.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    /**
     * Used to navigate to the market page to rate the app.
     *
     * @param context the context to do the navigation.
     */
    public static void rateApp(Context context) {
        openMarketPage(context, AppInfo.getPackageName(context));
    }

    /**
     * Used to navigate to the market page for the specified application id.
     *
     * @param context   the context to do the navigation.
     * @param packageId the id of the application.
     */
    public static void openMarketPage(Context context, String packageId) {
        String url;
        Uri marketUrl;

        // Does nothing when no market app is available.
        if (AppUtils.isMarketAvailable()) {
            url = "market://details?id=" + packageId;
            marketUrl = Uri.parse(url);
            context.startActivity(new Intent(Intent.ACTION_VIEW, marketUrl));
        }
    }

    /**
     * Callback for applyToViewTree, called once for every view in the tree.
     */
    public interface ViewAction {

        void apply(View v);

    }

    /**
     * Shows the question followed by the link text; only the link is clickable and runs the
     * callable.
     */
    public static void setClickableText(TextView textView, String question, String link, Callable<Integer> callable) {
        setClickableTextWithArg(textView, question + " %s", link, callable);
    }
}
