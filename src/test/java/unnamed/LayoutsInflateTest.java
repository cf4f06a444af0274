package unnamed;

import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Inflates every layout of R.layout under the app's theme, the way the screens inflate them: each
 * custom view class a layout names must exist and accept its attributes, and each referenced
 * resource (strings, drawables, styles, theme attributes) must resolve.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, application = Application.class)
public class LayoutsInflateTest {

    /** The app's layout files (Maven runs the tests from the project directory). */
    private static final File LAYOUT_DIR = new File("src/main/res/layout");

    @Test
    public void everyLayoutInflatesUnderTheAppTheme() throws Exception {
        ContextThemeWrapper context =
                new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_MenuDroid);
        LayoutInflater inflater = LayoutInflater.from(context);

        List<String> failures = new ArrayList<>();
        int checked = 0;
        for (Field field : R.layout.class.getFields()) {
            if (!Modifier.isStatic(field.getModifiers()) || field.getType() != int.class) {
                continue;
            }
            String name = field.getName();
            int id = field.getInt(null);
            // Only the app's own layouts; the support libraries' layouts share R.layout.
            if (!new File(LAYOUT_DIR, name + ".xml").isFile()) {
                continue;
            }
            checked++;
            try {
                FrameLayout parent = new FrameLayout(context);
                // A <merge> root can only be inflated into a parent.
                View view = isMerge(context, id)
                        ? inflater.inflate(id, parent, true)
                        : inflater.inflate(id, parent, false);
                if (view == null) {
                    failures.add(name + ": inflated to null");
                }
            } catch (Throwable t) {
                failures.add(name + ": " + rootCause(t));
            }
        }

        assertTrue("no layout found in " + LAYOUT_DIR, checked > 0);
        assertTrue(failures.size() + " of " + checked + " layouts do not inflate:\n"
                + String.join("\n", failures), failures.isEmpty());
    }

    private static boolean isMerge(ContextThemeWrapper context, int id) throws Exception {
        android.content.res.XmlResourceParser parser = context.getResources().getLayout(id);
        try {
            int type;
            while ((type = parser.next()) != org.xmlpull.v1.XmlPullParser.START_TAG
                    && type != org.xmlpull.v1.XmlPullParser.END_DOCUMENT) {
                // skip to the root element
            }
            return "merge".equals(parser.getName());
        } finally {
            parser.close();
        }
    }

    private static String rootCause(Throwable t) {
        Throwable cause = t;
        while (cause.getCause() != null && cause.getCause() != cause) {
            cause = cause.getCause();
        }
        String first = t.getMessage() == null ? t.getClass().getName() : t.getMessage();
        String last = cause == t ? "" : " <- " + cause;
        return (first + last).replace('\n', ' ');
    }
}
