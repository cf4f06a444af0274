/*
 * Connects an image-editor row layout to a PhotoPicker: it finds the label, the image, and the
 * edit and remove buttons, creates the picker, and returns it for the caller to keep. Tapping the
 * image or the edit button opens a list dialog of options built from the picker's state at that
 * moment. Each option either changes picker fields and refreshes it, or opens the camera or the
 * gallery and marks the picker active. The remove button puts the picker back to its default type
 * and color. ImageEditOption gives each option its title, and runWithLicenseCheck runs an action
 * and reports any failure it throws.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixlara.ecat.commonui.adapter.EnhancedListAdapter;
import com.ixlara.ecat.core.data.domainentities.EntityImage;

import java.util.ArrayList;
import java.util.List;
import android.app.Activity;
import java.util.concurrent.Callable;

public final class ImageEditorHelper
        extends SyncGuard {

    /**
     * label_res_id may be null, which keeps the layout's own label. allow_use_built_in_images
     * controls whether the built-in gallery and color options are offered.
     */
    public static PhotoPicker bindImageEditor(final FragmentActivity host,
                                              View image_editor,
                                              Integer label_res_id,
                                              Drawable default_image,
                                              EntityImage.ClientImageType tag,
                                              boolean create_if_does_not_exists,
                                              boolean allow_use_built_in_images,
                                              final ItemTypes.ItemType default_type) {

        // The row may be hidden in the layout, so it is made visible before it is bound.
        image_editor.setVisibility(View.VISIBLE);

        FormViewHolders.IconRowHolder image_editor_holder = new FormViewHolders.IconRowHolder();
        image_editor_holder.text = ((TextView) image_editor.findViewById(R.id.lbl_image));
        image_editor_holder.icon = (ImageView) image_editor.findViewById(R.id.image);
        // view1 is the edit button and view2 the remove button; the listeners below depend on this
        // mapping.
        image_editor_holder.view1 = image_editor.findViewById(R.id.btn_edit_image);
        image_editor_holder.view2 = image_editor.findViewById(R.id.btn_remove_image);

        PickerStyler.applyBackground(image_editor_holder.view1, PickerStyler.createBackground(host, android.R.color.transparent));
        PickerStyler.applyBackground(image_editor_holder.view2, PickerStyler.createBackground(host, android.R.color.transparent));

        if (label_res_id != null) {
            image_editor_holder.text.setText(label_res_id);
        }

        // The picker draws into the row's icon view, so refreshImage updates what the user sees.
        final PhotoPicker picker = new PhotoPicker(host,
                image_editor_holder.icon,
                tag,
                create_if_does_not_exists,
                default_image,
                default_type,
                allow_use_built_in_images);

        // One listener is shared by the edit button and the image itself, so tapping either opens
        // the same options.
        View.OnClickListener onClickListener = new View.OnClickListener() {

            @Override
            public void onClick(final View v) {

                Context context = Navigator.wrapDialogContext(host);

                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(R.string.edit_image);
                LayoutInflater inflater = LayoutInflater.from(context);
                View view = inflater.inflate(R.layout.list_dialog, null);
                builder.setView(view);

                ListView lv = (ListView) view.findViewById(R.id.list);
                // The options are rebuilt on every tap, so they follow picker.itemType as it is at
                // that moment.
                List<EnhancedListAdapter.Item> source = new ArrayList<EnhancedListAdapter.Item>();

                source.add(new EnhancedListAdapter.Item(ImageEditOption.TAKE_IMAGE_FROM_CAMERA));
                source.add(new EnhancedListAdapter.Item(ImageEditOption.SELECT_IMAGE_FROM_GALLERY));

                // Rotation is offered only for CUSTOM and color only for other types, so the two
                // never appear together. Example with built-in images allowed: CUSTOM gives
                // camera, gallery, rotate right, rotate left and built-in, which is five rows; any
                // other type gives camera, gallery, built-in and color, which is four rows.
                if (picker.itemType == ItemTypes.ItemType.CUSTOM) {
                    source.add(new EnhancedListAdapter.Item(ImageEditOption.ROTATE_RIGHT_IMAGE_90_DEGREES));
                    source.add(new EnhancedListAdapter.Item(ImageEditOption.ROTATE_LEFT_IMAGE_90_DEGREES));
                }
                if (allow_use_built_in_images) {
                    source.add(new EnhancedListAdapter.Item(ImageEditOption.SELECT_IMAGE_FROM_BUILT_IN_GALLERY));
                }
                if (allow_use_built_in_images && picker.itemType != ItemTypes.ItemType.CUSTOM) {
                    source.add(new EnhancedListAdapter.Item(ImageEditOption.CHANGE_IMAGE_COLOR));
                }
                lv.setAdapter(new EnhancedListAdapter(host, source, R.layout.item_selectable_row));

                final AlertDialog dialog = builder.create();

                dialog.show();

                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                        // The dialog is dismissed first, so the follow-up picker or activity is
                        // not opened on top of it.
                        dialog.dismiss();

                        EnhancedListAdapter.Item item = (EnhancedListAdapter.Item) (parent.getAdapter().getItem(position));

                        if (item.type == ImageEditOption.SELECT_IMAGE_FROM_BUILT_IN_GALLERY) {

                            // The icon picker opens on the current type. Choosing the same type
                            // changes nothing; choosing a different one sets it, marks the images
                            // as changed, and refreshes the view.
                            IconPickerDialog iconPickerDialog = IconPickerDialog.newInstance(picker.itemType);
                            iconPickerDialog.setOnIconSelectedListener(
                                    new IconPickerDialog.OnIconSelectedListener() {
                                        @Override
                                        public void onIconSelected(ItemTypes.ItemType selected_icon_type) {
                                            if (picker.itemType != selected_icon_type) {
                                                picker.itemType = selected_icon_type;
                                                picker.imagesChanged = true;
                                                picker.refreshImage();
                                            }
                                        }
                                    });
                            iconPickerDialog.show(host.getSupportFragmentManager(), "");

                        } else if (item.type == ImageEditOption.CHANGE_IMAGE_COLOR) {

                            // An iconColor of 0 stands for the default color, so the real default
                            // is preselected in its place. Example: with iconColor 0, the palette
                            // opens on getDefaultColor(host).
                            int _selected_color =
                                    picker.iconColor == 0 ? DrawableHelper.getDefaultColor(host) : picker.iconColor;

                            // The palette puts the default color first, followed by eight resource
                            // colors.
                            ColorPickerDialog cpd =
                                    ColorPickerDialog.newInstance(
                                            R.string.pick_from_predefined_colors,
                                            new int[]{DrawableHelper.getDefaultColor(host),
                                                    host.getResources().getColor(R.color.brick_100),
                                                    host.getResources().getColor(R.color.gray_100),
                                                    host.getResources().getColor(R.color.fuchsia_100),
                                                    host.getResources().getColor(R.color.blue_100),
                                                    host.getResources().getColor(R.color.violet_100),
                                                    host.getResources().getColor(R.color.green_100),
                                                    host.getResources().getColor(R.color.orange_100),
                                                    host.getResources().getColor(R.color.red_100)},
                                            _selected_color,
                                            3, !false);

                            cpd.setColorSelectionListener(new ColorPickerDialog.ColorSelectionListener() {

                                @Override
                                public void onColorSelected(int _selected_color) {
                                    // the default color is stored as 0
                                    if (_selected_color == DrawableHelper.getDefaultColor(host)) {
                                        // Mapping the default back to 0 keeps a single stored
                                        // value for the default color, even if the resolved
                                        // default color changes later.
                                        picker.setIconColor(Integer.valueOf(0));
                                    } else {
                                        picker.setIconColor(Integer.valueOf(_selected_color));
                                    }
                                }
                            });
                            cpd.show(host.getSupportFragmentManager(), null);

                        } else if (item.type == ImageEditOption.SELECT_IMAGE_FROM_LOADED_IMAGES) {

                            // no action for loaded images

                        } else if (item.type == ImageEditOption.TAKE_IMAGE_FROM_CAMERA) {

                            // isActive is set once the capture has been launched, so the picker is
                            // known to be waiting for a result.
                            picker.takePicture(host);
                            picker.isActive = true;

                        } else if (item.type == ImageEditOption.SELECT_IMAGE_FROM_GALLERY) {

                            Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                            Intent pickIntent = Intent.createChooser(i, host.getString(R.string.complete_action_using));
                            // The chosen image comes back to the host's onActivityResult under
                            // request code 258, so that handler must check for the same code.
                            host.startActivityForResult(pickIntent, 258);
                            picker.isActive = true;

                        } else if (item.type == ImageEditOption.ROTATE_RIGHT_IMAGE_90_DEGREES) {

                            // Positive degrees rotate right and negative degrees rotate left. This
                            // is offered only while the type is CUSTOM.
                            picker.rotateImage(90f);

                        } else if (item.type == ImageEditOption.ROTATE_LEFT_IMAGE_90_DEGREES) {

                            picker.rotateImage(-90f);
                        }
                    }
                });
            }
        };
        image_editor_holder.view1.setOnClickListener(onClickListener);
        image_editor_holder.icon.setOnClickListener(onClickListener);

        image_editor_holder.view2.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // Removing an image frees the bitmap, flags the images as deleted, and
                        // resets the type and color. refreshImage then shows the default, and
                        // imagesChanged makes the change count as an edit.
                        picker.recycleBitmap();
                        picker.imagesDeleted = true;
                        picker.itemType = picker.defaultType;
                        picker.iconColor = 0;
                        picker.imagesChanged = true;
                        picker.refreshImage();
                    }
                });

        // The caller keeps the returned picker to read its flags and pass results to it; the
        // listeners above share this same instance.
        return picker;
    }

    /**
     * Options shown in the edit dialog. The titles come from getTitleResId, and the list adapter
     * shows them in the order they were added.
     */
    public enum ImageEditOption implements Titled {

        SELECT_IMAGE_FROM_BUILT_IN_GALLERY,
        CHANGE_IMAGE_COLOR,
        SELECT_IMAGE_FROM_LOADED_IMAGES,
        TAKE_IMAGE_FROM_CAMERA,
        SELECT_IMAGE_FROM_GALLERY,
        ROTATE_RIGHT_IMAGE_90_DEGREES,
        ROTATE_LEFT_IMAGE_90_DEGREES;

        @Override
        public final int getTitleResId() {
            switch (this) {
                case SELECT_IMAGE_FROM_BUILT_IN_GALLERY: {
                    return R.string.select_image_from_built_in_gallery;
                }
                case CHANGE_IMAGE_COLOR: {
                    return R.string.change_image_color;
                }
                case SELECT_IMAGE_FROM_LOADED_IMAGES: {
                    return R.string.select_image_from_loaded_images;
                }
                case TAKE_IMAGE_FROM_CAMERA: {
                    return R.string.take_image_from_camera;
                }
                case SELECT_IMAGE_FROM_GALLERY: {
                    return R.string.select_image_from_gallery;
                }
                case ROTATE_RIGHT_IMAGE_90_DEGREES: {
                    return R.string.rotate_right_90_degrees;
                }
                case ROTATE_LEFT_IMAGE_90_DEGREES: {
                    return R.string.rotate_left_90_degrees;
                }
                default: {
                    // Every constant has its own case, so -2 is returned only for a constant added
                    // later without a title.
                    return -2;
                }
            }
        }
    }

    /**
     * Runs a screen's action whose licence test is inside it (it shows the warning itself when the
     * licence is missing). An error from the action is shown; then onFailure runs, if given.
     */
    public static void runWithLicenseCheck(Activity activity, Callable<?> action, Callable<?> onFailure) {
        try {
            action.call();
        } catch (Exception ex) {
            DialogHelper.showError(activity, ex);
            // onFailure runs only after an error has already been shown. An error thrown by
            // onFailure itself is logged, not shown, and nothing extra runs when the action
            // succeeds.
            if (onFailure != null) {
                try {
                    onFailure.call();
                } catch (Exception e) {
                    Logger.logError(ImageEditorHelper.class.getSimpleName(), e);
                }
            }
        }
    }
}
