/*
 * Dialog that shows one catalog item under a title bar with a close button. show() puts any
 * earlier dialog with the same tag aside and passes the entity and page mode as arguments;
 * onCreateView restores them, refreshes the entity from the repository and hosts an ItemFragment
 * in a child container. As a SelectionHolder it keeps the current page mode: the child reads it
 * through getSelection and changes it through setSelection, which rebuilds the child, while
 * clearSelection closes the dialog.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.ixlara.ecat.core.data.domainentities.BaseEntity;
import com.ixlara.ecat.core.data.domainentities.Product;
import com.ixlara.ecat.core.data.domainentities.interfaces.IEntityWithName;

import unnamed.FragmentItemPagerAdapter.PageType;

public class ItemDetailDialogFragment extends ImmersiveDialogFragment implements SelectionHolder {
    private static final String TAG_NAME = ItemDetailDialogFragment.class.getName();
    private ViewHolder views;
    private BaseEntity entity;
    private PageType mode;

    /**
     * The earlier instance is removed and the transaction joins the back stack in the same
     * transaction that shows the new dialog, so back press can reverse it. Nothing happens for a
     * finishing activity, and a failing show is reported instead of thrown.
     */
    public synchronized static void show(final FragmentActivity activity, final BaseEntity entity, final PageType mode) {
        final FragmentManager fragmentManager = activity.getSupportFragmentManager();
        final FragmentTransaction ft = fragmentManager.beginTransaction();

        Fragment prev = activity.getSupportFragmentManager().findFragmentByTag(TAG_NAME);
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        if (!activity.isFinishing()) {
            try {
                final ItemDetailDialogFragment dialogFragment = new ItemDetailDialogFragment();
                final Bundle bundle = new Bundle();
                bundle.putParcelable("ENTITY", entity);
                bundle.putSerializable(PageType.class.getSimpleName(), mode);
                dialogFragment.setArguments(bundle);
                dialogFragment.show(ft, TAG_NAME);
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
        final LayoutInflater localInflater = ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).cloneInContext(context);
        final View view = localInflater.inflate(R.layout.item_view_dual_2_for_dialog, container, false);

        final Bundle arguments = getArguments();

        // Saved state is checked first and arguments second; whichever entity is found is then
        // reloaded through EntityRepository.refreshEntity.
        entity = (BaseEntity) (savedInstanceState == null ? null : savedInstanceState.getParcelable("ENTITY"));
        if (entity == null) {
            entity = (BaseEntity) (arguments == null ? null : arguments.get("ENTITY"));
        }
        if (entity != null) {
            entity = EntityRepository.refreshEntity(entity);
        }

        // The mode uses the PageType simple name as key, the same key show() and
        // onSaveInstanceState write, so a saved mode wins over the one first passed in.
        mode = (PageType) (savedInstanceState == null ? null : savedInstanceState.getSerializable(PageType.class.getSimpleName()));
        if (mode == null) {
            mode = (PageType) (arguments == null ? null : arguments.getSerializable(PageType.class.getSimpleName()));
        }

        views = new ViewHolder();

        views.header.rootView = view.findViewById(R.id.lyt_title_bar);
        views.header.titleView = (TextView) view.findViewById(R.id.txt_title);
        views.header.contentView = view.findViewById(R.id.btn_title_bar_close);
        views.container = (FrameLayout) view.findViewById(R.id.frg_container);

        views.header.rootView.setBackgroundColor(ThemeUtils.getThemeColor(context, R.attr.mdColorTheme100));
        PickerStyler.setTint(views.header.contentView, PickerStyler.resolveColor(context, android.R.color.transparent));

        // The entity is cast to Product, so it must be a Product or null here.
        showItemFragment((Product) entity);

        views.header.contentView.setOnClickListener(headerLayoutListener);

        return view;
    }

    private View.OnClickListener headerLayoutListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            getDialog().dismiss();
        }
    };

    /**
     * Each call commits a replace into the child container, so the previous ItemFragment is
     * discarded and a new one is built for the same item; the new one reads the current mode from
     * this host when it starts.
     */
    private void showItemFragment(final Product item) {
        final FragmentManager fragmentManager = getChildFragmentManager();
        final FragmentTransaction ft = fragmentManager.beginTransaction();

        final Fragment fragment = ItemFragment.newInstance(item);

        ft.replace(views.container.getId(), fragment).commit();
    }

    @Override
    public void onResume() {
        // The title is set again on each resume from the entity's name, which requires a non-null
        // entity implementing IEntityWithName.
        final String title = ((IEntityWithName) entity).getName();
        setTitle(title);

        super.onResume();
    }

    private void setTitle(final String title) {
        views.header.titleView.setText(title);
    }

    @Override
    public final void setSelection(final PageType page) {
        // The mode is stored before the child is rebuilt, because the new ItemFragment asks
        // getSelection for it in onStart.
        this.mode = page;
        showItemFragment((Product) entity);
    }

    @Override
    public final PageType getSelection() {
        return mode;
    }

    @Override
    public void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable(PageType.class.getSimpleName(), mode);
    }

    @Override
    public void onDestroyView() {
        DialogHelper.showContent(getView());
        super.onDestroyView();
    }

    @Override
    public final void clearSelection() {
        // Called by the child when it opens the item for editing; here it only closes the dialog.
        getDialog().dismiss();
    }

    /**
     * Title bar views and the child fragment container, found once in onCreateView.
     */
    static final class ViewHolder {
        public ViewHolders.SimpleRowHolder header = new ViewHolders.SimpleRowHolder();
        public FrameLayout container;
    }
}
