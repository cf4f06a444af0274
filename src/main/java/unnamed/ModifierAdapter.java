/*
 * Builds the rows of a list for editing an order item: one checkbox row per modifier when a valid
 * premium license is found, otherwise a single license notice row, followed by optional tags and
 * note edit rows. The constructor picks the modifier list and then calls rebuildRows to fill the
 * adapter. getView inflates and wires each row type once, then binds data on every call. Checkbox
 * and row-click listeners write quantities straight into the ItemModifier stored in the view
 * holder's payload. One shared TextSyncWatcher copies the focused field's text into its
 * TextHolder, and callers read the results back through getSelectedModifiers, getTags and getNote.
 */
package unnamed;

import com.andreabaccega.formedittextvalidator.AndValidator;
import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.andreabaccega.widget.FormEditText;
import com.ixlara.ecat.core.data.domainentities.ItemModifier;
import com.ixlara.ecat.core.data.domainentities.Modifier;
import com.ixlara.ecat.core.data.domainentities.OrderItem;
import com.ixlara.ecat.core.data.domainentities.UserRoles;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Adapter that displays different Views depending on type. Available modifiers (or a license
 * notice) are listed first, then optionally other OrderItem data: tags, note.
 */
public final class ModifierAdapter extends ArrayAdapter<ItemCount> {


    /**
     * Types are numbered from 1, but each row stores its type minus one, so view types run 0 to 3
     * and stay below getViewTypeCount as ListView requires.
     */
    public static final class RowType {

        public static final int MODIFIER_ROW = 1;
        public static final int LICENSE_ROW = 2;
        public static final int TAGS_ROW = 3;
        public static final int NOTE_ROW = 4;

        /**
         * getViewTypeCount returns the length of this array, so any new row type has to be added
         * here as well.
         */
        private static final int[] VALUES = { MODIFIER_ROW, LICENSE_ROW, TAGS_ROW, NOTE_ROW };

        private RowType() {}

        public static int[] getValues() {
            // Returns a copy so callers cannot alter the shared array.
            return VALUES.clone();
        }
    }


    /**
     * The payload is the data object currently bound to a recycled row view; listeners fetch the
     * holder from a view tag and update whatever the payload points to.
     */
    static class ViewHolder {
        public Object payload;
    }


    static final class ModifierViewHolder extends ViewHolder {
        public TextView label;
        public TextView price;
        public CheckBox selectedBox;
    }


    static final class EditRowHolder extends ViewHolder {
        public TextView label;
        public FormEditText input;
    }


    /**
     * Wrapper for a modifier of an OrderItem record.
     */
    public final class ModifierRow extends ItemCount {
        final ItemModifier modifier;
        public ModifierRow(ItemModifier modifier) {
            // Stores type index 0 and the checkbox row layout; getView reads them back as count
            // and tagId and casts tagId to the layout id.
            super(RowType.MODIFIER_ROW - 1, R.layout.modifier_selector_row);
            this.modifier = modifier;
        }
    }


    /**
     * Row telling that a license is required.
     */
    public final class LicenseRow extends ItemCount {
        public LicenseRow() {
            // Notify the user the license is required.
            super(RowType.LICENSE_ROW - 1, R.layout.license_required);
        }
    }


    /**
     * Wrapper for tags data for an OrderItem (editable).
     */
    public final class TagsRow extends ItemCount {
        /**
         * The same TextHolder is kept in tagsHolder, so edits made in this row are what getTags
         * returns.
         */
        final TextHolder holder;
        public TagsRow(TextHolder holder) {
            super(RowType.TAGS_ROW - 1, R.layout.label_text_row);
            this.holder = holder;
        }
    }


    /**
     * Wrapper for adding a note to an OrderItem (editable).
     */
    public final class NoteRow extends ItemCount {
        final TextHolder holder;
        public NoteRow(TextHolder holder) {
            // Shares its layout with TagsRow; only the type index tells the two apart when
            // binding.
            super(RowType.NOTE_ROW - 1, R.layout.label_text_row);
            this.holder = holder;
        }
    }


    /**
     * Replaced on each rebuildRows, and left untouched when its row is not shown, so getTags and
     * getNote return null until a row has been built.
     */
    private TextHolder tagsHolder;
    private TextHolder noteHolder;

