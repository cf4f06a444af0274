/*
 * Plays a list of product slides full screen in a ViewPager that advances by itself, taking global
 * or per-slide delays and page transition effects from play parameters serialized as JSON.
 * onCreateView restores those parameters, sets up the exit tip, tap handling and the sync
 * receiver, then calls startSlideshow, which installs the adapter, fades the pager in and
 * schedules a Runnable on a Handler that reposts itself. Each run calls advanceSlide, which either
 * scrolls to the next page with a chosen transformer and scroll length or, after the last page,
 * fades out, calls releaseSlideshow and starts the show again. The sync receiver is registered
 * only between onResume and onPause and refreshes the license indicator. currentProduct follows
 * the visible page and is read by the tap handler and by onResume.
 */
package unnamed;

import com.google.gson.Gson;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.support.v4.view.GestureDetectorCompat;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.ixlara.ecat.commonui.activity.ItemViewV2SliderFragmentActivity;
import com.ixlara.ecat.commonui.helpers.SlideHelper;
import com.ixlara.ecat.core.data.domainentities.BaseEntity;
import com.ixlara.ecat.core.data.domainentities.Product;
import com.ixlara.ecat.core.data.domainentities.dtos.ItemParamsDTO;
import com.ixlara.md.core.data.domainentities.BaseLicense;
import com.ixlara.md.core.data.domainentities.License;
import com.viewpagerindicator.PageIndicator;
import com.viewpagerindicator.UnderlinePageIndicator;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.concurrent.Callable;

import org.joda.time.Duration;

public class PlaySlidesFragment extends Fragment {
    private static final String TAG = PlaySlidesFragment.class.getSimpleName();
    private int theme;
    private List<ViewPager.PageTransformer> pageTransformers;
    /**
     * Pool of transformer indices not yet drawn in the current random cycle; getPageTransformer
     * creates it lazily and refills it when empty.
     */
    private ValueList randomIndexer;
    private Timer timer;
    private List<BaseEntity> slides;
    private SlideHelper.PlaySlidesParams playParams;
    private BroadcastReceiver syncReceiver;
    ViewHolder views;
    /**
     * Kept as a Boolean because onCreateView uses null to mean that no saved state was available.
     */
    private Boolean showLicenseIndicator;
    /**
     * Reposts itself through slideHandler after each advance; releaseSlideshow clears pending
     * posts through that same handler.
     */
    private Runnable slideRunnable = null;
    private Handler slideHandler;
    FragmentStatePagerAdapter pagerAdapter;
    /**
     * The product on the visible page; onSingleTapConfirmed opens it and onResume scrolls back to
     * it.
     */
    Product currentProduct;

    /**
     * The keys written here must match the keys read in onCreateView and written in
     * onSaveInstanceState.
     */
    public static Bundle createArguments(int theme, String playParamsSerialized, boolean showLicenseIndicator){
        Bundle args = new Bundle();
        args.putInt("THEME", theme);
        args.putString(SlideHelper.PLAY_SLIDES_PARAMS_KEY_NAME, playParamsSerialized);
        args.putBoolean("SHOW_LICENSE_INDICATOR_KEY", showLicenseIndicator);
        return args;
    }

