/*
 * Edits a Table used as an order location. populateViews loads it by tableId or creates a new one,
 * validate checks the name and description fields, and applyToEntity writes name, description and
 * availability status back. Only photo results are handled: camera, gallery and crop results go to
 * whichever of the two optional PhotoPickers is active. saveState stores the entity class and id
 * with picker state, and onDetach releases and clears both pickers.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.andreabaccega.widget.FormEditText;
import com.ixlara.ecat.core.data.domainentities.BaseEntity;
import com.ixlara.ecat.core.data.domainentities.Table;
import com.ixlara.ecat.core.data.domainentities.interfaces.IEntityWithImage;

public class OrderLocationEditor implements EntityEditor {
    private static final String logTag = OrderLocationEditor.class.getSimpleName();

    /**
     * Zero means a new Table; populateViews then skips loading and leaves the form fields as the
     * layout sets them.
     */
    public int tableId;

    /**
     * checkBox2 in this holder is the availability toggle: checked maps to UNAVAILABLE, unchecked
     * to AVAILABLE.
     */
    public RowHolders.CheckRowHolder views;
    public PhotoPicker primaryPhoto;
    public PhotoPicker secondaryPhoto;

    //
    // EntityEditor implementation
    //

    @Override
    public final void saveState(Bundle bundle) {
        bundle.putSerializable("ENTITY_CLASS", Table.class);
        // Only the class and id are saved here, plus picker state; typed form text is not written
        // to the bundle.
        bundle.putInt("ID_PARAMETER", tableId);

        if (primaryPhoto != null) {
            primaryPhoto.saveState(bundle);
        }
        if (secondaryPhoto != null) {
            secondaryPhoto.saveState(bundle);
        }
    }

    @Override
    public final int getLayoutId() {
        return R.layout.order_location_edit;
    }

    @Override
    public final String getTitle(FragmentActivity activity) {
        return activity.getString(R.string.order_location);
    }

    @Override
    public final PhotoPicker getLeftAction() {
        return primaryPhoto;
    }

    @Override
    public final boolean isLeftEnabled() {
        // False when there is no primary picker; otherwise true only once that picker reports
        // changed images.
        return primaryPhoto != null && primaryPhoto.imagesChanged;
    }

    @Override
    public final PhotoPicker getRightAction() {
        return secondaryPhoto;
    }

    @Override
    public final boolean isRightEnabled() {
        return secondaryPhoto != null && secondaryPhoto.imagesChanged;
    }

    @Override
    public final void handleResult(
            FragmentActivity activity, int requestCode, int resultCode, Intent intent) {
        // Clearing isActive on both pickers keeps a later photo result from going to an abandoned
        // operation.
        if (resultCode == Activity.RESULT_CANCELED) {
            // Canceled

            // Cancel all current photo operations
            if (primaryPhoto != null) {
                primaryPhoto.isActive = false;
            }
            if (secondaryPhoto != null) {
                secondaryPhoto.isActive = false;
            }

        } else if (resultCode == Activity.RESULT_OK) {
            // Result accepted

            Bundle bundle = intent == null ? null : intent.getExtras();

            // Only the three photo codes are handled, with the primary picker tried first; other
            // codes, and results other than OK or CANCELED, have no effect.
            switch (requestCode) {
            case 259:
                // Crop result
                if (primaryPhoto != null && primaryPhoto.isActive) {
                    primaryPhoto.handleCropResult(intent);
                } else if (secondaryPhoto != null && secondaryPhoto.isActive) {
                    secondaryPhoto.handleCropResult(intent);
                }
                break;
            case 257:
                // Photo taken
                if (primaryPhoto != null && primaryPhoto.isActive) {
                    // No bitmap is copied between pickers here, unlike in ItemEditor.
                    primaryPhoto.loadPhotoFromFile();
                } else if (secondaryPhoto != null && secondaryPhoto.isActive) {
                    secondaryPhoto.loadPhotoFromFile();
                }
                break;
            case 258:
                // Image picked
                if (primaryPhoto != null && primaryPhoto.isActive) {
                    primaryPhoto.onPickedImage(intent);
                } else if (secondaryPhoto != null && secondaryPhoto.isActive) {
                    secondaryPhoto.onPickedImage(intent);
                }
                break;
            default:
                break;
            }
        }
    }

    @Override
    public final void populateViews(FragmentActivity activity) {
        // Fill values
        Table tableTmp;
        if (tableId != 0) {
            tableTmp = (Table) EntityRepository.getById(Table.class, tableId);

            views.nameView.setText(tableTmp.name);
            views.descriptionView.setText(tableTmp.description);
            // The box is checked only when the stored status code maps to UNAVAILABLE.
            views.checkBox2.setChecked(Table.OrderLocationStatus.fromCode(tableTmp.status) == Table.OrderLocationStatus.UNAVAILABLE);
        } else {
            // A new Table is created but not saved; the text fields keep what the layout shows.
            tableTmp = new Table();
        }

        // Save to views
        views.entity = tableTmp;

        // Photo view
        if (primaryPhoto != null) {
            // views.entity is set before the pickers receive it, and the cast requires Table to
            // implement IEntityWithImage.
            IEntityWithImage entityWithImage = (IEntityWithImage) views.entity;
            primaryPhoto.setEntity(views.entity, entityWithImage.getImage());
        }
        if (secondaryPhoto != null) {
            IEntityWithImage entityWithImage = (IEntityWithImage) views.entity;
            secondaryPhoto.setEntity(views.entity, entityWithImage.getImage());
        }
    }

    @Override
    public final boolean validate() {
        boolean valid = true;
        // &= does not short-circuit, so both fields are tested even if the first fails.
        valid &= ((FormEditText) views.nameView).testValidity();
        valid &= ((FormEditText) views.descriptionView).testValidity();
        return valid;
    }

    @Override
    public final void applyToEntity(BaseEntity baseEntity) throws Exception {
        // Only name, description and status are copied; images and id are not touched here.
        Table applyToEntity = (Table) baseEntity;
        applyToEntity.name = views.nameView.getText().toString();
        applyToEntity.description = views.descriptionView.getText().toString();
        applyToEntity.setStatus(views.checkBox2.isChecked()
                ? Table.OrderLocationStatus.UNAVAILABLE : Table.OrderLocationStatus.AVAILABLE);
    }

    @Override
    public final void reset() {
        if (primaryPhoto != null) {
            primaryPhoto.refreshImage();
        }
        if (secondaryPhoto != null) {
            secondaryPhoto.refreshImage();
        }
    }

    @Override
    public final void onDetach(FragmentActivity activity) {
        // Tells release whether the activity is finishing, then clears the field so later null
        // checks skip it.
        if (primaryPhoto != null) {
            primaryPhoto.release(activity.isFinishing());
            primaryPhoto = null;
        }
        if (secondaryPhoto != null) {
            secondaryPhoto.release(activity.isFinishing());
            secondaryPhoto = null;
        }
    }
}
