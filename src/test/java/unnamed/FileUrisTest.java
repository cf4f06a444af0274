package unnamed;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.net.Uri;

import android.support.v4.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * Files are shared by a content URI of the app's file provider, not by their path.
 */
@RunWith(RobolectricTestRunner.class)
public class FileUrisTest {

    /** FileProvider keeps its roots in a static cache, which would hold an earlier test's data dir. */
    @Before
    public void forgetRootsOfEarlierTests() throws Exception {
        java.lang.reflect.Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    @Test
    public void fileIsSharedByContentUri() {
        Application app = RuntimeEnvironment.getApplication();
        File file = new File(app.getFilesDir(), "ticket.txt");

        Uri uri = FileUris.getUriForFile(app, file);

        assertEquals("content://" + app.getPackageName() + ".fileProvider/files/ticket.txt", uri.toString());
    }
}
