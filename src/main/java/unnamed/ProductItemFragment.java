/*
 * Shows one product's detail page: name, status, hero image, an optional YouTube video, the
 * description, and one row per price with add and remove controls bound to the shared cart.
 * onCreateView builds a themed inflater, restores the product, collects the views into a
 * ViewHolder and prepares a receiver for order broadcasts. onStart calls reloadContent, which
 * binds text and sizes synchronously and posts the image decision to run afterwards. onResume
 * registers the receiver and rebuilds the price rows, and onPause unregisters it. The fragment is
 * itself the image request listener, so onSuccess, onError and onCancel finish a load until
 * releaseResources detaches it.
 */
package unnamed;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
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
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlara.ecat.commonui.activity.ItemViewV4SliderFragmentActivity;
import com.ixlara.ecat.core.data.domainentities.BaseEntity;
import com.ixlara.ecat.core.data.domainentities.EntityImage;
import com.ixlara.ecat.core.data.domainentities.ItemModifier;
import com.ixlara.ecat.core.data.domainentities.Order;
import com.ixlara.ecat.core.data.domainentities.Price;
import com.ixlara.ecat.core.data.domainentities.Product;
import com.ixlara.ecat.core.data.domainentities.dtos.BusinessParamsDTO;
import com.ixlara.ecat.core.data.domainentities.interfaces.ICatalogItem;
import com.ixlara.ecat.core.image.ResourceFromEntityImage;
import com.ixlara.md.core.data.domainentities.BaseLicense;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements the details of a product
 */
