/*
 * Displays one product's full-size image in a themed layout, with a progress bar while it loads
 * and an empty placeholder when there is no server image or loading fails. onCreateView restores
 * the product and builds the view holder. Each onStart calls reloadContent, which detaches earlier
 * listeners, resets the views and posts a task that either draws a cached bitmap or starts an
 * ImageManager request with this fragment as listener. The onSuccess, onError and onCancel
 * callbacks then switch between the image and the placeholder, and onDestroyView detaches the
 * listener again.
 */
package unnamed;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.ixlara.ecat.commonui.activity.ItemViewV2SliderFragmentActivity;
import com.ixlara.ecat.core.data.domainentities.BaseEntity;
import com.ixlara.ecat.core.data.domainentities.EntityImage;
import com.ixlara.ecat.core.data.domainentities.Product;
import com.ixlara.ecat.core.image.ResourceFromEntityImage;

public class ProductImageFragment extends Fragment implements ImageLoadCallback, ImageRequest.RequestListener
{
    private static final String   TAG = ProductImageFragment.class.getSimpleName();

    private int                   theme;
    private Product               product;
    private ViewHolder            holder;
    private ContextThemeWrapper   themeWrapper;
    private LayoutInflater        inflater;

    @Override
    public final void onError()
    {
        showEmptyView(holder.images);
    }

    /**
     * Pairs with newInstance; the product is stored under its class name, the same key that
     * onSaveInstanceState and onCreateView use.
     */
    public static Bundle createArguments(int theme, Product product)
    {
        Bundle bundle = new Bundle();
        bundle.putInt("THEME", theme);
        bundle.putParcelable(Product.class.getName(), product);
        return bundle;
    }

    public static ProductImageFragment newInstance(Bundle bundle)
    {
        ProductImageFragment fragment = new ProductImageFragment();
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup group, Bundle bundle)
    {
        theme = getArguments().getInt("THEME");
        themeWrapper = new ContextThemeWrapper(getActivity(), theme);
        // Cloning the system inflater with the themed context makes the inflated layout pick up
        // the theme from the arguments rather than the activity's own.
        this.inflater = ((LayoutInflater) themeWrapper.getSystemService("layout_inflater")).cloneInContext(themeWrapper);
        View view = this.inflater.inflate(R.layout.item_view_v4, group, false);

        // Saved state is checked before the arguments, so a product saved by onSaveInstanceState
        // takes precedence after recreation.
        product = bundle == null ? null : (Product) bundle.getParcelable(Product.class.getName());
        if (product == null)
            product = (Product) getArguments().getParcelable(Product.class.getName());
        if (product != null)
            product = EntityRepository.refreshEntity(product);
        
        holder = new ViewHolder();
        holder.images.imageView = ((ImageView)view.findViewById(R.id.img_item_full_screen));
        holder.images.emptyImageView = ((ImageView)view.findViewById(R.id.img_empty_full_screen));
        holder.images.progressBar = ((ProgressBar)view.findViewById(R.id.prb_full_screen));
        
        return view;
    }

    @Override
    public void onStart()
    {
        super.onStart();
        reloadContent();
    }

