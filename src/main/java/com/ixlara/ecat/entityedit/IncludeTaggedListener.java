/*
 * Enables the tag input only while the include-tagged box is checked; helper.views must be
 * assigned before the box changes.
 */
package com.ixlara.ecat.entityedit;

import android.widget.CompoundButton;

public final class IncludeTaggedListener implements CompoundButton.OnCheckedChangeListener {
    final CategoryEditHelper helper;

    public IncludeTaggedListener(CategoryEditHelper helper) {
        this.helper = helper;
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        this.helper.views.tagsInput.setEnabled(isChecked);
    }
}