public class ProductItemFragment extends Fragment implements
        YouTubePlayer.OnInitializedListener,
        ImageLoadCallback, ImageRequest.RequestListener
{
    private static final String logTag = ProductItemFragment.class.getSimpleName();

    private int theme;
    private ContextThemeWrapper themeWrapper;
    /**
     * Themed inflater created in onCreateView. refreshOrderItems reuses it for every price row, so
     * rows resolve attributes against the argument theme rather than the activity's theme.
     */
    private LayoutInflater inflater;

    // the data context
    Product product;

    // the view context
    private ViewHolder holder;
    /**
     * Created in onCreateView, registered in onResume and unregistered in onPause, so rows are
     * only rebuilt from broadcasts while the fragment is resumed.
     */
    private BroadcastReceiver orderReceiver;

    /**
     * Recomputed on every reloadContent. It decides whether the video player is created, whether
     * an uncached image is fetched, the image alpha, and the limited-license labels.
     */
    private boolean imageShowLicensed;

    /**
     * Assigned by the inline player listener, and only on a fresh initialization that was not
     * restored.
     */
    private YouTubePlayer youTubePlayer;

    /**
     * The two keys written here are the ones onCreateView reads back. The product key is also the
     * one onSaveInstanceState writes, so saved state and arguments share a single lookup key.
     */
    public static Bundle newArguments(int theme, Product product)
    {
        Bundle args = new Bundle();
        args.putInt("THEME", theme);
        args.putParcelable(Product.class.getName(), product);
        return args;
    }

    /**
     * Arguments must be attached before the view is created, because onCreateView calls
     * getArguments() and reads from it without a null check.
     */
    public static ProductItemFragment newInstance(Bundle args)
    {
        ProductItemFragment instance = new ProductItemFragment();
        instance.setArguments(args);
        return instance;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        theme = getArguments().getInt("THEME");
        themeWrapper = new ContextThemeWrapper(getActivity(), theme);
        // Cloning the system inflater into the wrapper makes every layout it inflates use the
        // theme taken from the arguments.
        this.inflater = ((LayoutInflater)themeWrapper.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).cloneInContext(themeWrapper);

        View root = this.inflater.inflate(R.layout.item_view_v2, container, false);

        // Saved state wins over the arguments, so a product stored by onSaveInstanceState survives
        // recreation. The arguments are only the fallback when nothing was saved.
        product = savedInstanceState == null ? null : (Product)savedInstanceState.getParcelable(Product.class.getName());
        if (product== null)
        {
            product = getArguments().getParcelable(Product.class.getName());
        }
        // Only a non-null product is refreshed. A null product leaves reloadContent with nothing to
        // bind.
        if (product != null)
        {
            product = EntityRepository.refreshEntity(product);
        }

        // The holder is filled once per view creation. Every later binding goes through these
        // references instead of calling findViewById again.
        holder = new ViewHolder();
        holder.nameLayout = root.findViewById(R.id.lyt_name);
        holder.txtName = (TextView)root.findViewById(R.id.txt_name);
        holder.txtStatus = (TextView)root.findViewById(R.id.txt_status);
        holder.imageHolder.imgItem = (ImageView)root.findViewById(R.id.img_item_normal);
        holder.imageHolder.btnZoom = root.findViewById(R.id.btn_zoom);
        holder.imageHolder.imgEmpty = (ImageView)root.findViewById(R.id.img_empty_normal);
        holder.imageHolder.progressBar = (ProgressBar)root.findViewById(R.id.prb_normal);
        holder.imageHolder.lblLimitedLicense = (TextView)root.findViewById(R.id.lbl_limited_license);

        holder.videoLayout = root.findViewById(R.id.lyt_video);
        holder.txtVideoTitle = (TextView)root.findViewById(R.id.txt_video_title);
        holder.videoContainer = (FrameLayout)root.findViewById(R.id.lyt_video_container);
        holder.lblLimitedLicenseForVideo = (TextView)root.findViewById(R.id.lbl_limited_license_for_video);

        holder.descriptionLayout = root.findViewById(R.id.lyt_description);
        holder.txtDescription = (TextView)root.findViewById(R.id.txt_description);

        holder.addItemsLayout = root.findViewById(R.id.lyt_add_items);
        holder.addItemRows = (LinearLayout)root.findViewById(R.id.lyt_add_item_rows);

        // Only the six order events listed below rebuild the price rows. A broadcast without the
        // event extra, or carrying any other event, is ignored.
        orderReceiver = new BroadcastReceiver()
        {
            @Override
            public final void onReceive(Context context, Intent intent)
            {
                OrderManager.OrderEvent orderEvent = (OrderManager.OrderEvent)intent.getSerializableExtra(OrderManager.OrderEvent.class.getName());
                if (orderEvent == null)
                {
                    return;
                }

                switch (orderEvent)
                {
                    case ORDER_DETAILS_HAVE_CHANGED:
                    case ORDER_HAS_BEEN_CREATED:
                    case ORDER_HAS_BEEN_CLOSED:
                    case ORDER_ITEM_HAS_CHANGED:
                    case ORDER_HAS_BEEN_SYNCHRONIZED:
                    case ORDER_HAS_BEEN_DISCARDED:
                    {
                        refreshOrderItems();
                        break;
                    }
                    default:
                    {
                        break;
                    }
                }
            }
        };

        return root;
    }

    /**
     * Reloading on every start rebinds all content whenever the fragment becomes visible again,
     * not only the first time.
     */
    @Override
    public void onStart()
    {
        super.onStart();
        reloadContent();
    }

    /**
     * Rows are refreshed right after registering, because order changes made while paused arrived
     * when no receiver was listening.
     */
    @Override
    public void onResume()
    {
        super.onResume();

        IntentFilter orderIntentFilter = new IntentFilter();
        orderIntentFilter.addAction(OrderManager.ORDER_UPDATE_ACTION);
        LocalBroadcastHelper.getInstance(getActivity()).registerReceiver(orderReceiver, orderIntentFilter);
        refreshOrderItems();
    }

    @Override
    public void onPause()
    {
        // Pairs with the registration in onResume.
        super.onPause();

        // a failure to unregister the receiver is only logged
        try
        {
            LocalBroadcastHelper.getInstance(getActivity()).unregisterReceiver(orderReceiver);
        }
        catch (Exception ex)
        {
            Logger.logException(logTag, ex);
        }
    }

    /**
     * Starts by releasing, which detaches this fragment from any earlier image request and frees
     * the current drawable. Repeated reloads therefore do not stack listeners.
     */
    @Override
    public final void reloadContent()
    {
        releaseResources();

        if (product == null)
        {
            return;
        }

        // The license is read once here, and every later image and video decision in this pass
        // uses this value.
        imageShowLicensed = LicenseChecker.hasLicense(BaseLicense.LicenseTypeEnum.IMAGE_SHOW);

        holder.imageHolder.lblLimitedLicense.setVisibility(View.GONE);

        holder.txtName.setText(this.product.name);

        Drawable placeHolderImage = DrawableHelper.getDrawable(getActivity(), ItemTypes.ItemType.UNDEFINED.getIcon(true), true);
        holder.imageHolder.imgEmpty.setImageDrawable(placeHolderImage);

        // With a server source image, the height follows the source aspect ratio across the screen
        // width. For example, a 1600x900 source gives a ratio of about 1.778, and a 1080 px wide
        // screen with coefficient 1 gives 1080 / 1.778, about 607 px. The coefficient drops to
        // 0.75 when the width/height quotient exceeds 1.
        int imageHeight = 0;
        if (BackgroundImageHelper.hasServerImage(product.getImage(), EntityImage.ServerImageType.SOURCE))
        {
            ImageManager.ImageSize backgroundSize = ImageManager.getSourceSize();
            float imageRatio = (float)backgroundSize.width / (float)backgroundSize.height;

            float scaleCoefficient = DisplayUtils.getScreenWidthPx(getActivity()) / DisplayUtils.getScreenHeightPx(getActivity()) > 1 ? 0.75f : 1;
            imageHeight = (int)(scaleCoefficient * (DisplayUtils.getScreenWidthPx(getActivity()) / imageRatio));
        }
        else
        {
            // Without a source image, the view takes 30% of the screen height, so a 1600 px tall
            // screen gives 480 px.
            imageHeight = (int)(DisplayUtils.getScreenHeightPx(getActivity()) * 0.3f);
        }
        RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.MATCH_PARENT,
                imageHeight);
        holder.imageHolder.imgItem.setLayoutParams(rllp);

        LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Ten percent of the screen width goes on each side, so a 1080 px wide screen gives
        // margins of 108 px.
        llp.leftMargin = llp.rightMargin = (int)(DisplayUtils.getScreenWidthPx(getActivity()) * 0.1f);
        holder.videoContainer.setLayoutParams(llp);

        // Opens the image slider for this product without keeping it in history, then dismisses
        // the product dialog hosting this page.
        holder.imageHolder.btnZoom.setOnClickListener(new View.OnClickListener(){
            @Override
            public final void onClick(View v)
            {
                Intent intentImgViewer = ItemViewV4SliderFragmentActivity.newIntent(getActivity(), product);
                intentImgViewer.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                startActivity(intentImgViewer);
                ProductDialogFragment.dismissDialog(getActivity());
            }
        });

        // The video id is capture group 1 of the validator pattern. matches() requires the whole
        // URL to fit, so an empty or non-matching URL leaves videoId null and hides the video
        // section.
        String videoId = null;
        if (!TextUtils.isEmpty(product.videoUrl))
        {
            Pattern pattern = Pattern.compile(Product.Validators.youTubeUrlValidator, Pattern.CASE_INSENSITIVE);
            Matcher matcher = pattern.matcher(product.videoUrl);
            if (matcher.matches())
            {
                videoId = matcher.group(1);
            }
        }

        if (TextUtils.isEmpty(videoId))
        {
            holder.videoLayout.setVisibility(View.GONE);
        }
        else
        {
            holder.videoLayout.setVisibility(View.VISIBLE);

            if (TextUtils.isEmpty(product.videoTitle))
            {
                holder.txtVideoTitle.setVisibility(View.GONE);
            }
            else
            {
                holder.txtVideoTitle.setVisibility(View.VISIBLE);
                holder.txtVideoTitle.setText(product.videoTitle);
            }

            // Without the license, the player is never created and a limited-license label takes
            // the container's place.
            if (!imageShowLicensed)
            {
                holder.videoContainer.setVisibility(View.GONE);
                holder.lblLimitedLicenseForVideo.setVisibility(View.VISIBLE);
            }
            else
            {
                holder.videoContainer.setVisibility(View.VISIBLE);
                holder.lblLimitedLicenseForVideo.setVisibility(View.GONE);

                // Creates the video player fragment
                YouTubePlayerSupportFragment youtubeFragment = new YouTubePlayerSupportFragment();
                String youtubeApiKey = AppContext.getAppCore().getYouTubeDeveloperKey();

                // Copied into a final local so the anonymous listener can capture it.
                final String youtubeVideoId = videoId;

                YouTubePlayer.OnInitializedListener initializedListener = new YouTubePlayer.OnInitializedListener()
                {
                    // Called once the player has been initialized
                    @Override
                    public final void onInitializationSuccess(YouTubePlayer player, boolean wasRestored)
                    {
                        // A restored player keeps its own state, so the video is only loaded, and
                        // the player stored, on a fresh initialization.
                        if (!wasRestored)
                        {
                            // Loads the video with the current video id
                            player.loadVideo(youtubeVideoId);
                            youTubePlayer = player;
                        }
                    }

                    // Called when the player fails to initialize
                    @Override
                    public final void onInitializationFailure(YouTubeInitializationResult errorReason)
                    {
                        if (errorReason.isUserRecoverableError())
                        {
                            errorReason.getErrorDialog(getActivity()).show();
                        }
                        else
                        {
                            String errorMessage = String.format("There was an error initializing the YouTubePlayer (%1$s)", errorReason.toString());
                            Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
                        }
                    }
                };

                // Key and listener are assigned before initialize so the fragment has both when it
                // starts.
                youtubeFragment.developerKey = ArgumentChecks.checkNotEmpty(youtubeApiKey, "Developer key cannot be null or empty");
                youtubeFragment.onInitializedListener = initializedListener;
                youtubeFragment.initialize();

                // Replaces the container with the fragment
                getChildFragmentManager()
                        .beginTransaction()
                        .replace(holder.videoContainer.getId(), youtubeFragment, "VIDEO_FRAGMENT_TAG")
                        .commit();
            }
        }

        // An empty description hides the whole section rather than showing an empty text view.
        if (TextUtils.isEmpty(product.description))
        {
            holder.descriptionLayout.setVisibility(View.GONE);
        }
        else
        {
            holder.descriptionLayout.setVisibility(View.VISIBLE);
            holder.txtDescription.setText(product.description);
        }

        // Rows and status are bound synchronously. Only the image decision below is deferred.
        refreshOrderItems();
        DialogHelper.showUnavailableStatus(holder.txtStatus, this.product);

        // Clears the progress bar, the placeholder and the alpha so the posted task starts from a
        // neutral state.
        ImageHolder imageHolder = holder.imageHolder;
        imageHolder.progressBar.setVisibility(View.GONE);
        imageHolder.imgEmpty.setVisibility(View.GONE);

        BackgroundImageHelper.setImageAlpha(imageHolder.imgItem, null);
        // Posted to the current thread's looper, so the image decision runs after reloadContent
        // returns. Any exception there ends in the placeholder rather than propagating.
        new Handler().post(new Runnable()
        {
            @Override
            public final void run()
            {
                ImageHolder imageHolder = holder.imageHolder;
                try
                {
                    // Product and image are checked again because this runs later than the code
                    // that posted it. A cached bitmap is bound even without the license, and
                    // bindImage dims it. An uncached image is only fetched when licensed, and
                    // otherwise the placeholder shows.
                    if (product == null || !BackgroundImageHelper.hasServerImage(product.getImage(), EntityImage.ServerImageType.SOURCE))
                    {
                        showPlaceholder(imageHolder);
                    }
                    else
                    {
                        ResourceFromEntityImage image = new ResourceFromEntityImage(product.getImage(), EntityImage.ServerImageType.SOURCE);
                        Bitmap cachedBitmap = ImageManager.getCachedBitmap(image, EntityImage.ServerImageType.SOURCE);
                        if (cachedBitmap != null)
                        {
                            bindImage(imageHolder);
                        }
                        else
                        {
                            if (imageShowLicensed)
                            {
                                // load the image using the callback
                                imageHolder.progressBar.setVisibility(View.VISIBLE);
                                imageHolder.imgEmpty.setVisibility(View.GONE);
                                BackgroundImageHelper.setImageAlpha(imageHolder.imgItem, null);
                                // Inside this branch the license flag is true, so the label ends
                                // up hidden.
                                imageHolder.lblLimitedLicense.setVisibility(imageShowLicensed ? View.GONE : View.VISIBLE);

                                // This fragment is the listener, so onSuccess, onError or onCancel
                                // finish the load. releaseResources detaches it.
                                ImageManager.getInstance().request(image, ProductItemFragment.this).start(getActivity());
                            }
                            else
                            {
                                showPlaceholder(imageHolder);
                            }
                        }
                    }
                }
                catch (Exception ex)
                {
                    Logger.logException(logTag, ex);
                    showPlaceholder(imageHolder);
                }
            }
        });
    }

    /**
     * Rebuilds every price row from scratch on each call, so quantities and button states always
     * reflect the cart as it is now. A product with no prices hides the whole add-items section.
     */
    private void refreshOrderItems()
    {
        List<Price> pricesCollection = PriceUtils.getPricesForProduct(product);
        if (pricesCollection.size() > 0)
        {
            ContextThemeWrapper themeWrapper;
            holder.addItemsLayout.setVisibility(View.VISIBLE);

            LinearLayout lytRows = holder.addItemRows;
            Order currentOrder = Cart.getInstance().orderManager.order;
            Product prod = product;

            lytRows.removeAllViews();
            List<Price> prices = PriceUtils.getPricesForProduct(prod);

            //pass theme
            themeWrapper = new ContextThemeWrapper(getActivity(), BusinessHelper.getThemeResId());

            // Tax applies only when the current order names a tax and the business SHOW_TAX
            // parameter is on. In any other case a null tax value is passed to computeAmount.
            final boolean isTaxDefined = !TextUtils.isEmpty(currentOrder.taxName);
            boolean showTaxBusinessParams = BusinessManager.getCurrentBusinessParams().getBooleanParam(BusinessParamsDTO.ParamType.SHOW_TAX);

            Float taxValue = isTaxDefined && showTaxBusinessParams ? currentOrder.taxValue : null;

            for (Price price : prices)
            {
                View priceRow = inflater.inflate(R.layout.add_order_item_row, null);

                TextView lblName = (TextView)priceRow.findViewById(R.id.txt_price_name);
                TextView lblStringPrice = (TextView)priceRow.findViewById(R.id.txt_price_without_discount);
                TextView lblValue = (TextView)priceRow.findViewById(R.id.txt_price);
                View btnAdd = priceRow.findViewById(R.id.btn_add_order_item);
                ImageView btnRemove = (ImageView)priceRow.findViewById(R.id.btn_remove_order_item);
                TextView lblQuantity = (TextView)priceRow.findViewById(R.id.txt_quantity);

                lblName.setText(price.name);

                if (UrlHelper.shouldShowPrices())
                {
                    lblStringPrice.setVisibility(View.VISIBLE);
                    lblValue.setVisibility(View.VISIBLE);

                    // The displayed price is the amount for quantity 1. The struck-through amount,
                    // computed with a null quantity, is only shown when the discount rate for
                    // quantity 1 is non-zero.
                    lblValue.setText(ValueFormatter.formatCurrency(PriceUtils.computeAmount(price, 1f, taxValue)));
                    if (PriceUtils.computeDiscountRate(price, 1f) == 0)
                    {
                        lblStringPrice.setVisibility(View.GONE);
                    }
                    else
                    {
                        lblStringPrice.setVisibility(View.VISIBLE);
                        lblStringPrice.setText(ValueFormatter.formatCurrency(PriceUtils.computeAmount(price, null, taxValue)));
                        DialogHelper.strikeThrough(lblStringPrice);
                    }
                }
                else
                {
                    lblStringPrice.setVisibility(View.GONE);
                    lblValue.setVisibility(View.GONE);
                }

                // Add and remove controls exist only for products the cart can order. Otherwise
                // both are hidden, and the quantity label below still reflects the cart.
                if (Cart.getInstance().canOrder((ICatalogItem)prod))
                {
                    btnAdd.setVisibility(View.VISIBLE);
                    btnRemove.setVisibility(View.VISIBLE);

                    DrawableTints.setBackground(btnAdd , DrawableTints.createAccentBackground(themeWrapper));
                    if (btnAdd instanceof ImageView)
                    {
                        Drawable btnDrawable = DrawableHelper.getTintedDrawable(
                                themeWrapper,
                                R.drawable.ic_action_plus_black,
                                getResources().getColor(R.color.white_100),
                                255);

                        ((ImageView)btnAdd).setImageDrawable(btnDrawable);
                    }

                    DrawableTints.setBackground(btnRemove, DrawableTints.createColoredBackground(themeWrapper, android.R.color.transparent));
                    btnRemove.setImageDrawable(DrawableTints.getThemedDrawable(themeWrapper, R.drawable.ic_action_cancel_black));

                    // Each button carries the price name instead of the Price object. The click
                    // looks the price up again by name on the fragment's current product, so
                    // clicks after a reload use the refreshed data.
                    btnAdd.setTag(price.name);
                    btnAdd.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public final void onClick(View v)
                        {
                            String priceName = (String)v.getTag();
                            Price price = PriceUtils.findPriceByName(product, priceName);

                            // The add flow reports its chosen quantity, modifiers and message
                            // through the callback, which then adds the item to the cart. A
                            // failure there is shown to the user instead of being thrown.
                            OrderItems.addProductToOrder(getActivity(), Cart.getInstance().orderManager.order, product, price, new OrderItems.ProductAddedListener()
                            {
                                @Override
                                public void onProductAdded(Product product, Price price, int quantity, List<ItemModifier> itemModifiers, String infoMessage)
                                {
                                    //add it to cart
                                    try {
                                        Cart.getInstance().addItem(product, price, quantity, itemModifiers, infoMessage);
                                    } catch (Exception e) {
                                        AppContext.getCallbacks().showError(getActivity(), e);
                                    }
                                }
                            });
                        }
                    });

                    btnRemove.setTag(price.name);
                    btnRemove.setOnClickListener(new View.OnClickListener()
                    {
                        @Override
                        public final void onClick(View v)
                        {
                            String priceName = (String)v.getTag();
                            Price price = PriceUtils.findPriceByName(product, priceName);

                            Cart cart = Cart.getInstance();
                            // Removes the items the order manager finds for this product and price
                            // pair.
                            cart.removeItems(cart.orderManager.findItems(product, price));
                        }
                    });
                }
                else
                {
                    btnAdd.setVisibility(View.GONE);
                    btnRemove.setVisibility(View.GONE);
                }

                // A zero count hides the quantity and disables remove, so remove is only clickable
                // when the cart holds this price.
                int itemQuantity = Cart.getInstance().countInCart(prod, price);
                if (itemQuantity == 0)
                {
                    lblQuantity.setVisibility(View.GONE);
                    btnRemove.setEnabled(false);
                }
                else
                {
                    lblQuantity.setVisibility(View.VISIBLE);
                    lblQuantity.setText(String.valueOf(itemQuantity));

                    btnRemove.setEnabled(true);
                }

                lytRows.addView(priceRow);
            }
        }
        else
        {
            holder.addItemsLayout.setVisibility(View.GONE);
        }
    }

    /**
     * The player in reloadContent uses its own inline listener. These fragment-level callbacks are
     * separate, and success does nothing here.
     */
    @Override
    public final void onInitializationSuccess(YouTubePlayer player, boolean b)
    {
    }

    /**
     * A recoverable error shows the player's own dialog. Any other error shows a long toast
     * containing the result.
     */
    @Override
    public final void onInitializationFailure(YouTubeInitializationResult errorReason)
    {
        if (errorReason.isUserRecoverableError())
        {
            errorReason.getErrorDialog(getActivity()).show();
        }
        else
        {
            String errorMessage = String.format("There was an error initializing the YouTubePlayer (%1$s)", errorReason.toString());
            Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reads the bitmap back from the cache rather than taking it as a parameter, so it relies on
     * the cache already holding it. Licensed images stay fully opaque and skip setImageAlpha.
     * Otherwise DEFAULT_CODE is treated as a 0 to 255 alpha and divided by 255.
     */
    private void bindImage(ImageHolder imageHolder)
    {
        imageHolder.progressBar.setVisibility(View.GONE);
        imageHolder.imgEmpty.setVisibility(View.GONE);
        ResourceFromEntityImage image = new ResourceFromEntityImage(product.getImage(), EntityImage.ServerImageType.SOURCE);
        Bitmap cachedBitmap = ImageManager.getCachedBitmap(image, EntityImage.ServerImageType.SOURCE);
        imageHolder.imgItem.setImageBitmap(cachedBitmap);

        float imageAlpha = !imageShowLicensed ? LayoutConstants.DEFAULT_CODE.intValue() : 255f;
        if (imageAlpha != 255)
        {
            BackgroundImageHelper.setImageAlpha(imageHolder.imgItem, imageAlpha / 255f);
        }
        imageHolder.lblLimitedLicense.setVisibility(imageShowLicensed ? View.GONE : View.VISIBLE);
    }

    /**
     * Ends any loading state. The image alpha is reset to null while the limited-license label
     * still follows the license flag.
     */
    private void showPlaceholder(ImageHolder imageHolder)
    {
        imageHolder.progressBar.setVisibility(View.GONE);
        imageHolder.imgEmpty.setVisibility(View.VISIBLE);

        BackgroundImageHelper.setImageAlpha(imageHolder.imgItem, null);
        imageHolder.lblLimitedLicense.setVisibility(imageShowLicensed ? View.GONE : View.VISIBLE);
    }

    /**
     * The product is saved under the key that onCreateView reads first. Saving is disabled on
     * every view in the video container tree, so the framework does not save or restore the
     * player's views.
     */
    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        if (product != null)
        {
            outState.putParcelable(Product.class.getName(), product);
        }

        UiUtil.applyToViewTree(holder.videoContainer, new UiUtil.ViewAction()
        {
            @Override
            public final void apply(View v)
            {
                v.setSaveEnabled(false);
            }
        });

        super.onSaveInstanceState(outState);
    }

    /**
     * Detaches from the image request while the holder views are still in place.
     */
    @Override
    public void onDestroyView()
    {
        //release the image
        releaseResources();

        super.onDestroyView();
    }

    /**
     * Asks the image manager for the request of the same source image and removes this fragment as
     * its listener, so a load still in flight no longer reaches the callbacks below. It then frees
     * the image view's drawables and shows the content view.
     */
    @Override
    public final void releaseResources()
    {
        if (product != null && product.getImage() != null)
        {
            ResourceFromEntityImage imageResource = new ResourceFromEntityImage(product.getImage(), EntityImage.ServerImageType.SOURCE);

            ImageManager.getInstance().request(imageResource, this).removeListener(this);
        }

        BackgroundImageHelper.releaseViewDrawables(holder.imageHolder.imgItem);

        DialogHelper.showContent(getView());
    }

    /**
     * Any failed load falls back to the placeholder.
     */
    @Override
    public final void onError()
    {
        showPlaceholder(holder.imageHolder);
    }

    @Override
    public final void onSuccess(Bitmap bitmap)
    {
        // A success without a bitmap drops the cached entry for this image's guid, so no empty
        // result stays cached, and then shows the placeholder.
        if (bitmap == null)
        {
            // no bitmap: drop the cached entry of the image
            ImageManager.removeCachedBitmap(product.getImage().guid, EntityImage.ServerImageType.SOURCE);
        }

        // A non-null bitmap is bound through bindImage, which reads it from the cache rather than
        // from this parameter.
        if (bitmap != null)
        {
            bindImage(holder.imageHolder);
        }
        else
        {
            showPlaceholder(holder.imageHolder);
        }
    }

    /**
     * A cancelled load also ends on the placeholder, so the progress bar never stays visible.
     */
    @Override
    public final void onCancel()
    {
        showPlaceholder(holder.imageHolder);
    }

    /**
     * View references filled once in onCreateView. The nested ImageHolder is created in the
     * constructor so onCreateView can assign its fields directly.
     */
    static final class ViewHolder
    {
        public View nameLayout;
        public TextView txtName;
        public TextView txtStatus;
        public View videoLayout;
        public TextView txtVideoTitle;
        public FrameLayout videoContainer;
        public TextView lblLimitedLicenseForVideo;
        public View descriptionLayout;
        public TextView txtDescription;
        public View addItemsLayout;
        public LinearLayout addItemRows;
        public ImageHolder imageHolder;
        private ViewHolder()
        {
            imageHolder = new ImageHolder();
        }
    }

    /**
     * Groups the views whose visibility the image-binding, placeholder and license paths switch
     * together.
     */
    static final class ImageHolder
    {
        public ImageView imgItem;
        public View btnZoom;
        public ImageView imgEmpty;
        public ProgressBar progressBar;
        public TextView lblLimitedLicense;
    }
}
