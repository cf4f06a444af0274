/*
 * Dialog that pages through the items of one folder, starting at a given product. show() puts any
 * earlier dialog with the same tag aside and passes the entity and page mode as arguments;
 * onCreateView restores them, loads the entity's folder and its item list from MenuManager, and
 * binds an ItemAdapter whose pages are ItemFragments. currentEntity follows the selected page and
 * drives the title and saved state, while mode, exposed through SelectionHolder, tells the pages
 * which view to show.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ixlara.ecat.core.data.domainentities.BaseEntity;
import com.ixlara.ecat.core.data.domainentities.Folder;
import com.ixlara.ecat.core.data.domainentities.Product;
import com.ixlara.ecat.core.data.domainentities.interfaces.ICatalogItem;
import com.ixlara.ecat.core.data.domainentities.interfaces.IEntityWithName;
import com.viewpagerindicator.PageIndicator;
import com.viewpagerindicator.UnderlinePageIndicator;

import java.util.List;

import unnamed.FragmentItemPagerAdapter.PageType;

public class ItemPagerDialog extends ImmersiveDialogFragment implements SelectionHolder {
    private static final String TAG_NAME = ItemPagerDialog.class.getName();
    private ViewHolder views;
    private Folder folder;
    private List<BaseEntity> items;
    BaseEntity currentEntity;
    private PageType mode;

    /**
     * The earlier instance is removed and the transaction joins the back stack before the new
     * dialog is shown in it; for a finishing activity nothing is shown, and a failing show is
     * reported instead of thrown.
     */
    public static synchronized void show(final FragmentActivity activity, final BaseEntity entity, final PageType mode) {
        final FragmentManager fragmentManager = activity.getSupportFragmentManager();
        final FragmentTransaction ft = fragmentManager.beginTransaction();

        Fragment prev = activity.getSupportFragmentManager().findFragmentByTag(TAG_NAME);
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);

        final ItemPagerDialog fragment = new ItemPagerDialog();
        final Bundle bundle = new Bundle();
        bundle.putParcelable("ENTITY", entity);
        bundle.putSerializable(PageType.class.getSimpleName(), mode);
        fragment.setArguments(bundle);

        if (!activity.isFinishing()) {
            try {
                fragment.show(ft, TAG_NAME);
            } catch (Exception e) {
                AppInitializer.reportSilentException(e);
            }
        }
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, DialogHelper.getDialogTheme(getActivity()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final Context context = new ContextThemeWrapper(getActivity(), DialogHelper.getAppTheme());
        final LayoutInflater localInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final View view = localInflater.inflate(R.layout.item_view_dual_2_pager_for_dialog, container, false);

        final Bundle arguments = getArguments();

        // Saved state first, then arguments, and the result is reloaded through
        // EntityRepository.refreshEntity. onSaveInstanceState writes the selected page's entity,
        // so after a restore the pager opens on the page shown last.
        currentEntity = (BaseEntity) (savedInstanceState == null ? null : savedInstanceState.getParcelable("ENTITY"));
        if (currentEntity == null) {
            currentEntity = (BaseEntity) (arguments == null ? null : arguments.get("ENTITY"));
        }
        if (currentEntity != null) {
            currentEntity = EntityRepository.refreshEntity(currentEntity);
        }

        if (currentEntity != null) {
            // currentEntity must implement ICatalogItem. A null folder is passed to
            // getMenuItemList as is.
            folder = ((ICatalogItem) currentEntity).getFolder();
            if (folder != null) {
                folder = EntityRepository.refreshEntity(folder);
            }
        }

        mode = (PageType) (savedInstanceState == null ? null : savedInstanceState.getSerializable(PageType.class.getSimpleName()));
        if (mode == null) {
            mode = (PageType) (arguments == null ? null : arguments.getSerializable(PageType.class.getSimpleName()));
        }

        views = new ViewHolder();

        views.header.rootView = view.findViewById(R.id.lyt_title_bar);
        views.header.titleView = (TextView) view.findViewById(R.id.txt_title);
        views.header.contentView = view.findViewById(R.id.btn_title_bar_close);

        views.pager = (ViewPager) view.findViewById(R.id.pager);
        views.indicator = (UnderlinePageIndicator) view.findViewById(R.id.indicator);

        views.header.rootView.setBackgroundColor(ThemeUtils.getThemeColor(context, R.attr.mdColorTheme100));
        PickerStyler.setTint(views.header.contentView, PickerStyler.resolveColor(context, android.R.color.transparent));

        // The page list holds only the folder's items, filtered by ITEMS, and goes to the adapter;
        // indexes in this list are used as pager positions by onResume and setSelection.
        items = MenuManager.getMenuItemList(folder, MenuManager.ItemListFilter.ITEMS, true);
        final FragmentManager fragmentManager = getChildFragmentManager();
        adapter = new ItemAdapter(fragmentManager, items);
        views.pager.setAdapter(adapter);
        views.indicator.setViewPager(views.pager);
        views.indicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(final int position, final float positionOffset, final int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(final int position) {
                // Each page change makes that page's entity current, cast to Product, so the title
                // and later saved state follow the swipe; a null entity falls back to the generic
                // item title.
                currentEntity = (Product) adapter.getEntity(position);
                if (currentEntity != null) {
                    setTitleFromEntity((IEntityWithName) currentEntity);
                } else {
                    setTitle(getString(R.string.item));
                }
            }

            @Override
            public void onPageScrollStateChanged(final int state) {

            }
        });

        views.header.contentView.setOnClickListener(headerLayoutListener);

        return view;
    }

    @Override
    public void onResume() {
        // The pager moves to the current entity's position on each resume; indexOf relies on the
        // entity's equals, and an entity not in the list gives -1.
        final int index = items.indexOf(currentEntity);
        views.pager.setCurrentItem(index);

        // The title needs a non-null current entity that implements IEntityWithName.
        setTitleFromEntity((IEntityWithName) currentEntity);
        super.onResume();
    }

    private void setTitleFromEntity(final IEntityWithName entity) {
        final String title = entity.getName();
        setTitle(title);
    }

    private void setTitle(final String title) {
        views.header.titleView.setText(title);
    }

    @Override
    public final void setSelection(final PageType page) {
        mode = page;
        // After storing the mode, visible pages are paused; when adapter.hasFragment reports false
        // for the current index, the adapter is set again on the next turn of the message loop and
        // the pager returns to that index, so it asks the adapter for its pages anew.
        adapter.pauseVisibleFragments();
        final int index = items.indexOf(currentEntity);
        // The Handler binds to the calling thread's looper.
        final Handler handler = new Handler();
        if (!adapter.hasFragment(index)) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    views.pager.setAdapter(adapter);
                    views.pager.setCurrentItem(index);
                }
            });
        }
    }

    @Override
    public final PageType getSelection() {
        return mode;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // The selected page's entity is saved, not the one first passed in.
        outState.putParcelable("ENTITY", currentEntity);
        outState.putSerializable(PageType.class.getSimpleName(), mode);
    }

    @Override
    public void onDestroyView() {
        // Pages are released and the pager and indicator are unbound before the base class tears
        // the view down.
        adapter.releaseFragments();
        views.pager.setAdapter(null);
        views.indicator.setViewPager(null);
        DialogHelper.showContent(getView());
        super.onDestroyView();
    }

    private View.OnClickListener headerLayoutListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // With no dialog present the close button does nothing.
            if (getDialog() != null) {
                getDialog().dismiss();
            }
        }
    };

    @Override
    public final void clearSelection() {
        // Called by a page when it opens the item for editing; closes the dialog.
        getDialog().dismiss();
    }

    /**
     * Created in onCreateView and used by the page listener, setSelection and onDestroyView, so
     * those need the view to have been created first.
     */
    FragmentItemPagerAdapter<?, ?> adapter;

    /**
     * Title bar views, pager and indicator, found once in onCreateView.
     */
    static final class ViewHolder {
        public ViewHolders.SimpleRowHolder header = new ViewHolders.SimpleRowHolder();
        public ViewPager pager;
        public PageIndicator indicator;
    }
}
