/*
 * Displays one product with its name, price, optional discounted old price, description and image,
 * using display flags from the product or from slide-wide parameters. onCreateView restores the
 * product and slide parameters, preferring saved state over arguments, and binds the views into a
 * ViewHolder; onStart then calls reloadContent, which hides the views, computes the shown flags
 * and posts updateImage. updateImage binds a cached bitmap or starts an ImageManager request whose
 * callbacks show the image or a placeholder. playEntranceAnimations reveals views by those flags,
 * and releaseResources, run at the start of each reload and in onDestroyView, stops fades and
 * detaches the image listener.
 */
package unnamed;

import com.google.gson.Gson;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixlara.ecat.commonui.helpers.SlideHelper;
import com.ixlara.ecat.core.data.domainentities.BaseEntity;
import com.ixlara.ecat.core.data.domainentities.EntityImage;
import com.ixlara.ecat.core.data.domainentities.Price;
import com.ixlara.ecat.core.data.domainentities.Product;
import com.ixlara.ecat.core.data.domainentities.dtos.BusinessParamsDTO;
import com.ixlara.ecat.core.data.domainentities.dtos.ItemParamsDTO;
import com.ixlara.ecat.core.image.ResourceFromEntityImage;

public class ProductFragment extends Fragment implements ImageLoadCallback, ImageRequest.RequestListener {

    private static final String TAG = ProductFragment.class.getSimpleName();

    private ContextThemeWrapper themeContext;
    private int theme;
    private LayoutInflater inflater;
    private Product product;
    ViewHolder views;
    /**
     * These flags are computed by reloadContent and read by playEntranceAnimations to decide which
     * views to reveal, so they only hold meaningful values after a reload.
     */
    private boolean nameShown;
    private boolean priceShown;
    private boolean descriptionShown;
    private boolean priceDiscounted;
    private boolean bottomVisible;
    private boolean nameEnabled;
    /**
     * Set in onDestroyView and cleared in onCreateView; the delayed name shake checks it so the
     * shake does not start once the view is destroyed.
     */
    boolean destroyed;

    /**
     * Slide-level display settings, consulted for each SHOW_ flag when the product defers to them,
     * and in every reload for the website line.
     */
    private SlideHelper.PlaySlidesParams slideParams;

    /**
     * The product travels as a parcelable keyed by its class name and the slide params as Gson
     * JSON, the same keys onCreateView and onSaveInstanceState use.
     */
    public static Bundle createArguments(int theme, Product item, SlideHelper.PlaySlidesParams playSlidesParams) {
        Bundle args = new Bundle();
        args.putInt("THEME", theme);
        args.putParcelable(Product.class.getName(), item);
        args.putString(SlideHelper.PLAY_SLIDES_PARAMS_KEY_NAME, new Gson().toJson(playSlidesParams));
        return args;
    }

