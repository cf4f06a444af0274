/*
 * Runs the app on demand instead of testing it: it resolves the activity to start, builds it
 * through resume, drains the main looper, prints the non-blank texts of the visible view tree, and
 * those of a dialog still showing over it, and finally draws the window's decor view into a PNG.
 * The texts are printed depth-first in child order, and the image takes the view's laid-out size
 * or a fallback size when none is known.
 */
package unnamed;

import static org.junit.Assume.assumeTrue;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as Android would, with Robolectric standing for the device: the Application
 * named in the manifest, then the launcher activity (or the activity named by the system property
 * startApp.activity). Prints the texts the screen shows (and those of a dialog over it) and writes
 * a PNG of the screen to target/screens/. Not a test: it runs only when the system property
 * startApp is set.
 *
 *   mvn test -Dtest=StartApp -DstartApp=true [-DstartApp.activity=com.ixlara.ecat.activity.MainActivity]
 */
@RunWith(RobolectricTestRunner.class)
// A phone-sized screen.
@Config(sdk = 35, qualifiers = "w411dp-h891dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // An assumption that fails makes JUnit skip the method instead of failing it, so ordinary
        // test runs pass over it.
        assumeTrue("set -DstartApp=true to start the app", System.getProperty("startApp") != null);

        Application application = RuntimeEnvironment.getApplication();
        System.out.println("Application: " + application.getClass().getName());

        Class<? extends Activity> activityClass = activityToStart(application);
        System.out.println("Activity: " + activityClass.getName());

        Intent intent = new Intent(application, activityClass);
        ActivityController<? extends Activity> controller =
                Robolectric.buildActivity(activityClass, intent).setup();
        // Work posted during setup, such as fragment commits and dialogs, runs only once the
        // looper is idled, so the texts below are read after it.
        shadowOf(Looper.getMainLooper()).idle();
        Activity activity = controller.get();

        View screen = activity.getWindow().getDecorView();
        System.out.println("--- screen texts ---");
        printTexts(screen);
        // The latest dialog may have been closed already; its texts are printed only while it is
        // showing and has a window.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing() && dialog.getWindow() != null) {
            System.out.println("--- dialog texts ---");
            printTexts(dialog.getWindow().getDecorView());
        }

        // The file is named after the activity's simple name, so each run overwrites the image of
        // the same activity.
        File png = new File("target/screens", activityClass.getSimpleName() + ".png");
        writePng(screen, png);
        System.out.println("Screen written to " + png.getPath());
    }

    /** The activity named by startApp.activity, else the manifest's launcher activity. */
    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityToStart(Application application) throws Exception {
        String name = System.getProperty("startApp.activity");
        // An empty property counts as unset.
        if (name == null || name.isEmpty()) {
            Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(application.getPackageName());
            // Finds activities of this package that answer MAIN with the LAUNCHER category; the
            // first one found is used, and MainActivity when there is none.
            List<ResolveInfo> found = application.getPackageManager().queryIntentActivities(launcher, 0);
            name = found.isEmpty() ? "com.ixlara.ecat.activity.MainActivity"
                    : new ComponentName(found.get(0).activityInfo.packageName, found.get(0).activityInfo.name).getClassName();
        }
        // An unknown class name throws ClassNotFoundException here; a class that is not an
        // Activity passes the unchecked cast and fails only when it is built.
        return (Class<? extends Activity>) Class.forName(name);
    }

    /**
     * Walks the tree depth-first; an invisible or gone view is skipped with all of its children,
     * and any TextView subclass, buttons included, has its text printed when it is not blank.
     */
    private static void printTexts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text != null && text.toString().trim().length() > 0) {
                System.out.println(text);
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }

    private static void writePng(View view, File file) throws Exception {
        // A view not yet laid out has width and height 0, so 480 by 800 pixels are used instead.
        int width = view.getWidth() > 0 ? view.getWidth() : 480;
        int height = view.getHeight() > 0 ? view.getHeight() : 800;
        // Only when there is no width is the view measured and laid out at exactly the fallback
        // size, so that draw has something to paint.
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
            view.layout(0, 0, width, height);
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // Creates target/screens relative to the working directory when it does not exist yet.
        file.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(file);
        try {
            // PNG is lossless, so the quality of 100 is ignored by the encoder.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } finally {
            out.close();
        }
    }
}