    private final LayoutInflater inflater;
    /**
     * Set once in the constructor; it decides between modifier rows and the license row, and
     * whether getSelectedModifiers reads the edited list or the order item.
     */
    private boolean hasModifierSource;
    private OrderItem orderItem;
    /**
     * Notified after a checkbox writes a new quantity, which only happens while the item is
     * editable.
     */
    public SelectionListener selectionListener;
    /**
     * The list that is shown and that the checkboxes change: empty without a license, a newly
     * merged list when editable, otherwise the list returned by the order item.
     */
    private List<ItemModifier> modifiers;
    public boolean editable; // whether the order item can be changed
    public Context context;


    /**
     * Called when the license button is tapped, before the licenses screen opens; its result is
     * ignored and any exception is only printed.
     */
    public Callable<Integer> licenseCallback;


    /**
     * Copies the edited text into the holder of the currently focused row.
     */
    static final class TextSyncWatcher implements TextWatcher {

        /**
         * Null while no edit row has focus, so text set during binding then writes into no holder.
         */
        TextHolder target;

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // Each change stores the whole current text, so the target always holds the full field
            // content.
            if (target != null) {
                target.text = s.toString();
            }
        }

        @Override
        public void afterTextChanged(Editable s) {}
    }


    /**
     * These are views in the list that are not the available modifiers, but other info regarding the
     * order item: tags, note.
     */
    final class TextHolder {
        /**
         * Starts as the order item's tags or note and then follows the user's edits.
         */
        String text;
        public TextHolder(String text) {
            this.text = text;
        }
    }


    /**
     * A single watcher serves every edit row; it is attached only to the field that has focus, so
     * one holder is written at a time.
     */
    private TextSyncWatcher textWatcher = new TextSyncWatcher();


    public ModifierAdapter(Context context, int themeId, OrderItem orderItem,
            boolean showTags, boolean showNote) {
        // No resource is passed because getView inflates every row itself.
        super(context, -1);

        // The inflater is cloned into a themed context so rows take the given theme, while the
        // plain context is kept for strings and for opening the licenses screen.
        Context themedContext = new ContextThemeWrapper(context, themeId);
        inflater = ((LayoutInflater) themedContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE))
                .cloneInContext(themedContext);
        this.context = context;
        this.orderItem = orderItem;
        // Computed once; the checkbox and row-click listeners check it on every event.
        editable = OrderItemUtils.canEditItem(orderItem);

        // also copy selected modifiers on the item, for their quantity expressed

        final List<Modifier> productModifiers = orderItem.getProduct().getModifierPriceList();
        final List<ItemModifier> itemModifiers = orderItem.getModifiers();

        // has the modifier source (license) been acquired?
        hasModifierSource = LicenseChecker.getValidPremiumLicense() != null;

        // Without a license no modifier rows are shown, and getSelectedModifiers returns the
        // item's modifiers unchanged.
        if (!hasModifierSource) {
            modifiers = new ArrayList<ItemModifier>();
        } else if (editable) {
            // pick properties from the Product, but keep quantities
            modifiers = mergeModifiers(productModifiers, itemModifiers);
        } else {
            modifiers = itemModifiers;
        }

        // Must run after modifiers is set, since it adds one row per entry.
        rebuildRows(showTags, showNote);
    }


    /**
     * Merge properties from a list of {@link Modifier} with a list of {@link ItemModifier}. Only
     * keeps the {@link ItemModifier}s that have an entry in {@link Modifier}.
     */
    private static List<ItemModifier> mergeModifiers(List<Modifier> productModifiers,
            List<ItemModifier> itemModifiers) {
        // Order follows the product list; item modifiers whose names do not appear there are
        // dropped.
        List<ItemModifier> merged = new ArrayList<ItemModifier>();
        if (productModifiers != null && productModifiers.size() > 0) {
            for (Modifier m : productModifiers) {
                // New objects take name, amount and the percentage flag from the product, and only
                // the quantity from the item.
                ItemModifier i = new ItemModifier();
                i.name = m.name;
                i.amount = m.amount;

                // copy the percentage flag from the product modifier
                boolean isPercentage = m.getBooleanParam(Modifier.ParamType.AMOUNT_IS_PERCENTAGE_OF_PRICE);
                i.putParam(Modifier.ParamType.AMOUNT_IS_PERCENTAGE_OF_PRICE, isPercentage);

                // pick the corresponding quantity, otherwise use 0
                i.quantity = findQuantity(m.name, itemModifiers);

                // do not add the modifier if it's not allowed
                boolean canShow = AccessControl.hasRole(UserRoles.Role.GUEST) ?
                        m.getBooleanParam(Modifier.ParamType.VISIBLE_FOR_GUEST_ROLE) : true;

                // A modifier hidden from guests is still kept when the item already uses it, for
                // example with quantity 2; with quantity 0 it is left out.
                if (canShow || i.quantity != 0.0f) {
                    merged.add(i);
                }
            }
        }

        return merged;
    }


    /**
     * Find a modifier in a list that has a name equal to the given text and return its quantity.
     */
    private static float findQuantity(String name, List<ItemModifier> itemModifiers) {
        // Returns the quantity of the first entry with a matching name.
        if (itemModifiers != null && itemModifiers.size() > 0) {
            for (ItemModifier m : itemModifiers) {
                if (name.equals(m.name)) {
                    return m.quantity;
                }
            }
        }

        // Zero means not selected, and is also the result for a null or empty list.
        return 0.0f;
    }


    private void rebuildRows(boolean showTags, boolean showNote) {
        // Clearing first keeps a repeated call from adding duplicate rows.
        clear();

        if (hasModifierSource) {
            for (ItemModifier m : modifiers) {
                add(new ModifierRow(m));
            }
        } else {
            add(new LicenseRow());
        }

        if (showTags) {
            // A fresh holder starts from the order item's stored value, so earlier unsaved edits
            // are replaced.
            tagsHolder = new TextHolder(orderItem.tags);
            add(new TagsRow(tagsHolder));
        }

        if (showNote) {
            noteHolder = new TextHolder(orderItem.note);
            add(new NoteRow(noteHolder));
        }
    }


    @Override
    public int getViewTypeCount() {
        // Four types, matching the stored indices 0 to 3.
        return RowType.getValues().length;
    }


    @Override
    public int getItemViewType(int position) {
        // ListView uses this value to hand getView only a recycled view inflated for the same
        // type.
        return getItem(position).count;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ItemCount item = getItem(position);

        int itemType = item.count;
        ViewHolder holder = null;

        // Views and listeners are created only for a new view; a recycled view brings its holder
        // back through its tag.
        if (convertView == null) {
            if (itemType == RowType.MODIFIER_ROW - 1) {
                // layout resource of the row
                int layoutRes = (Integer) item.tagId;
                holder = new ModifierViewHolder();
                convertView = inflater.inflate(layoutRes, null);
                ((ModifierViewHolder) holder).label = (TextView) convertView.findViewById(R.id.txt_name);
                ((ModifierViewHolder) holder).price = (TextView) convertView.findViewById(R.id.txt_price);
                ((ModifierViewHolder) holder).selectedBox = (CheckBox) convertView.findViewById(R.id.chk_selected);
                ((ModifierViewHolder) holder).selectedBox
                        .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                            @Override
                            public void onCheckedChanged(CompoundButton checkBox, boolean isChecked) {
                                // This also runs when binding changes the checked state, but
                                // payload and tag are set before setChecked, so it acts on the
                                // modifier being bound.
                                if (editable) {
                                    // update underlying modifier
                                    ModifierViewHolder itemHolder = (ModifierViewHolder) checkBox.getTag();
                                    ItemModifier itemModifier = (ItemModifier) itemHolder.payload;
                                    // Checking keeps an existing quantity of 3 as 3 and raises 0
                                    // to 1; unchecking sets 0, which getSelectedModifiers then
                                    // leaves out.
                                    itemModifier.quantity = isChecked ? Math.max(1.0f, itemModifier.quantity) : 0.0f;

                                    if (selectionListener != null) {
                                        selectionListener.onSelectionChanged();
                                    }
                                }
                            }
                        });
                // allow selecting the modifier by tapping anywhere on the row
                convertView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!editable) {
                            return;
                        }

                        // The row's tag is the holder stored when the view was created.
                        ModifierViewHolder holder = (ModifierViewHolder) view.getTag();
                        CheckBox c = holder.selectedBox;
                        // Toggling the checkbox fires its listener, which does the quantity
                        // update.
                        c.setChecked(!c.isChecked());
                    }
                });
            } else if (itemType == RowType.LICENSE_ROW - 1) {
                // layout resource of the row
                int layoutRes = (Integer) item.tagId;
                convertView = inflater.inflate(layoutRes, null);

                // give the license btn an action
                View btn = convertView.findViewById(R.id.btn_app_licenses);
                // The inflated layout may not contain the button, in which case the row has no
                // action.
                if (btn != null) {
                    btn.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (licenseCallback != null) {
                                try {
                                    licenseCallback.call();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            // The licenses screen opens whether the callback is missing, returns
                            // or throws.
                            AppContext.getCallbacks().openAppLicenses(context);
                        }
                    });
                }
            } else if (itemType == RowType.TAGS_ROW - 1
                    || itemType == RowType.NOTE_ROW - 1) {
                // layout resource of the row
                int layoutRes = (Integer) item.tagId;
                holder = new EditRowHolder();
                convertView = inflater.inflate(layoutRes, null);
                ((EditRowHolder) holder).label = (TextView) convertView.findViewById(R.id.label);
                ((EditRowHolder) holder).input = (FormEditText) convertView.findViewById(R.id.text);

                // keep the edited text in sync with the focused row's holder
                ((EditRowHolder) holder).input.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                    @Override
                    public void onFocusChange(View v, boolean hasFocus) {
                        FormEditText edit = (FormEditText) v;

                        // remove target before updating the listener state
                        textWatcher.target = null;
                        edit.removeTextChangedListener(textWatcher);

                        // attach new listener to further update the underlying text
                        if (hasFocus) {
                            edit.addTextChangedListener(textWatcher);
                            EditRowHolder holder = (EditRowHolder) v.getTag();
                            // The holder was set as the field's tag during binding, and its
                            // payload is the row's TextHolder.
                            textWatcher.target = (TextHolder) holder.payload;
                        } else {
                            // validate/highlight errors, since there's no focus now
                            edit.testValidity();
                        }
                    }
                });
            }

            // License rows store a null holder, since their binding step updates nothing.
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        if (itemType == RowType.MODIFIER_ROW - 1) {
            ItemModifier modifier = ((ModifierRow) item).modifier;
            // Reset on every bind because a recycled view may have shown another modifier.
            holder.payload = modifier;
            ((ModifierViewHolder) holder).selectedBox.setTag(holder);
            ((ModifierViewHolder) holder).label.setText(modifier.name);

            // Price shown for a single unit of the modifier, based on the item's selected price
            // amount.
            float price = OrderItemUtils.calculatePrice(orderItem.selectedPriceAmount, modifier, 1);
            ((ModifierViewHolder) holder).price.setText(ValueFormatter.formatCurrency(price));

            ((ModifierViewHolder) holder).selectedBox
                    .setChecked(modifier.quantity > 0);
            ((ModifierViewHolder) holder).selectedBox.setEnabled(editable);
        } else if (itemType == RowType.LICENSE_ROW - 1) {
            // nothing to update
        } else if (itemType == RowType.TAGS_ROW - 1
                || itemType == RowType.NOTE_ROW - 1) {
            // Taken from the row rather than the order item, so text edited earlier survives
            // scrolling and view recycling.
            TextHolder data = null;

            if (itemType == RowType.TAGS_ROW - 1) {
                data = ((TagsRow) item).holder;
            } else if (itemType == RowType.NOTE_ROW - 1) {
                data = ((NoteRow) item).holder;
            }

            // setup row payload
            holder.payload = data;

            // update row with data
            String label;
            if (itemType == RowType.TAGS_ROW - 1) {
                label = context.getString(R.string.tags);
            } else {
                label = context.getString(R.string.note);
            }
            ((EditRowHolder) holder).label.setText(label);

            // attach holder to the edit view so it can be retrieved by its listener
            ((EditRowHolder) holder).input.setTag(holder);

            // add validator
            if (itemType == RowType.TAGS_ROW - 1) {
                ((EditRowHolder) holder).input.addValidator(new AndValidator(OrderItem.Validators.tagsValidators));
            } else if (itemType == RowType.NOTE_ROW - 1) {
                ((EditRowHolder) holder).input.addValidator(new AndValidator(OrderItem.Validators.noteValidators));
            }

            // setup text
            ((EditRowHolder) holder).input.setText(data.text);
            ((EditRowHolder) holder).input.testValidity();

            // setup edit state
            ((EditRowHolder) holder).input.setEnabled(OrderItemUtils.canEditNotes(orderItem));
        }

        return convertView;
    }


    public String getTags() {
        // Null when the tags row was not built.
        return tagsHolder == null ? null : tagsHolder.text;
    }


    public String getNote() {
        return noteHolder == null ? null : noteHolder.text;
    }


    /**
     * Get the list of selected modifiers.
     */
    public List<ItemModifier> getSelectedModifiers() {
        List<ItemModifier> valid;
        // With a license, returns only entries with quantity above 0, in display order.
        if (hasModifierSource) {
            valid = new ArrayList<ItemModifier>();

            if (modifiers != null) {
                for (ItemModifier m : modifiers) {
                    if (m.quantity > 0) {
                        valid.add(m);
                    }
                }
            }
        } else {
            // Without a license the modifiers were never shown, so the item's own list is
            // returned.
            valid = orderItem.getModifiers();
        }

        return valid;
    }
}