    @Override
    public final void reloadContent()
    {
        // Detaching first keeps a request started by an earlier onStart from calling back into
        // this reload.
        releaseResources();
        if (product != null)
        {
            Drawable drawable = DrawableHelper.getIconDrawable(getActivity(), ItemTypes.ItemType.UNDEFINED.getIcon(true), true);
            holder.images.emptyImageView.setImageDrawable(drawable);
            ImageViews images = holder.images;
            // 8 is View.GONE and 0 is View.VISIBLE; all three views start hidden or blank until
            // the posted task decides what to show.
            images.progressBar.setVisibility(8);
            images.emptyImageView.setVisibility(8);
            images.imageView.setImageBitmap(null);
            
            // The Handler binds to the calling thread's looper, so the lookup runs on that thread
            // after onStart returns; product is checked again because the task runs later.
            new Handler().post(new Runnable()
            {

                @Override
                public final void run()
                {
                    ImageViews images = holder.images;
                    try
                    {
                        if (product != null && BackgroundImageHelper.hasServerImage(product.getImage(), EntityImage.ServerImageType.SOURCE))
                        {
                            ResourceFromEntityImage image = new ResourceFromEntityImage(product.getImage(), EntityImage.ServerImageType.SOURCE);
                            // A cached source bitmap is drawn at once; otherwise the progress bar
                            // shows and the request's callbacks finish the job.
                            boolean hasBitmaps = ImageManager.getCachedBitmap(image, EntityImage.ServerImageType.SOURCE) != null;
                            if (hasBitmaps)
                            {
                                showImage(images);
                            } else
                            {
                                images.progressBar.setVisibility(0);
                                images.emptyImageView.setVisibility(8);
                                images.imageView.setImageBitmap(null);
                                ImageManager.getInstance().request(image, ProductImageFragment.this).start(getActivity());
                            }
                        } else
                        {
                            showEmptyView(images);
                        }
                    }
                    catch (Exception e)
                    {
                        Logger.logError(TAG, e);
                        showEmptyView(images);
                    }
                }

            });
            holder.images.imageView.setOnClickListener(new android.view.View.OnClickListener()
            {

                @Override
                public final void onClick(View view)
                {
                    Intent intent = ItemViewV2SliderFragmentActivity.createIntent(getActivity(), product);
                    startActivity(intent);
                }

            });
        }
    }

    private void showImage(ImageViews images)
    {
        images.progressBar.setVisibility(8);
        images.emptyImageView.setVisibility(8);
        // The bitmap comes from ImageManager, sized to the image view as a large square scaled
        // with FIT_CENTER, rather than from a callback argument.
        Bitmap bitmap = ImageManager.getBitmap(new ResourceFromEntityImage(product.getImage(), EntityImage.ServerImageType.SOURCE), new ImageManager.ImageParams(new ImageManager.ImageSize(images.imageView), EntityImage.ClientImageType.LARGE_SQUARE, ImageView.ScaleType.FIT_CENTER));
        images.imageView.setImageBitmap(bitmap);
    }

    private static void showEmptyView(ImageViews images)
    {
        images.progressBar.setVisibility(8);
        images.emptyImageView.setVisibility(0);
        images.imageView.setImageBitmap(null);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle)
    {
        // The class-name key matches the arguments, so both bundles are read the same way in
        // onCreateView.
        if (product != null)
            bundle.putParcelable(Product.class.getName(), product);
        super.onSaveInstanceState(bundle);
    }

    @Override
    public void onDestroyView()
    {
        releaseResources();
        super.onDestroyView();
    }

    @Override
    public final void releaseResources()
    {
        // Removing this fragment as listener stops a load in flight from updating views after they
        // are torn down; with no image there is no request to detach.
        if (product != null && product.getImage() != null)
        {
            ResourceFromEntityImage image = new ResourceFromEntityImage(product.getImage(), EntityImage.ServerImageType.SOURCE);
            ImageManager.getInstance().request(image, this).removeListener(this);
        }
        BackgroundImageHelper.releaseViewDrawables(holder.images.imageView);
        DialogHelper.showContent(getView());
    }

    @Override
    public final void onSuccess(final Bitmap bitmap)
    {
        // A null result removes the cached entry for the image guid and shows the placeholder; a
        // non-null bitmap is never drawn directly, because showImage fetches its own sized copy.
        if (bitmap == null)
            ImageManager.removeCachedBitmap(product.getImage().guid, EntityImage.ServerImageType.SOURCE);
        if (bitmap != null)
            showImage(holder.images);
        else
            showEmptyView(holder.images);
    }

    @Override
    public final void onCancel()
    {
        showEmptyView(holder.images);
    }

    /**
     * Groups the three views that reloadContent and the callbacks switch between.
     */
    static final class ImageViews
    {
        public ImageView   imageView;
        public ImageView   emptyImageView;
        public ProgressBar progressBar;

        private ImageViews()
        {
            super();
        }
    }

    static final class ViewHolder
    {

        public ImageViews images;

        private ViewHolder()
        {
            super();
            images = new ImageViews();
        }
    }

}
