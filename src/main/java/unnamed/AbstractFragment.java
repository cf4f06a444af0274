package unnamed;

import android.support.v4.app.Fragment;

/**
 * Fragment with base functionality
 */
public abstract class AbstractFragment extends Fragment implements ImageLoadCallback, ImageRequest.RequestListener
{
}