    public static ProductFragment newInstance(Bundle args) {
        ProductFragment fragment = new ProductFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Context context = getActivity();
        theme = getArguments().getInt("THEME");
        themeContext = new ContextThemeWrapper(context, theme);
        // The inflater is cloned into the themed context so the inflated layout picks up the theme
        // from the arguments.
        this.inflater = ((LayoutInflater) themeContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).cloneInContext(themeContext);
        View view = this.inflater.inflate(R.layout.item_view_v3, container, false);

        // Try to get existing object
        product = savedInstanceState == null
                ? null
                : (Product) savedInstanceState.getParcelable(Product.class.getName());

        // Or get object from args
        if (product == null) {
            product = (Product) getArguments().getParcelable(Product.class.getName());
        }

        // Whichever product was found, from saved state first or else from the arguments, is
        // passed through EntityRepository.refreshEntity and replaced by its result.
        if (product != null) {

            // Restore references from local storage
            product = EntityRepository.refreshEntity(product);
        }

        // Slide params follow the same order: saved JSON first, then the argument JSON, then
        // parsed with Gson.
        String playSlidesParams = savedInstanceState != null
                ? savedInstanceState.getString(SlideHelper.PLAY_SLIDES_PARAMS_KEY_NAME)
                : null;
        if (playSlidesParams == null) {
            playSlidesParams = getArguments().getString(SlideHelper.PLAY_SLIDES_PARAMS_KEY_NAME);
        }
        slideParams = new Gson().fromJson(playSlidesParams, SlideHelper.PlaySlidesParams.class);

        // Every view used by reloadContent, playEntranceAnimations and releaseResources is bound
        // here. Those methods assume onCreateView has already run.
        views = new ViewHolder();
        views.topPanel = view.findViewById(R.id.lyt_top_panel);
        views.nameView = (TextView) view.findViewById(R.id.txt_name);

        views.imageHolder.imageView = (ImageView) view.findViewById(R.id.img_item_full_screen);
        views.imageHolder.emptyImageView = (ImageView) view.findViewById(R.id.img_empty_full_screen);
        views.imageHolder.progressBar = (ProgressBar) view.findViewById(R.id.prb_full_screen);

        views.bottomPanel = view.findViewById(R.id.lyt_bottom_panel);
        views.descriptionView = (TextView) view.findViewById(R.id.txt_short_description);
        views.oldPriceView = (TextView) view.findViewById(R.id.txt_price_without_discount);
        views.priceView = (TextView) view.findViewById(R.id.txt_price);
        views.websiteView = (TextView) view.findViewById(R.id.txt_author_company_website);
        // A recreated view resets the flag so the delayed name shake can run again.
        destroyed = false;

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Content is rebuilt on every start, not only the first one.
        reloadContent();
    }