    public static PlaySlidesFragment newInstance(Bundle args){
        PlaySlidesFragment playSlidesFragment = new PlaySlidesFragment();
        playSlidesFragment.setArguments(args);
        return playSlidesFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        // The theme is applied through a wrapped context so the inflated layout uses it; the same
        // value is later passed to the page adapter.
        theme = this.getArguments().getInt("THEME");
        Context wrappedCtx = new ContextThemeWrapper(getActivity(), theme);
        inflater = ((LayoutInflater) wrappedCtx.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).cloneInContext(wrappedCtx);
        View rootView = inflater.inflate(R.layout.item_view_with_pager_and_indicator_v3, container, false);

        // Saved state wins over the arguments, so parameters changed at runtime, such as the flag
        // startSlideshow puts, survive recreation.
        String playParamsSerialized = savedInstanceState == null ? null : savedInstanceState.getString(SlideHelper.PLAY_SLIDES_PARAMS_KEY_NAME);
        if(playParamsSerialized == null){
            playParamsSerialized = this.getArguments().getString(SlideHelper.PLAY_SLIDES_PARAMS_KEY_NAME);
        }

        // The conditional yields null only when there is no saved state; when saved state exists,
        // its value (false if the key is absent) is used without falling back to the arguments.
        showLicenseIndicator = savedInstanceState == null ? null : savedInstanceState.getBoolean("SHOW_LICENSE_INDICATOR_KEY");
        if(showLicenseIndicator == null){
            showLicenseIndicator = this.getArguments().getBoolean("SHOW_LICENSE_INDICATOR_KEY");
        }

        // The JSON must describe a PlaySlidesParams; the first slide is cast to Product, so it
        // must be one.
        playParams = new Gson().fromJson(playParamsSerialized, SlideHelper.PlaySlidesParams.class);
        List<BaseEntity> initialSlides = playParams.getSlides();
        // Set here so that tapping or resuming before any page change still has a product; null
        // when there are no slides.
        currentProduct = initialSlides.size() > 0 ? (Product) initialSlides.get(0) : null;

        this.views = new ViewHolder();
        views.pager = (ViewPager) rootView.findViewById(R.id.pager);
        views.indicator = (UnderlinePageIndicator) rootView.findViewById(R.id.indicator);
        views.licenseText = (TextView) rootView.findViewById(R.id.txt_license);
        views.exitTipText = (TextView) rootView.findViewById(R.id.txt_tip_exit_slide_player_message);

        String exitTipMessage = this.playParams.getStringParam(SlideHelper.PlaySlidesParams.ParamType.TIP_TO_USER_FOR_EXITING_SLIDE_PLAYER_MESSAGE);
        Long exitTipDuration = this.playParams.getLongParam(SlideHelper.PlaySlidesParams.ParamType.TIP_TO_USER_FOR_EXITING_SLIDE_PLAYER_DELAY);
        // A missing delay counts as 0, which takes the else branch and hides the tip.
        exitTipDuration = exitTipDuration == null ? 0L : exitTipDuration;
        if(!TextUtils.isEmpty(exitTipMessage) && exitTipDuration != 0){
            views.exitTipText.setVisibility(View.VISIBLE);
            views.exitTipText.setText(exitTipMessage);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) views.exitTipText.getLayoutParams();
            Long exitTipPosition = this.playParams.getLongParam(SlideHelper.PlaySlidesParams.ParamType.TIP_TO_USER_FOR_EXITING_SLIDE_PLAYER_POSITION);
            // The stored position is one less than the TipPosition constants; a value matching
            // none of them leaves the layout rules as inflated.
            if(exitTipPosition == SlideHelper.PlaySlidesParams.TipPosition.TOP - 1){
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 1);
            }else if(exitTipPosition == SlideHelper.PlaySlidesParams.TipPosition.BOTTOM - 1){
                params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
            }else if(exitTipPosition == SlideHelper.PlaySlidesParams.TipPosition.CENTER - 1){
                params.addRule(RelativeLayout.CENTER_VERTICAL, 1);
            }
            views.exitTipText.setLayoutParams(params);

