/*
 * Builds a Uri for a local file, as a FileProvider content Uri on API 24 and later, or a plain
 * file Uri on older releases.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;

import com.ixlara.md.core.helpers.GenericFileProvider;

import java.io.File;

public final class FileUris
{
  public static Uri getUriForFile(@NonNull Context context, @NonNull File file)
  {
    // Apps targeting API 24 or higher get FileUriExposedException when sharing file Uris, so a
    // content Uri under the provider authority is returned instead.
    if(Build.VERSION.SDK_INT >= 24)
    {
      return FileProvider.getUriForFile(context, GenericFileProvider.getAuthority(context), file);
    }
    return Uri.fromFile(file);
  }
}