    @Override
    public final void reloadContent() {
        // Clears fades, the image listener and drawables left by a previous reload before the
        // views are reused.
        releaseResources();

        // Hide all
        views.topPanel.setVisibility(View.INVISIBLE);
        views.nameView.setVisibility(View.INVISIBLE);
        views.bottomPanel.setVisibility(View.INVISIBLE);
        views.descriptionView.setVisibility(View.INVISIBLE);
        views.oldPriceView.setVisibility(View.INVISIBLE);
        views.priceView.setVisibility(View.INVISIBLE);

        // With no product every view stays hidden and no image load is posted.
        if (product == null) {
            return;
        }
        // Default empty image holder
        Drawable valueCorner = DrawableHelper.getDrawable(getActivity(), ItemTypes.ItemType.UNDEFINED.getIcon(true), true);
        // The placeholder image is the icon of the undefined item type.
        views.imageHolder.emptyImageView.setImageDrawable(valueCorner);

        // Product name (item params win unless they defer to the slide params)
        if ((product.getParams().getBooleanParam(ItemParamsDTO.ParamType.USE_DEFAULT_PARAMS)
                ? slideParams.getBooleanParam(SlideHelper.PlaySlidesParams.ParamType.SHOW_NAME)
                : product.getParams().getBooleanParam(ItemParamsDTO.ParamType.SHOW_NAME))
                && !TextUtils.isEmpty(product.name)) {
            // Reached when the chosen flag is true and the name is non-empty. Example:
            // USE_DEFAULT_PARAMS false with the item's SHOW_NAME true shows the name whatever the
            // slide params say, while USE_DEFAULT_PARAMS true hands the choice to the slide's
            // SHOW_NAME.
            views.nameView.setText(product.name);
            nameShown = true;
            nameEnabled = true;
        } else {
            nameShown = false;
            nameEnabled = false;
        }

        // Price
        if ((product.getParams().getBooleanParam(ItemParamsDTO.ParamType.USE_DEFAULT_PARAMS)
                ? slideParams.getBooleanParam(SlideHelper.PlaySlidesParams.ParamType.SHOW_PRICE)
                : product.getParams().getBooleanParam(ItemParamsDTO.ParamType.SHOW_PRICE))
                && UrlHelper.shouldShowPrices() && PriceUtils.getPricesForProduct(product).size() > 0) {
            // Prices additionally need UrlHelper.shouldShowPrices and at least one price for the
            // product; only the first one is displayed.
            Price price = (Price) PriceUtils.getPricesForProduct(product).get(0);
            boolean applyTax = BusinessManager.getCurrentBusinessParams().getBooleanParam(BusinessParamsDTO.ParamType.APPLY_TAX);
            boolean showTax = BusinessManager.getCurrentBusinessParams().getBooleanParam(BusinessParamsDTO.ParamType.SHOW_TAX);
            // A tax value is passed only when the business both applies and shows tax; otherwise
            // null goes to computeAmount.
            Float filterTax = applyTax && showTax ? BusinessManager.getDefaultTax().value : null;
            priceShown = true;
            // The displayed price is computeAmount with 1f and that tax value, formatted as
            // currency.
            String s = ValueFormatter.formatCurrency(PriceUtils.computeAmount(price, 1f, filterTax));
            views.priceView.setText(s);
            float oldPrice = PriceUtils.computeDiscountRate(price, 1f);
            // A nonzero discount rate marks the price as discounted; the struck-through old price
            // then uses computeAmount with null in place of 1f.
            priceDiscounted = oldPrice != 0f;
            if (priceDiscounted) {
                float priceWithoutTax = PriceUtils.computeAmount(price, null, filterTax);
                views.oldPriceView.setText(ValueFormatter.formatCurrency(priceWithoutTax));
                DialogHelper.strikeThrough(views.oldPriceView);
            }
        } else {
            // Both flags are cleared so values from an earlier reload cannot reveal the price
            // views.
            priceShown = false;
            priceDiscounted = false;
        }

        // Description
        if ((product.getParams().getBooleanParam(ItemParamsDTO.ParamType.USE_DEFAULT_PARAMS)
                ? slideParams.getBooleanParam(SlideHelper.PlaySlidesParams.ParamType.SHOW_DESCRIPTION)
                : product.getParams().getBooleanParam(ItemParamsDTO.ParamType.SHOW_DESCRIPTION))
                && !TextUtils.isEmpty(product.description)) {
            descriptionShown = true;
            views.descriptionView.setText(product.description);
        } else {
            descriptionShown = false;
        }
        // The bottom panel is revealed when either the description or the price is shown.
        bottomVisible = descriptionShown || priceShown;

        // Author/Company/Website
        views.websiteView.setVisibility(slideParams.getBooleanParam(SlideHelper.PlaySlidesParams.ParamType.SHOW_AUTHOR_COMPANY_WEBSITE)
                ? View.VISIBLE : View.GONE);

        // Reset image for reusability
        ImageHolder imageHolder = views.imageHolder;
        // The image views are reset before the posted load so the previous product's bitmap does
        // not stay on screen.
        imageHolder.progressBar.setVisibility(View.GONE);
        imageHolder.emptyImageView.setVisibility(View.GONE);
        imageHolder.imageView.setImageBitmap(null);

        // Post the image load to the message queue
        new Handler().post(new Runnable() {
            @Override
            public final void run() {
                // Posted to a Handler on the calling thread's looper, so the image lookup runs
                // after reloadContent returns instead of inside onStart.
                updateImage(ProductFragment.this, views.imageHolder);
            }
        });
    }