            // A negative duration passes -1; otherwise the duration is integer-divided by 5700, so
            // 17100 gives 3 and anything below 5700 gives 0.
            ViewFadeManager.getInstance().fadeView(views.exitTipText, AnimationType.Tada, exitTipDuration < 0L ? -1 : (int) (exitTipDuration/5700L), 3000);
        }else{
            views.exitTipText.setVisibility(View.GONE);
        }

        // Stays hidden until updateLicenseIndicator runs, which first happens in onResume.
        views.licenseText.setVisibility(View.GONE);

        // Created here but registered only in onResume; only the SYNC_CHANGES_FINISHED status
        // leads to a refresh of the indicator.
        this.syncReceiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {
                SyncManager.SyncStatus status = (SyncManager.SyncStatus) intent.getSerializableExtra(SyncManager.SyncStatus.class.getName());
                switch(status){
                    case SYNC_CHANGES_FINISHED:
                        updateLicenseIndicator();
                        break;
                }
            }
        };

        // getPageTransformer draws from this list when the effect is random or unknown.
        this.pageTransformers = SlideHelper.getPageTransformers();
        this.startSlideshow(this.playParams);

        // A confirmed single tap picks its target from a parameter stored one less than the
        // constants: null or THREE-1 opens the item view for currentProduct, ONE-1 calls the app
        // callback, TWO-1 opens the catalog, and any other value opens the item view. Any
        // exception is printed rather than allowed to end the tap.
        final GestureDetectorCompat gestureDetector = new GestureDetectorCompat(getActivity(), new GestureDetector.SimpleOnGestureListener() {
            public final boolean onSingleTapConfirmed(MotionEvent e) {
                try{
                    Long whatToShowOnClickOverSlide = playParams.getLongParam(SlideHelper.PlaySlidesParams.ParamType.WHAT_TO_SHOW_ON_CLICK_OVER_SLIDE);
                    if(whatToShowOnClickOverSlide == null || whatToShowOnClickOverSlide == SlideHelper.PlaySlidesParams.OrderConstants.THREE - 1){
                        Intent i = ItemViewV2SliderFragmentActivity.createIntent(getActivity(), currentProduct);
                        startActivity(i);
                    }else if(whatToShowOnClickOverSlide == SlideHelper.PlaySlidesParams.OrderConstants.ONE - 1){
                        AppContext.getCallbacks().onSlideClicked(getActivity());
                    }else if(whatToShowOnClickOverSlide == SlideHelper.PlaySlidesParams.OrderConstants.TWO - 1){
                        DialogHelper.openCatalog(getActivity());
                    }else{
                        Intent i = ItemViewV2SliderFragmentActivity.createIntent(getActivity(), currentProduct);
                        startActivity(i);
                    }
                    ProductDialogFragment.dismissDialog(getActivity());
                }catch (Exception e1){
                    e1.printStackTrace();
                }
                return super.onSingleTapConfirmed(e);
            }
        });

        // Returning false lets the pager keep handling its own swipes; the gesture detector only
        // observes the events.
        views.pager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public final boolean onTouch(final View v, MotionEvent event) {
                gestureDetector.onTouchEvent(event);
                return false;
            }
        });

        return rootView;
    }

    /**
     * Shows days left only when expiry is within ten days: expiry 5 days ahead shows "5" on
     * yellow, 30 days ahead shows empty green, a past expiry or no license shows empty red.
     * getStandardDays truncates, so 20 hours left shows "0" on yellow.
     */
    private void updateLicenseIndicator(){
        if(this.showLicenseIndicator){
            views.licenseText.setVisibility(View.VISIBLE);
            License license = LicenseChecker.getLicense(BaseLicense.LicenseTypeEnum.SHOW_FULLSCREEN_SLIDE_PLAYER);
            if(license == null){
                views.licenseText.setText("");
                DisplayUtils.setBackground(views.licenseText, getActivity().getResources().getDrawable(R.drawable.license_indicator_red));
            }else {
                Duration diff = new Duration(TrueTimeHelper.now(),license.getExpiration());
                if(diff.getStandardDays() <= 10L && diff.getStandardSeconds()>=0L){
                    views.licenseText.setText(String.valueOf(diff.getStandardDays()));
                    DisplayUtils.setBackground(views.licenseText, getActivity().getResources().getDrawable(R.drawable.license_indicator_yellow));
                } else if(diff.getStandardSeconds()<0L){
                    views.licenseText.setText("");
                    DisplayUtils.setBackground(views.licenseText, getActivity().getResources().getDrawable(R.drawable.license_indicator_red));
                } else{
                    views.licenseText.setText("");
                    DisplayUtils.setBackground(views.licenseText, getActivity().getResources().getDrawable(R.drawable.license_indicator_green));
                }
            }
        }else {
            views.licenseText.setVisibility(View.GONE);
        }
    }

    /**
     * Runs once from onCreateView and again after every full pass through the slides, so it must
     * rebuild everything that releaseSlideshow tears down. It also writes a flag into params,
     * which onSaveInstanceState later saves.
     */
    private void startSlideshow(final SlideHelper.PlaySlidesParams params){
        boolean hasLicense = LicenseChecker.hasLicense(BaseLicense.LicenseTypeEnum.SHOW_FULLSCREEN_SLIDE_PLAYER);
        params.putParam(SlideHelper.PlaySlidesParams.ParamType.SHOW_AUTHOR_COMPANY_WEBSITE, !hasLicense);

        // Kept invisible until the fade-in callback shows it, so the first page does not flash
        // before the animation starts.
        views.pager.setVisibility(View.INVISIBLE);

        try{
            slides = params.getSlides();
            slides.size();
            currentProduct = slides.size() > 0 ? (Product) slides.get(0) : null;
            FragmentManager fm = getChildFragmentManager();

            // A new adapter for each pass gives fresh page fragments from the child fragment
            // manager.
            pagerAdapter = new ProductSlidePagerAdapter(fm, slides, theme, params);
            views.pager.setAdapter(pagerAdapter);
            // Listeners are cleared because this method runs again on every loop; without it, old
            // listeners would pile up.
            views.pager.clearOnPageChangeListeners();
            views.pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public final void onPageScrolled(int i, float v, int i1) {}

                @Override
                public final void onPageSelected(int i) {
                    // Keeps currentProduct in step with every page change, whether automatic or
                    // swiped.
                    currentProduct = (Product) ((EntityLookup)pagerAdapter).getEntity(i);
                }

                @Override
                public final void onPageScrollStateChanged(int i) {
                    // State 0 is the idle state, so entrance animations start only after a scroll
                    // has settled.
                    if(i == 0){
                        ProductFragment productFragment = (ProductFragment) pagerAdapter.getItem(views.pager.getCurrentItem());
                        productFragment.playEntranceAnimations();
                    }
                }
            });
            views.indicator.setViewPager(views.pager);
        }catch (Exception e){
            e.printStackTrace();
        }

        // Each fade takes half the global transition delay, so a delay of 1000 ms gives a 500 ms
        // fade.
        long transDuration = (long)(params.getLongParam(SlideHelper.PlaySlidesParams.ParamType.TRANSITION_DELAY_MILLIS)/2f);
        // The first page's entrance animations start only once the pager has become visible at the
        // end of the fade.
        fadeIn(views.pager, new Callable() {
            @Override
            public final Object call() throws Exception {
                views.pager.setVisibility(View.VISIBLE);
                ProductFragment productFragment = (ProductFragment) pagerAdapter.getItem(0);
                productFragment.playEntranceAnimations();
                return null;
            }
        }, transDuration);

        // The Handler is bound to the looper of the thread calling startSlideshow, so the runnable
        // touches the views on that thread.
        final Handler handler = new Handler();
        slideHandler = handler;
        slideRunnable = new Runnable() {
            @Override
            public final void run() {
                // The delays belong to the page being scrolled to: with a transition of 1000 ms
                // and a slide delay of 4000 ms, the next advance is posted 5000 ms later.
                int currentPage = views.pager.getCurrentItem()+1;
                int transitionDelay = getTransitionDelay(params, currentPage);
                int slideDelay = getSlideDelay(params, currentPage);
                transitionDelay += slideDelay;
                // No repost after the last page, because advanceSlide then starts a restart and
                // the next startSlideshow schedules a new runnable.
                if(advanceSlide(params, handler)){
                    handler.postDelayed(slideRunnable, transitionDelay);
                }
            }
        };

        // The first advance waits for the current page's slide delay plus the fade-in, for example
        // 4000 + 500 = 4500 ms.
        int currentPage = views.pager.getCurrentItem();
        int slideDelay = getSlideDelay(params, currentPage);
        handler.postDelayed(slideRunnable, slideDelay + transDuration);

    }

    /**
     * Returns true after scrolling to the next page and false when it starts a restart instead. An
     * empty adapter also counts as the end.
     */
    private boolean advanceSlide(final SlideHelper.PlaySlidesParams params, final Handler handler){
        boolean slideAdvanced = true;
        int currentPagePosition = views.pager.getCurrentItem() + 1;
        if(currentPagePosition == pagerAdapter.getCount() || pagerAdapter.getCount() == 0){
            // The fade-out and restart run in a later message on the same handler rather than
            // inside this call.
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    final long transDuration = (long)(params.getLongParam(SlideHelper.PlaySlidesParams.ParamType.TRANSITION_DELAY_MILLIS)/2f);
                    fadeOut(views.pager, new Callable() {
                        @Override
                        public final Object call() throws Exception {
                            // The view is hidden explicitly, because the fade-out does not keep
                            // its end state once the animation finishes.
                            views.pager.setVisibility(View.INVISIBLE);
                            releaseSlideshow();
                            // Restarts from the field playParams, which is the same object passed
                            // in when the show was started from onCreateView.
                            startSlideshow(playParams);
                            return null;
                        }
                    }, transDuration);
                }
            });
            slideAdvanced = false;
        }else {
            try{
                ViewPager.PageTransformer pageTransformer = getPageTransformer(params, currentPagePosition);
                // Passing true draws the pages in reverse order while the transformer animates
                // them.
                views.pager.setPageTransformer(true, pageTransformer);

                int transitionDelay = getTransitionDelay(params, currentPagePosition);
                // Set before setCurrentItem so the smooth scroll lasts as long as the incoming
                // page's transition delay.
                setScrollDuration(views.pager, transitionDelay);
                views.pager.setCurrentItem(currentPagePosition, true);
            }catch (Exception e){
                e.printStackTrace();
            }
        }
        return slideAdvanced;
    }

    // Replaces the pager's scroller by one with a fixed scroll duration
    private void setScrollDuration(ViewPager pager, int duration){
        try {
            // Both fields are looked up by their declared names on ViewPager; the interpolator is
            // read with get(null), so that field must be static.
            Field scrollerField = ViewPager.class.getDeclaredField("e");
            scrollerField.setAccessible(true);
            Field interpolatorField = ViewPager.class.getDeclaredField("b");
            interpolatorField.setAccessible(true);
            SlideScroller scroller = new SlideScroller(pager.getContext(), (Interpolator) interpolatorField.get(null));
            // A new scroller is installed on every advance, so each slide can have its own scroll
            // length.
            scroller.duration = duration;
            scrollerField.set(pager, scroller);
        } catch (NoSuchFieldException | IllegalArgumentException | IllegalAccessException e) {
            // Keep the pager's default scroller
        }
    }

    /**
     * Returns 0 when the position equals the page count. Otherwise the product's own delay is used
     * only if its USE_DEFAULT_PARAMS flag is false; if the lookup or cast fails, the flag stays
     * true and the global delay is used.
     */
    private int getTransitionDelay(SlideHelper.PlaySlidesParams params, int currentPagePosition){
        int transDelay;
        if(currentPagePosition == pagerAdapter.getCount()){
            transDelay = 0;
        }else{
            Product p = null;
            boolean useDefaultParams=true;
            try {
                p = (Product) ((EntityLookup)views.pager.getAdapter()).getEntity(currentPagePosition);
                useDefaultParams = p.getParams().getBooleanParam(ItemParamsDTO.ParamType.USE_DEFAULT_PARAMS);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (useDefaultParams || p == null) {
                transDelay = (int)params.getLongParam(SlideHelper.PlaySlidesParams.ParamType.TRANSITION_DELAY_MILLIS);
            } else {
                transDelay = (int) p.getParams().getLongParam(ItemParamsDTO.ParamType.TRANSITION_DELAY_MILLIS);
            }
        }
        return transDelay;
    }

    /**
     * Same selection as getTransitionDelay but for SLIDE_DELAY_MILLIS: the product's own value
     * when its USE_DEFAULT_PARAMS flag is false, otherwise the global one, and 0 at the page
     * count.
     */
    private int getSlideDelay(SlideHelper.PlaySlidesParams params, int currentPagePosition){
        int slideDelay;
        if(currentPagePosition == pagerAdapter.getCount()){
            slideDelay = 0;
        }else{
            Product p = null;
            boolean useDefaultParams=true;
            try {
                p = (Product) ((EntityLookup)views.pager.getAdapter()).getEntity(currentPagePosition);
                useDefaultParams = p.getParams().getBooleanParam(ItemParamsDTO.ParamType.USE_DEFAULT_PARAMS);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (useDefaultParams || p == null) {
                slideDelay = (int)params.getLongParam(SlideHelper.PlaySlidesParams.ParamType.SLIDE_DELAY_MILLIS);
            } else {
                slideDelay = (int) p.getParams().getLongParam(ItemParamsDTO.ParamType.SLIDE_DELAY_MILLIS);
            }
        }
        return slideDelay;
    }

    /**
     * An explicit effect code maps directly to its transformer. A null or RANDOM effect picks one
     * from pageTransformers. Unlike the delay helpers, this method has no check for the page
     * count.
     */
    private ViewPager.PageTransformer getPageTransformer(SlideHelper.PlaySlidesParams params, int currentPagePosition){
        Product p =null;
        boolean useDefaultParams=true;
        ViewPager.PageTransformer pageTransformer;
        try {
            p = (Product) ((EntityLookup)views.pager.getAdapter()).getEntity(currentPagePosition);
            useDefaultParams = p.getParams().getBooleanParam(ItemParamsDTO.ParamType.USE_DEFAULT_PARAMS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        int transitionCodeValue;
        if(useDefaultParams || p == null){
            transitionCodeValue = (int)params.getLongParam(SlideHelper.PlaySlidesParams.ParamType.TRANSITION_EFFECT_CODE_VALUE);
        }else {
            transitionCodeValue = (int)p.getParams().getLongParam(ItemParamsDTO.ParamType.TRANSITION_EFFECT_CODE_VALUE);
        }
        SlideHelper.TransitionEffect transitionEffect = SlideHelper.TransitionEffect.fromCodeValue(transitionCodeValue);
        if(transitionEffect == null || transitionEffect == SlideHelper.TransitionEffect.RANDOM){
            // The random order is always used
            Integer effectMode = SlideHelper.ViewConstants.THREE;
            int adapterCount = views.pager.getAdapter().getCount();
            int transforms = pageTransformers.size();
            int transform;
            if(effectMode == SlideHelper.ViewConstants.ONE){
                transform = currentPagePosition % transforms;
            }else if(effectMode == SlideHelper.ViewConstants.TWO){
                // Splits the pages into equal bands, one per transformer: with 10 pages and 4
                // transformers, position 5 gives 5/2.5 = 2; the next line clamps any overshoot to
                // the last index.
                transform = (int)((float)currentPagePosition/((float)adapterCount/transforms));
                transform = transform > transforms - 1 ? transforms - 1 : transform;
            }else if(effectMode == SlideHelper.ViewConstants.THREE){
                if(this.randomIndexer == null){
                    // ValueList stores the highest index, so the pool built below covers 0 through
                    // size-1.
                    this.randomIndexer = new ValueList(this.pageTransformers.size()-1);
                }
                ValueList indexer = this.randomIndexer;
                // When every index has been drawn, the pool is refilled: with 4 transformers it
                // becomes 0,1,2,3 again, so each is used once per cycle of 4 advances.
                if(indexer.items.size() == 0){
                    indexer.items = new ArrayList<Integer>();
                    for(int ind2=0; ind2 <= indexer.value; ++ind2){
                        indexer.items.add(ind2);
                    }
                }
                // Math.random is below 1, so the computed index always falls inside the pool;
                // removing the drawn entry prevents it from repeating within the cycle.
                int candidateIndex = (int)(indexer.items.size() * Math.random());
                transform = indexer.items.get(candidateIndex);
                indexer.items.remove(candidateIndex);
            }else{
                transform = 0;
            }
            pageTransformer = pageTransformers.get(transform);
        }else{
            pageTransformer = transitionEffect.getPageTransformer();
        }
        return pageTransformer;
    }

    /**
     * Runs onEnd after the animation ends; onEnd may be null, and any exception it throws is
     * printed rather than propagated.
     */
    private void fadeIn(View view, final Callable onEnd, long duration){
        Animation animation = AnimationUtils.loadAnimation(view.getContext(), android.R.anim.fade_in);
        animation.setDuration(duration);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public final void onAnimationStart(Animation animation) {}

            @Override
            public final void onAnimationRepeat(Animation animation) {}

            @Override
            public final void onAnimationEnd(Animation animation) {
                if(onEnd != null){
                    try{
                        onEnd.call();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        });
        view.startAnimation(animation);
    }

    /**
     * Mirrors fadeIn with the system fade-out animation; onEnd is expected to hide the view, since
     * the alpha is not kept after the animation ends.
     */
    private void fadeOut(View view, final Callable onEnd, long duration){
        Animation animation = AnimationUtils.loadAnimation(view.getContext(), android.R.anim.fade_out);
        animation.setDuration(duration);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public final void onAnimationStart(Animation animation) {}

            @Override
            public final void onAnimationRepeat(Animation animation) {}

            @Override
            public final void onAnimationEnd(Animation animation) {
                if(onEnd != null){
                    try{
                        onEnd.call();
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
            }
        });
        view.startAnimation(animation);
    }

    @Override
    public void onResume(){
        super.onResume();

        IntentFilter syncIntentFilter = new IntentFilter();
        syncIntentFilter.addAction(SyncManager.SYNC_KEY);
        // Registered here and removed in onPause, so sync results are handled only while the
        // fragment is resumed.
        LocalBroadcastHelper.getInstance(getActivity()).registerReceiver(syncReceiver, syncIntentFilter);

        // Scrolls back to the product that was visible before, so a rebuilt pager resumes on the
        // same slide.
        int currentProductPosition = ((EntityLookup)pagerAdapter).getPosition(currentProduct);
        this.views.pager.setCurrentItem(currentProductPosition);

        // Refreshed right away instead of waiting for the next sync broadcast.
        updateLicenseIndicator();
    }

    @Override
    public void onPause(){
        super.onPause();
        try{
            // Any failure to unregister is logged instead of being thrown out of the lifecycle
            // callback.
            LocalBroadcastHelper.getInstance(getActivity()).unregisterReceiver(syncReceiver);
        }catch (Exception e){
            Logger.logError(TAG, e);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves playParams together with any flags written at runtime, which onCreateView prefers
        // over the arguments on recreation.
        outState.putString(SlideHelper.PLAY_SLIDES_PARAMS_KEY_NAME, new Gson().toJson(this.playParams));
        if(this.showLicenseIndicator != null){
            outState.putBoolean("SHOW_LICENSE_INDICATOR_KEY", this.showLicenseIndicator);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        // Removes pending callbacks so the runnable does not run against views of a destroyed
        // fragment.
        releaseSlideshow();
        super.onDestroy();
    }

    /**
     * Shared by onDestroy and by the loop restart in advanceSlide. Detaching the adapter and
     * indicator lets startSlideshow attach new ones, and removeCallbacksAndMessages(null) drops
     * every pending advance or restart.
     */
    private void releaseSlideshow() {
        ViewFadeManager.getInstance().stopFading(this.views.exitTipText);

        try{ this.views.pager.setAdapter(null); } catch (Exception e){ e.printStackTrace(); }
        try{ this.views.indicator.setViewPager(null); } catch (Exception e){ e.printStackTrace(); }

        if(this.slideHandler != null){
            slideHandler.removeCallbacksAndMessages(null);
        }

        if(this.timer != null){
            timer.cancel();
            timer = null;
        }

        DialogHelper.showContent(getView());
    }

    static final class ViewHolder{
        ViewPager pager;
        PageIndicator indicator;
        TextView licenseText;
        TextView exitTipText;
    }

    static final class SlideScroller extends Scroller {
        /**
         * Used only when setScrollDuration fails to overwrite it with the transition delay.
         */
        int duration = 5000;

        public SlideScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        @Override
        public final void startScroll(int startX, int startY, int dx, int dy, int duration) {
            // Ignore received duration, use fixed one instead
            super.startScroll(startX, startY, dx, dy, this.duration);
        }

        @Override
        public final void startScroll(int startX, int startY, int dx, int dy) {
            // Ignore received duration, use fixed one instead
            super.startScroll(startX, startY, dx, dy, this.duration);
        }
    }
}
