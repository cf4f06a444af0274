/*
 * Fades a view from full opacity to 20% over 1.5 seconds with an accelerating curve, then removes
 * it from the layout.
 */
package unnamed;

import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

public final class ViewFader
{

    /**
     * These are read once when the class loads, so the application returned by AppInitializer
     * must exist by then.
     */
    private static final int shortAnimTime  = AppInitializer.getApplication().getResources().getInteger(android.R.integer.config_shortAnimTime);
    private static final int mediumAnimTime = AppInitializer.getApplication().getResources().getInteger(android.R.integer.config_mediumAnimTime);
    private static final int longAnimTime   = AppInitializer.getApplication().getResources().getInteger(android.R.integer.config_longAnimTime);
    private static final int fadeDuration   = longAnimTime;

    public static void fadeOut(final View view)
    {
        final float startAlpha = 1.0F;
        final float endAlpha = 0.2F;
        final boolean hideOnEnd = true;

        // An AlphaAnimation changes only how the view is drawn, not its alpha property, so the
        // listener sets alpha itself at the start and the end.
        Animation animation = new AlphaAnimation(startAlpha, endAlpha);
        animation.setInterpolator(new AccelerateInterpolator());
        animation.setDuration(1500L);
        animation.setAnimationListener(new Animation.AnimationListener()
        { 
            @Override
            public final void onAnimationRepeat(Animation animation)
            {
            }

            @Override
            public final void onAnimationStart(Animation animation)
            {
                view.setAlpha(startAlpha);
                // 0 is View.VISIBLE, so a view hidden by an earlier fade reappears while the new
                // fade runs.
                view.setVisibility(0);
            }

            @Override
            public final void onAnimationEnd(Animation animation)
            {
                // The view keeps alpha 0.2 after it is hidden (8 is View.GONE), so code that shows
                // it again must reset alpha to 1.
                view.setAlpha(endAlpha);
                if (hideOnEnd)
                    view.setVisibility(8);
            }

        });
        
        view.startAnimation(animation);
    }

}
