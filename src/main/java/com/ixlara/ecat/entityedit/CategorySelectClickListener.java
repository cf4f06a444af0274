/*
 * When the category picker is clicked, opens the catalog browser in selector style, limited to
 * categories, passing the helper's current parent and the folder stored in the view's tag. It uses
 * request code 514, which CategoryEditHelper.handleResult turns into the new parent.
 */
package com.ixlara.ecat.entityedit;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import com.ixlara.ecat.commonui.fragment.CatalogBrowserFragmentActivity;
import com.ixlara.ecat.core.data.domainentities.Folder;

import unnamed.MenuManager;

public final class CategorySelectClickListener implements View.OnClickListener {
    final CategoryEditHelper helper;
    final FragmentActivity activity;
    public CategorySelectClickListener(CategoryEditHelper helper, FragmentActivity activity) {
        this.helper = helper;
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        final Folder selectedCategory = (Folder) v.getTag();

        Intent intent;
        // Invoke the CatalogBrowserFragmentActivity.
        intent = CatalogBrowserFragmentActivity.createIntent(this.activity, this.helper.category, selectedCategory,
                CatalogBrowserFragmentActivity.BrowserStyle.SELECTOR, MenuManager.ItemListFilter.CATEGORIES);

        this.activity.startActivityForResult(intent, 514);
    }
}