    /**
     * Reveals only the views flagged by the last reloadContent. Each view is made visible in its
     * animation's onStart, so it stays invisible until its animation begins.
     */
    public final void playEntranceAnimations() {

        // Product name
        if (nameEnabled) {
            // The top panel fades in over 1000 ms only when the name is enabled, so without a name
            // it stays invisible.
            AnimationHelper.AnimationBuilder animationBuilder;

            animationBuilder = AnimationHelper.with(AnimationType.FadeIn);
            animationBuilder.duration = 1000L;
            animationBuilder
                    .onStart(new AnimationHelper.AnimationListener() {
                        @Override
                        public final void onAnimationEvent() {
                            views.topPanel.setVisibility(View.VISIBLE);
                        }
                    })
                    .playOn(views.topPanel);

            // The name bounces in over 2000 ms; 5000 ms after that ends, a shake fade starts on it
            // unless the view was destroyed meanwhile.
            if (nameShown) {
                animationBuilder = AnimationHelper.with(AnimationType.BounceInRightCustom);
                animationBuilder.duration = 2000L;
                animationBuilder
                        .onStart(new AnimationHelper.AnimationListener() {
                            @Override
                            public final void onAnimationEvent() {
                                views.nameView.setVisibility(View.VISIBLE);
                            }
                        })
                        .onEnd(new AnimationHelper.AnimationListener() {
                            @Override
                            public final void onAnimationEvent() {
                                views.nameView.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!destroyed)
                                            ViewFadeManager.getInstance().startFading(AnimationType.Shake, 700, -1, views.nameView);
                                    }
                                }, 5000);
                            }
                        })
                        .playOn(views.nameView);
            }
        }

        // Extended info for product
        if (bottomVisible) {
            // The bottom panel fades in over 1000 ms, then its shown children follow with their
            // own animations.
            AnimationHelper.AnimationBuilder animationBuilder;

            animationBuilder = AnimationHelper.with(AnimationType.FadeIn);
            animationBuilder.duration = 1000L;
            animationBuilder
                    .onStart(new AnimationHelper.AnimationListener() {
                        @Override
                        public final void onAnimationEvent() {
                            views.bottomPanel.setVisibility(View.VISIBLE);
                        }
                    })
                    .playOn(views.bottomPanel);

            if (descriptionShown) {
                animationBuilder = AnimationHelper.with(AnimationType.FadeIn);
                animationBuilder.duration = 500L;
                animationBuilder
                        .onStart(new AnimationHelper.AnimationListener() {
                            @Override
                            public final void onAnimationEvent() {
                                views.descriptionView.setVisibility(View.VISIBLE);
                            }
                        })
                        .playOn(views.descriptionView);
            }

            // The struck-through old price fades in over 500 ms only when reloadContent found a
            // discount.
            if (priceDiscounted) {
                animationBuilder = AnimationHelper.with(AnimationType.FadeIn);
                animationBuilder.duration = 500L;
                animationBuilder
                        .onStart(new AnimationHelper.AnimationListener() {
                            @Override
                            public final void onAnimationEvent() {
                                views.oldPriceView.setVisibility(View.VISIBLE);
                            }
                        })
                        .playOn(views.oldPriceView);
            }

            if (priceShown) {
                // The price is made visible at once rather than in an animation start callback,
                // then given a pulse fade through ViewFadeManager, which releaseResources stops.
                views.priceView.setVisibility(View.VISIBLE);
                ViewFadeManager.getInstance().startFading(AnimationType.PulseCustomBigBottomRight, 1000, -1, views.priceView);
            }
        }
    }

    /**
     * Fetches the bitmap from ImageManager for the product image, sized to the image view,
     * LARGE_SQUARE and centre-cropped, rather than using a bitmap handed in; it dereferences
     * product, so a product is required.
     */
    private void bindImage(ImageHolder imageHolder) {
        imageHolder.progressBar.setVisibility(View.GONE);
        imageHolder.emptyImageView.setVisibility(View.GONE);

        Bitmap bitmap = ImageManager.getBitmap(new ResourceFromEntityImage(product.getImage(),
                        EntityImage.ServerImageType.SOURCE),
                new ImageManager.ImageParams(new ImageManager.ImageSize(imageHolder.imageView),
                        EntityImage.ClientImageType.LARGE_SQUARE,
                        ImageView.ScaleType.CENTER_CROP));
        imageHolder.imageView.setImageBitmap(bitmap);
    }

    /**
     * Placeholder state: spinner hidden, empty icon shown, image view cleared.
     */
    private static void showPlaceholder(ImageHolder imageHolder) {
        imageHolder.progressBar.setVisibility(View.GONE);
        imageHolder.emptyImageView.setVisibility(View.VISIBLE);
        imageHolder.imageView.setImageBitmap(null);
    }

    @Override
    public void onSaveInstanceState(Bundle data) {
        // The product is saved only when present, while the slide params are always saved as JSON,
        // so onCreateView can restore both before falling back to arguments.
        if (product != null) {
            data.putParcelable(Product.class.getName(), product);
        }
        data.putString(SlideHelper.PLAY_SLIDES_PARAMS_KEY_NAME, new Gson().toJson(slideParams));
        super.onSaveInstanceState(data);
    }

    @Override
    public void onDestroyView() {
        // Runs before destroyed is set and before super, since releaseResources still reads the
        // bound views and getView().
        releaseResources();
        destroyed = true;
        super.onDestroyView();
    }

    @Override
    public final void releaseResources() {
        // Stops the shake and pulse fades started by playEntranceAnimations.
        ViewFadeManager.getInstance().stopFading(views.nameView);
        ViewFadeManager.getInstance().stopFading(views.priceView);

        if (product != null && product.getImage() != null) {
            ResourceFromEntityImage resourceFromEntityImage = new ResourceFromEntityImage(product.getImage(),
                    EntityImage.ServerImageType.SOURCE);
            // Only when the product has an image, looks up the request for that image with this
            // fragment and detaches this fragment as its listener.
            ImageManager.getInstance().request(resourceFromEntityImage, this).removeListener(this);
        }
        // Releases the drawables held by the product image view.
        BackgroundImageHelper.releaseViewDrawables(views.imageHolder.imageView);
        DialogHelper.showContent(getView());
    }

    @Override
    public final void onError() {
        showPlaceholder(views.imageHolder);
    }

    @Override
    public final void onSuccess(Bitmap bitmap) {
        // A null bitmap on success drops the cached source entry for the image guid, and the
        // placeholder is shown instead of binding.
        if (bitmap == null) {
            // Remove this bitmap from cache, it should never be null
            ImageManager.removeCachedBitmap(product.getImage().guid, EntityImage.ServerImageType.SOURCE);
        }
        if (bitmap != null) {
            bindImage(views.imageHolder);
        } else {
            showPlaceholder(views.imageHolder);
        }
    }

    @Override
    public final void onCancel() {
        showPlaceholder(views.imageHolder);
    }

    /**
     * Static and given the fragment explicitly because it runs from the posted Runnable. Three
     * outcomes: a cached bitmap is bound at once; with none cached, the spinner is shown and an
     * async request is started whose callbacks land in onSuccess, onError or onCancel; with no
     * product or no server image, the placeholder is shown. Any exception is logged and also falls
     * back to the placeholder.
     */
    private static void updateImage(ProductFragment fragment, ImageHolder imageHolder) {
        try {
            // Use the cached image if there is one, else start loading it
            if (fragment.product != null
                    && BackgroundImageHelper.hasServerImage(fragment.product.getImage(),
                    EntityImage.ServerImageType.SOURCE)) {
                final ResourceFromEntityImage resourceFromEntityImage
                        = new ResourceFromEntityImage(fragment.product.getImage(),
                        EntityImage.ServerImageType.SOURCE);

                if (ImageManager.getCachedBitmap(resourceFromEntityImage, EntityImage.ServerImageType.SOURCE) != null) {
                    fragment.bindImage(imageHolder);
                } else {
                    imageHolder.progressBar.setVisibility(View.VISIBLE);
                    imageHolder.emptyImageView.setVisibility(View.GONE);
                    imageHolder.imageView.setImageBitmap(null);
                    ImageManager.getInstance().request(resourceFromEntityImage, fragment)
                            .start(fragment.getActivity());
                }
            } else {
                // No image
                showPlaceholder(imageHolder);
            }
        } catch (Exception e) {
            Logger.logError(TAG, e);
            showPlaceholder(imageHolder);
        }
    }

    /**
     * View references bound once in onCreateView; imageHolder is created eagerly so its fields can
     * be assigned straight away.
     */
    static final class ViewHolder {
        public View topPanel;
        public TextView nameView;
        public ImageHolder imageHolder = new ImageHolder();
        public View bottomPanel;
        public TextView descriptionView;
        public TextView oldPriceView;
        public TextView priceView;
        public TextView websiteView;
    }

    /**
     * The three image views whose visibilities the image methods switch between: progress bar
     * while loading, empty icon for the placeholder, image view for the bitmap.
     */
    static final class ImageHolder {
        public ImageView imageView;
        public ImageView emptyImageView;
        public ProgressBar progressBar;
    }
}
