/*
 * Shows one product on either of two pages held by a ViewSwitcher: a details page with
 * description, prices, modifiers, availability and an edit button, or a full-screen image page.
 * The page comes from the host, the parent fragment if there is one or else the activity, read
 * through SelectionHolder; navigation buttons only call setSelection on the host. Each reload
 * first releases images, then fills the chosen page and posts an image step that uses a cached
 * bitmap or starts an ImageManager request, whose onSuccess, onError and onCancel callbacks update
 * the image views.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import com.ixlara.ecat.core.data.domainentities.EntityImage;
import com.ixlara.ecat.core.data.domainentities.Product;
import com.ixlara.ecat.core.data.domainentities.UserPrivileges;
import com.ixlara.ecat.core.image.ResourceFromEntityImage;
import com.ixlara.md.core.data.domainentities.BaseLicense;

import unnamed.FragmentItemPagerAdapter.PageType;

public class ItemFragment extends AbstractFragment {
    private static final String TAG_NAME = ItemFragment.class.getSimpleName();
    private Views views;
    private Product item;

    /**
     * The item travels as a parcelable argument under "ITEM", the same key onSaveInstanceState
     * writes.
     */
    public static ItemFragment newInstance(final Product item) {
        final ItemFragment fragment = new ItemFragment();
        final Bundle args = new Bundle();
        args.putParcelable("ITEM", item);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        // Saved state wins over arguments; getArguments is not null-checked, so the fragment has
        // to be created through newInstance. A found item is reloaded through
        // EntityRepository.refreshEntity.
        item = (Product) (savedInstanceState == null ? null : savedInstanceState.getParcelable("ITEM"));
        if (item == null) {
            item = getArguments().getParcelable("ITEM");
        }
        if (item != null) {
            item = EntityRepository.refreshEntity(item);
        }

        // Inflation goes through an inflater cloned into a context wrapped with the app theme, so
        // theme attributes in the layout resolve against that theme.
        final Context context = new ContextThemeWrapper(getActivity(), DialogHelper.getAppTheme());
        final LayoutInflater localInflater = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).cloneInContext(context);
        final View view = localInflater.inflate(R.layout.item_view_dual_2, container, false);

        views = new Views();

        views.switcher = (ViewSwitcher) view.findViewById(R.id.view_switcher);
        views.editButton = view.findViewById(R.id.btn_edit_item);

        views.normalImages.image = (ImageView) view.findViewById(R.id.img_item_normal);
        views.normalImages.emptyImage = (ImageView) view.findViewById(R.id.img_empty_normal);
        views.normalImages.progress = (ProgressBar) view.findViewById(R.id.prb_normal);

        views.zoomButton = view.findViewById(R.id.btn_zoom);
        views.statusText = (TextView) view.findViewById(R.id.txt_status);

        views.descriptionLayout = view.findViewById(R.id.lyt_description);
        views.descriptionText = (TextView) view.findViewById(R.id.txt_description);
        views.priceLayout = view.findViewById(R.id.lyt_price_list);
        views.modifierLayout = view.findViewById(R.id.lyt_modifier_list);

        views.fullScreenImages.image = (ImageView) view.findViewById(R.id.img_item_full_screen);
        views.fullScreenImages.emptyImage = (ImageView) view.findViewById(R.id.img_empty_full_screen);
        views.fullScreenImages.progress = (ProgressBar) view.findViewById(R.id.prb_full_screen);

        views.detailsButton = view.findViewById(R.id.btn_details);

        PickerStyler.setTint(views.zoomButton, PickerStyler.resolveColor(view.getContext(), android.R.color.transparent));
        PickerStyler.setTint(views.detailsButton, PickerStyler.resolveColor(view.getContext(), android.R.color.transparent));

        // Both placeholder views share one tinted drawable built from the undefined item type's
        // icon.
        final Drawable drawable = DrawableHelper.getTintedDrawable(context, ItemTypes.ItemType.UNDEFINED.getIcon(true), false);
        views.normalImages.emptyImage.setImageDrawable(drawable);
        views.fullScreenImages.emptyImage.setImageDrawable(drawable);

        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Content is filled in onStart rather than onCreateView, so each start reloads the page
        // with the host's current mode.
        reloadContent();
    }

    @Override
    public final void reloadContent() {
        // Releasing first detaches this fragment from the item's image request and clears both
        // image views before the page is refilled.
        releaseResources();

        // A mode other than the two handled leaves the switcher and listeners as they are, but the
        // image step below still runs.
        final PageType mode = host().getSelection();

        if (mode == PageType.ITEM_DETAILS) {
            views.switcher.setDisplayedChild(0);
            // The edit button shows only for users with the EDIT_CATALOG privilege; its click
            // first asks the host to clear the selection, which in both dialog hosts closes the
            // dialog, then opens the item through the app's entity opener.
            if (AccessControl.hasPrivilege(UserPrivileges.Privilege.EDIT_CATALOG)) {
                views.editButton.setVisibility(View.VISIBLE);
                views.editButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        host().clearSelection();
                        AppContext.getCallbacks().getEntityOpener().openEntity(getActivity(), item);
                    }
                });
            } else {
                views.editButton.setVisibility(View.GONE);
            }

            // Both the zoom button and the image itself switch to the image page.
            final View.OnClickListener zoomListener = new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    navigateTo(PageType.ITEM_IMAGE);
                }
            };
            views.zoomButton.setOnClickListener(zoomListener);
            views.normalImages.image.setOnClickListener(zoomListener);


            if (item != null) {
                // A null or empty description hides the whole description block instead of showing
                // an empty row.
                if (TextUtils.isEmpty(item.description)) {
                    views.descriptionLayout.setVisibility(View.GONE);
                } else {
                    views.descriptionLayout.setVisibility(View.VISIBLE);
                    views.descriptionText.setText(item.description);
                }

                DialogHelper.populatePriceList(views.priceLayout, item.getPriceList(), getString(R.string.prices), true);
                DialogHelper.populateModifierList(views.modifierLayout, item.getModifierPriceList(), getString(R.string.modifiers), true);
                DialogHelper.showUnavailableStatus(views.statusText, item);
            }
        } else if (mode == PageType.ITEM_IMAGE) {
            views.switcher.setDisplayedChild(1);
            final View.OnClickListener detailsListener = new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    navigateTo(PageType.ITEM_DETAILS);
                }
            };
            views.detailsButton.setOnClickListener(detailsListener);

        }
        // The image step is posted to the switcher's queue, so it runs after this method returns
        // and after the reset below. It picks the views for the mode current at run time: a cached
        // SOURCE bitmap is shown at once; otherwise, with the IMAGE_SHOW license, the spinner
        // shows and an ImageManager request starts with this fragment as listener; with no server
        // image or no license the placeholder shows. Any exception is logged, not thrown.
        views.switcher.post(new Runnable() {
            @Override
            public void run() {
                final ImageViews viewsRecord = currentImageViews();
                try {
                    if (item != null && ImageViewHelper.hasServerImage(item.getImage(), EntityImage.ServerImageType.SOURCE)) {
                        final ResourceFromEntityImage image = new ResourceFromEntityImage(item.getImage(), EntityImage.ServerImageType.SOURCE);
                        final Bitmap bitmap = ImageManager.getCachedBitmap(image, EntityImage.ServerImageType.SOURCE);
                        if (bitmap != null) {
                            showBitmap(viewsRecord, bitmap);
                        } else {
                            if (LicenseChecker.hasLicense(BaseLicense.LicenseTypeEnum.IMAGE_SHOW)) {
                                viewsRecord.progress.setVisibility(View.VISIBLE);
                                viewsRecord.emptyImage.setVisibility(View.GONE);
                                viewsRecord.image.setImageBitmap(null);
                                ImageManager.getInstance().request(image, ItemFragment.this).start(getActivity());
                            } else {
                                showEmptyImage(viewsRecord);
                            }
                        }
                    } else {
                        showEmptyImage(viewsRecord);
                    }
                } catch (Exception e) {
                    Logger.logError(TAG_NAME, e);
                }
            }
        });
        // Runs before the posted step: hides spinner and placeholder and clears the bitmap on the
        // current page's views so no stale image shows until that step decides.
        final ImageViews viewsRecord = currentImageViews();
        viewsRecord.progress.setVisibility(View.GONE);
        viewsRecord.emptyImage.setVisibility(View.GONE);
        viewsRecord.image.setImageBitmap(null);
    }

    private ImageViews currentImageViews() {
        // Any mode other than ITEM_DETAILS, including null, maps to the full-screen views.
        return host().getSelection() == PageType.ITEM_DETAILS ? views.normalImages : views.fullScreenImages;
    }

    private SelectionHolder host() {
        // Whichever of parent fragment or activity is used must implement SelectionHolder, or the
        // cast throws ClassCastException.
        return (SelectionHolder) (getParentFragment() != null ? getParentFragment() : getActivity());
    }

    /**
     * Only hands the page to the host; this fragment does not reload itself here.
     */
    protected final void navigateTo(final PageType page) {
        host().setSelection(page);
    }

    private static void showBitmap(final ImageViews views, final Bitmap bitmap) {
        views.progress.setVisibility(View.GONE);
        views.emptyImage.setVisibility(View.GONE);
        views.image.setImageBitmap(bitmap);
    }

    private static void showEmptyImage(final ImageViews views) {
        views.progress.setVisibility(View.GONE);
        views.emptyImage.setVisibility(View.VISIBLE);
        views.image.setImageBitmap(null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // A null item is not written, so a restore falls back to the arguments.
        if (item != null) {
            outState.putParcelable("ITEM", item);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView() {
        // Runs releaseResources so both image views drop their drawables before the views are destroyed.
        releaseResources();
        super.onDestroyView();
    }

    @Override
    public final void releaseResources() {
        // Does nothing once the view is gone. Detaches this fragment from the item's
        // image request, then releases both image views' drawables.
        if (getView() != null) {
            if (item != null && item.getImage() != null) {
                final ResourceFromEntityImage image = new ResourceFromEntityImage(item.getImage(), EntityImage.ServerImageType.SOURCE);

                ImageManager.getInstance()
                        .request(image, this)
                        .removeListener(this);
            }
            ImageViewHelper.releaseViewDrawables(views.normalImages.image);
            ImageViewHelper.releaseViewDrawables(views.fullScreenImages.image);
            DialogHelper.showContent(getView());
        }
    }

    @Override
    public final void onError() {
        // A failed load shows the placeholder on both pages, not only on the current one.
        showEmptyImage(views.normalImages);
        showEmptyImage(views.fullScreenImages);
    }

    @Override
    public final void onSuccess(final Bitmap bitmap) {
        // A null bitmap counts as a failed load: the cached SOURCE entry for the image's guid is
        // removed and both pages show the placeholder; a real bitmap is shown only on the current
        // page's views.
        if (bitmap == null) {
            ImageManager.removeCachedBitmap(item.getImage().guid, EntityImage.ServerImageType.SOURCE);
        }
        if (bitmap != null) {
            showBitmap(currentImageViews(), bitmap);
        } else {
            showEmptyImage(views.normalImages);
            showEmptyImage(views.fullScreenImages);
        }
    }

    @Override
    public final void onCancel() {
        // A cancelled request is handled like an error.
        showEmptyImage(views.normalImages);
        showEmptyImage(views.fullScreenImages);
    }

    /**
     * View references for both switcher pages, found once in onCreateView; normalImages belongs to
     * the details page and fullScreenImages to the image page.
     */
    static final class Views {
        public ViewSwitcher switcher;

        public View editButton;
        public View zoomButton;

        public TextView statusText;
        public View descriptionLayout;
        public TextView descriptionText;
        public View priceLayout;
        public View modifierLayout;

        public ImageViews normalImages = new ImageViews();

        public ImageViews fullScreenImages = new ImageViews();

        public View detailsButton;
    }

    /**
     * The three views of one image slot: the bitmap view, the placeholder and the loading spinner.
     */
    static final class ImageViews {
        public ImageView image;
        public ImageView emptyImage;
        public ProgressBar progress;
    }
}
