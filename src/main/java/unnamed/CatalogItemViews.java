/*
 * Wires the optional controls of a catalog list row and runs the catalog actions those controls
 * lead to: toggling guest and anonymous visibility, deleting entities and choosing a folder's
 * ordering. bindItemActions shows or hides each control from a flag or from whether a listener was
 * given. It sets the row holder as the control's tag, so every click handler reads the holder's
 * entity at click time and passes it to a listener or acts on it directly. Saving and deleting run
 * inside DialogHelper.SyncedTask with progress and done messages, and hand the caller's callback
 * to that task.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.ixlara.ecat.commonui.fragment.CatalogBrowserFragmentActivity;
import com.ixlara.ecat.commonui.fragment.ItemViewFragmentActivity;
import com.ixlara.ecat.core.data.domainentities.BaseEntity;
import com.ixlara.ecat.core.data.domainentities.EditableEntity;
import com.ixlara.ecat.core.data.domainentities.Folder;
import com.ixlara.ecat.core.data.domainentities.Product;
import com.ixlara.ecat.core.data.domainentities.UserRoles;
import com.ixlara.ecat.core.data.domainentities.dtos.CategoryParamsDTO.Ordering;
import com.ixlara.ecat.core.data.domainentities.dtos.CategoryParamsDTO.ParamType;
import com.ixlara.ecat.core.data.domainentities.interfaces.ICatalogItem;
import com.ixlara.ecat.core.data.domainentities.interfaces.ISynchronizable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import unnamed.DialogHelper.SyncedTask;
import unnamed.ViewHolders.SortableRowHolder;

public class CatalogItemViews {
    protected static final String TAG = CatalogItemViews.class.getSimpleName();

    /**
     * Every control is null-checked first, so a row layout may omit any of them. Because the tag
     * is the holder itself, click handlers act on whatever entity the holder carries when the
     * click happens, not the one present at bind time; only the left icon's drawable is chosen at
     * bind time.
     */
    public static void bindItemActions(final Context context,
                                       final SortableRowHolder rowHolder,
                                       final boolean showRightView,
                                       final EntityClickListener rightViewListener,
                                       final boolean showCheckBox,
                                       final boolean showRadioButton,
                                       final CatalogItemListener leftViewListener,
                                       final EntityActionListener middleViewListener){

        if ((rowHolder.rightView != null)) {
            if (!showRightView) {
                rowHolder.rightView.setVisibility(View.GONE);
            } else {
                rowHolder.rightView.setVisibility(View.VISIBLE);
                rowHolder.rightView.setTag(rowHolder);
                rowHolder.rightView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SortableRowHolder tag = (SortableRowHolder) v.getTag();
                        Context ctx = v.getContext();

                        final BaseEntity entity = tag.entity;
                        // Inside a FragmentActivity the item details open as a pager dialog over
                        // the current screen; any other context starts ItemViewFragmentActivity at
                        // the same details page.
                        if ((ctx instanceof FragmentActivity)) {
                            ItemPagerDialog.show((FragmentActivity) ctx, entity, FragmentItemPagerAdapter.PageType.ITEM_DETAILS);
                        } else {
                            Intent i = ItemViewFragmentActivity.createIntent(v.getContext(), entity, FragmentItemPagerAdapter.PageType.ITEM_DETAILS);
                            ctx.startActivity(i);
                        }
                    }
                });
            }
        }

        if ((rowHolder.accessoryView != null)) {
            // The accessory control's visibility follows whether rightViewListener is given, not
            // showRightView, which governs only rightView.
            if (rightViewListener == null) {
                rowHolder.accessoryView.setVisibility(View.GONE);
            } else {
                rowHolder.accessoryView.setVisibility(View.VISIBLE);
                rowHolder.accessoryView.setTag(rowHolder);
                rowHolder.accessoryView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        SortableRowHolder tag = (SortableRowHolder) v.getTag();
                        final BaseEntity entity = tag.entity;
                        rightViewListener.onEntityClicked(entity);
                    }
                });
            }
        }

        if ((rowHolder.checkBox != null)) {
            if (!showCheckBox) {
                rowHolder.checkBox.setVisibility(View.GONE);
            } else {
                rowHolder.checkBox.setVisibility(View.VISIBLE);
                rowHolder.checkBox.setTag(rowHolder);

                // Flips the entity's isSelected flag on each click rather than copying the
                // widget's checked state; the radio button below does the same.
                rowHolder.checkBox.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        SortableRowHolder tag = (SortableRowHolder) v.getTag();
                        BaseEntity entity = (BaseEntity) tag.entity;
                        entity.isSelected = !entity.isSelected;
                    }
                });
            }
        }

        if ((rowHolder.radioButton != null)) {
            if (!showRadioButton) {
                rowHolder.radioButton.setVisibility(View.GONE);
            } else {
                rowHolder.radioButton.setVisibility(View.VISIBLE);
                rowHolder.radioButton.setTag(rowHolder);

                rowHolder.radioButton.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        SortableRowHolder tag = (SortableRowHolder) v.getTag();
                        BaseEntity entity = (BaseEntity) tag.entity;
                        entity.isSelected = !entity.isSelected;
                    }
                });
            }
        }

        if ((rowHolder.leftView != null)) {
            if (leftViewListener == null) {
                rowHolder.leftView.setVisibility(View.GONE);
            } else {
                rowHolder.leftView.setVisibility(View.VISIBLE);
                // Here the holder's entity must implement ICatalogItem. When its visible code has
                // both the GUEST and ANONYMOUS flags set the icon is the plain themed one; if
                // either flag is clear it is theme-tinted with alpha 100.
                ICatalogItem ent = ((ICatalogItem) rowHolder.entity);
                boolean hideFromGuest = StringFlags.isFlagSet(ent.getVisible(), UserRoles.Role.GUEST.mCodeValue);
                boolean hideFromAnonymous = StringFlags.isFlagSet(ent.getVisible(), UserRoles.Role.ANONYMOUS.mCodeValue);
                Drawable drawable = (hideFromGuest && hideFromAnonymous) ?
                        DrawableHelper.loadThemedDrawable(context, R.drawable.ic_action_view_type_black, false) :
                        DrawableHelper.loadThemeTintedDrawable(context, R.drawable.ic_action_view_type_black, Integer.valueOf(100));
                rowHolder.leftView.setImageDrawable(drawable);
                rowHolder.leftView.setTag(rowHolder);
                rowHolder.leftView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        SortableRowHolder tag = (SortableRowHolder) v.getTag();
                        ICatalogItem entity = (ICatalogItem) tag.entity;
                        leftViewListener.onCatalogItemAction(entity);
                    }
                });
            }
        }

        if ((rowHolder.middleView != null)) {
            if (middleViewListener == null) {
                rowHolder.middleView.setVisibility(View.GONE);
            } else {
                rowHolder.middleView.setVisibility(View.VISIBLE);
                rowHolder.middleView.setTag(rowHolder);

                rowHolder.middleView.setOnClickListener(new View.OnClickListener() {
                    public void onClick(View v) {
                        SortableRowHolder tag = (SortableRowHolder) v.getTag();

                        final BaseEntity entity = (BaseEntity) tag.entity;
                        middleViewListener.onEntityAction(entity);
                    }
                });
            }
        }
    }

    public interface EntityClickListener{
        void onEntityClicked(BaseEntity item);
    }

    public interface CatalogItemListener{
        void onCatalogItemAction(ICatalogItem item);
    }

    public interface EntityActionListener{
        void onEntityAction(BaseEntity item);
    }

    /**
     * Runs saveItem inside a SyncedTask showing the saving and saved messages, with the item as
     * the task's synchronizable entity and the caller's callback passed through.
     */
    public static void saveItemWithRoles(final AppCompatActivity context, final ICatalogItem item, final Callable<Integer> callback) {


        (new SyncedTask(context,
                Integer.valueOf(R.string.saving),
                Integer.valueOf(R.string.saved),
                item, new Callable<Integer>() {
            @Override
            public Integer call() throws Exception {
                return saveItem();
            }

            private Integer saveItem() throws Exception{
                Integer result = null;
                try{
                    boolean hideFromGuest = StringFlags.isFlagSet(item.getVisible(), UserRoles.Role.GUEST.mCodeValue);
                    boolean hideFromAnonymous = StringFlags.isFlagSet(item.getVisible(), UserRoles.Role.ANONYMOUS.mCodeValue);
                    // both flags are toggled together: set them unless both were already set
                    boolean other = (hideFromGuest && hideFromAnonymous);
                    // Worked cases: only GUEST set gives other false, so both flags end set; both
                    // set gives other true, so both end cleared; neither set gives both set.
                    String code = StringFlags.withFlagSet(item.getVisible(), UserRoles.Role.GUEST.mCodeValue, !other);
                    code = StringFlags.withFlagSet(code, UserRoles.Role.ANONYMOUS.mCodeValue, !other);
                    // The new code is applied and saved between beginEdit and commitEdit. Any
                    // exception rolls back (cancelEdit) and is rethrown to the task. The result is
                    // always null.
                    item.beginEdit();
                    item.setVisible(code);
                    EntityRepository.saveWithTimestamps((EditableEntity) item);
                    item.commitEdit();
                }catch (Exception ex){
                    item.cancelEdit();
                    throw ex;
                }

                return result;
            }
        }, callback)).execute();
    }



    public static void deleteEntity(final Context context, final BaseEntity entity, final Callable<Integer> callback) {
        // Wraps the single entity in a list and asks for confirmation with showTressPass false.
        List<BaseEntity> entities = new ArrayList<BaseEntity>();
        entities.add(entity);
        deleteEntities(context, entities, false, callback);
    }

    public static void deleteEntities(final Context context, final List<BaseEntity> entities,
                                      boolean showTressPass, final Callable<Integer> callback) {
        // Nothing is deleted until the confirmation dialog calls onEntitiesChanged. The task then
        // walks the list handed back by the dialog, while entities.get(0) is passed to SyncedTask
        // as its synchronizable entity, so entities must be non-empty and its first element must
        // implement ISynchronizable.
        DialogHelper.confirmDeleteEntities(context, entities, showTressPass,
                new CatalogBrowserFragmentActivity.EntitiesListener() {
                    @Override
                    public void onEntitiesChanged(final List<BaseEntity> list) {

                        (new SyncedTask(context,
                                Integer.valueOf(R.string.deleting),
                                Integer.valueOf(R.string.deleted),
                                (ISynchronizable) entities.get(0), new Callable<Integer>() {
                            @Override
                            public Integer call() throws Exception {
                                for (BaseEntity e: list) {
                                    boolean selected = e.isSelected;
                                    // Folders go through FolderUtils.setDeletedRecursive and
                                    // products through ProductUtils.setDeleted; entities of any
                                    // other type are skipped. The call always returns null.
                                    if (e instanceof Folder) {
                                        FolderUtils.setDeletedRecursive((Folder) e, true);
                                    } else if (e instanceof Product) {
                                        ProductUtils.setDeleted((Product) e, true);
                                    }
                                }
                                return null;
                            }
                        }, callback)).execute();
                    }
                }
        );
    }

    //sorting
    public static void showSortingDialog(final Activity activity, Folder item, final OrderingListener listener) {

        // The folder's ORDERING param is stored as a long, narrowed to int and mapped back to an
        // Ordering to decide which option starts checked.
        Ordering currOrdering = Ordering.fromCodeValue((int)item.getParams().getLongParam(ParamType.ORDERING));

        final List<Ordering> orderings = new ArrayList<>();
        List<CharSequence> optionsList = new ArrayList<>();

        // Stays -1, meaning no option preselected, when the current ordering is none of the four
        // offered.
        int checkedItem = -1;

        orderings.add(Ordering.DEFAULT);
        optionsList.add(activity.getString(R.string.sorting_default));
        // orderings and optionsList are filled in step, so size minus one is the index of the
        // option just added, and the dialog's which index maps back through orderings; a new
        // option must be added to both lists at the same point. Example: a CUSTOM current ordering
        // leaves checkedItem at 1.
        checkedItem = (currOrdering == Ordering.DEFAULT)? (optionsList.size()-1):checkedItem;

        orderings.add(Ordering.CUSTOM);
        optionsList.add(activity.getString(R.string.sorting_custom));
        checkedItem = (currOrdering == Ordering.CUSTOM)? (optionsList.size()-1):checkedItem;

        orderings.add(Ordering.NAME_ASC);
        optionsList.add(activity.getString(R.string.sorting_name_asc));
        checkedItem = (currOrdering == Ordering.NAME_ASC)? (optionsList.size()-1):checkedItem;

        orderings.add(Ordering.NAME_DESC);
        optionsList.add(activity.getString(R.string.sorting_name_desc));
        checkedItem = (currOrdering == Ordering.NAME_DESC)? (optionsList.size()-1):checkedItem;

        CharSequence[] options = optionsList.toArray(new CharSequence[0]);

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(R.string.sorting);
        // Picking an option dismisses the dialog and reports the choice at once; there is no
        // confirm button, and the listener is called even when the current ordering is picked
        // again.
        builder.setSingleChoiceItems(options, checkedItem, new DialogInterface.OnClickListener() {
            public void onClick(final DialogInterface dialog, int which) {
                dialog.dismiss();
                listener.onOrderingSelected(orderings.get(which));
            }
        }
        );
        AlertDialog alertDialog = builder.create();
        alertDialog.show();
    }

    public interface OrderingListener{
        void onOrderingSelected(Ordering ordering);
    }


}
