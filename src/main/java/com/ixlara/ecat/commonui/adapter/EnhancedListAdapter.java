package com.ixlara.ecat.commonui.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.ixlara.ecat.core.data.domainentities.interfaces.IEntityWithKey;
import com.ixlara.ecat.core.data.domainentities.interfaces.ISelectable;

import java.util.List;

import unnamed.R;
import unnamed.DrawableTints;
import unnamed.EntityUtils;
import unnamed.Titled;

/**
 * Adapter over Item rows. It can optionally show a radio button per row for selection.
 */
public final class EnhancedListAdapter extends BaseAdapter {
 /**
  * Context used to inflate views and load resources.
  */
 private Context context;

 private LayoutInflater inflater;

 /**
  * List of data items to display.
  */
 private List<Item> items;

 private Integer layoutResId;

 private boolean selectable;

 /**
  * The delegated constructor sets selectable to false, so it is set to true afterwards. The item
  * whose id matches is then marked selected.
  */
 public EnhancedListAdapter(Context context, List<Item> items, Integer layoutResId, int id) {
  this(context, items, layoutResId);
  selectable = true;
  EntityUtils.selectById(this.items, id);
 }

 @SuppressWarnings("ConstantConditions")
 public EnhancedListAdapter(Context context, List<Item> items, Integer layoutResId) {
  this.context = context;
  this.inflater = LayoutInflater.from(this.context);
  this.items = items;
  this.layoutResId = layoutResId;
  this.selectable = false;
 }

 static final class EnhancedListAdapterViewHolder {
  public ImageView iconView;
  public TextView idView;
  public TextView nameView;
  public TextView descriptionView;
  public RadioButton checkBox;

  public Item item;
 }

 /**
  * Requires layoutResId. Without it, a ListView or GridView parent gets an
  * IllegalArgumentException.
  */
 @Override public final View getView(int position, View view, final ViewGroup parent) {
  EnhancedListAdapterViewHolder holder = null;
  Item item = (Item)this.getItem(position);

  if(view == null) {
   if(layoutResId != null) {
    holder = new EnhancedListAdapterViewHolder();
    view = inflater.inflate(layoutResId, null);

    holder.iconView = (ImageView)view.findViewById(R.id.icon);
    holder.idView = (TextView)view.findViewById(R.id.lbl_id);
     holder.nameView = (TextView)view.findViewById(R.id.lbl_name);
     holder.descriptionView = (TextView)view.findViewById(R.id.lbl_description);
     holder.checkBox = (RadioButton)view.findViewById(R.id.chk_selected);

     // These selection listeners are created but never attached to a view.
     new View.OnClickListener() {
      @Override public void onClick(View view) {
       EnhancedListAdapterViewHolder holder = (EnhancedListAdapterViewHolder)view.getTag();
       EntityUtils.selectMatchingKey(EnhancedListAdapter.this.items, holder.item);
       EnhancedListAdapter.this.bindView(parent, holder, holder.item);
       EnhancedListAdapter.this.notifyDataSetChanged();
      }
     };

     new View.OnTouchListener() {
      @Override public boolean onTouch(View view, MotionEvent event) {
       EnhancedListAdapterViewHolder holder = (EnhancedListAdapterViewHolder)view.getTag();
       EntityUtils.selectMatchingKey(EnhancedListAdapter.this.items, holder.item);
       EnhancedListAdapter.this.bindView(parent, holder, holder.item);
       EnhancedListAdapter.this.notifyDataSetChanged();
       return false;
      }
     };
   } else {
    // TODO Properly handle a lack of configuration/usage violation.
    if(parent instanceof ListView) {
     throw new IllegalArgumentException();
    } else if(parent instanceof GridView) {
     throw new IllegalArgumentException();
    }
   }

   // The tag lets a recycled view hand back its holder in the branch below.
   view.setTag(holder);
  } else {
   holder = (EnhancedListAdapterViewHolder)view.getTag();
  }

   // * Save the holder item.
   holder.item = item;

  bindView(parent, holder, item);

  return view;
 }

 /**
  * Map a display item to a view holder.
  *
  * @param parent The parent view group.
  * @param holder A view holder.
  * @param item A display item.
  */
 private void bindView(ViewGroup parent, EnhancedListAdapterViewHolder holder, Item item) {
  if(layoutResId != null) {
   // The numeric id is shown as decimal text, so id 7 becomes "7".
   holder.idView.setText(String.valueOf(item.id));
   holder.nameView.setText(item.nameResId);
   // A null description hides the view, so text from a recycled row does not linger.
   if(item.descriptionResId == null) {
    holder.descriptionView.setVisibility(View.GONE);
   } else {
    holder.descriptionView.setVisibility(View.VISIBLE);
    holder.descriptionView.setText(item.descriptionResId);
   }
   if(!selectable) {
    holder.checkBox.setVisibility(View.GONE);
   } else {
    holder.checkBox.setVisibility(View.VISIBLE);
    // The tag points back at the holder, so a listener given the button can reach the row's item.
    holder.checkBox.setTag(holder);

    holder.checkBox.setChecked(item.selected);
   }
   if(item.iconResId == null) {
    holder.iconView.setVisibility(View.GONE);
   } else {
    holder.iconView.setVisibility(View.VISIBLE);
    Drawable sourceDrawable = context.getResources().getDrawable(item.iconResId);
    Drawable targetDrawable = DrawableTints.applyThemeTint(context, sourceDrawable, false, true);
    holder.iconView.setImageDrawable(targetDrawable);
   }
  } else {
   // TODO Properly handle a lack of configuration/usage violation.
   if(parent instanceof ListView) {
    throw new IllegalArgumentException();
   } else if(parent instanceof GridView) {
    throw new IllegalArgumentException();
   }
  }
 }

 /**
  * Return an identifier for an indexed entry.
  *
  * @param position The position of the item within the adapter's data set whose row id we want.
  *
  * @return The position itself.
  */
 @Override public final long getItemId(int position) {
  return position;
 }

 /**
  * Return the number of entries bound to this adapter.
  *
  * @return The size of the indexed array.
  */
 @Override public final int getCount() {
  // Count and lookup both lock on the adapter instance.
  synchronized(this) {
   return items.size();
  }
 }

 /**
  * Return an object at a specific index.
  *
  * @param position The index of the object.
  *
  * @return The object at the given position.
  */
 @Override public final Object getItem(int position) {
  synchronized(this) {
   return items.get(position);
  }
 }

 /**
  * A simple enhanced list adapter item.
  *
  */
 public static class Item implements IEntityWithKey, ISelectable {
  public int id;
  public Titled type = null;

  boolean selected;
  int nameResId;
  Integer descriptionResId;
  Integer iconResId;

  public Item(Titled menuItem) {
   type = menuItem;

   // The id is the enum ordinal, so the argument must be an enum constant or this cast throws
   // ClassCastException. The third constant gets id 2.
   id = ((Enum<?>)menuItem).ordinal();
   selected = false;
   nameResId = menuItem.getTitleResId();
   descriptionResId = null;
   iconResId = null;
  }

  /**
   * Starts unselected with no description. A null iconResId hides the icon.
   */
  public Item(int id, int nameResId, Integer iconResId) {
   this.id = id;
   selected = false;
   this.nameResId = nameResId;
   descriptionResId = null;
   this.iconResId = iconResId;
  }

  @Override public final int getId() {
   return id;
  }

  @Override public final void setId(int id) {
   this.id = id;
  }

  @Override public final boolean isSelected() {
   return selected;
  }

  @Override public final void setSelected(boolean selected) {
   this.selected = selected;
  }
 }
}
