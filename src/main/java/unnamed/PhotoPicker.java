/*
 * Manages the picture shown in one ImageView for an entity. It shows either the entity's stored
 * image or an item-type icon, and lets the user replace the picture by camera or picked image,
 * with optional cropping and rotation. Camera results reach loadPhotoFromFile and picked images
 * reach onPickedImage; both go through processImage, which either starts a crop (finished by
 * handleCropResult) or decodes the image directly. Every path that produces a picture ends in
 * applyBitmap. applyBitmap keeps the bitmap, shows a transformed copy and sets imagesChanged,
 * which makes refreshImage draw local state instead of the entity image. currentPhotoPath and
 * bitmap carry state between these calls and across recreation through saveState and restoreState.
 */
package unnamed;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.camera.CropImage;
import com.ixlara.ecat.core.data.domainentities.BaseEntity;
import com.ixlara.ecat.core.data.domainentities.EntityImage;
import com.ixlara.ecat.core.data.domainentities.interfaces.ICatalogItem;
import com.ixlara.ecat.core.image.ResourceFromEntityImage;
import com.ixlara.ecat.core.widgets.AsyncImageView;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class PhotoPicker {
    private static final String TAG = PhotoPicker.class.getSimpleName();
    /**
     * Used for permission checks, resources, broadcasts and starting activities; release sets it
     * to null.
     */
    private Activity activity;
    /**
     * Must be an AsyncImageView whenever refreshImage runs with imagesChanged set, because that
     * branch casts it.
     */
    private ImageView imageView;

    private EntityImage.ClientImageType imageType;
    private Drawable placeholder;
    /**
     * When true, processImage sends images to cropping and takePicture fails on storage errors.
     * When false, images are decoded directly and a storage error only clears the photo path.
     */
    private boolean usesExternalStorage;
    /**
     * Picks the folder under the app storage dir where camera temp files are created.
     */
    private DirectoryResolver photoStorageResolver;
    /**
     * Comes from the catalogItemType argument; setEntity reads icon type and color from the entity
     * only when this is set.
     */
    private boolean hasEntity;

    /**
     * Set by applyBitmap and setIconColor. Decides whether refreshImage shows the entity image or
     * the local bitmap or icon.
     */
    public boolean imagesChanged;
    /**
     * Cleared by applyBitmap and kept through saveState and restoreState; nothing in this class
     * sets it to true.
     */
    public boolean imagesDeleted;
    public ItemTypes.ItemType itemType;
    public Integer iconColor;
    /**
     * Cleared by applyBitmap and kept through saveState and restoreState.
     */
    public boolean isActive;

    /**
     * True when the caller passed no placeholder. refreshImage then shows the item-type icon for
     * UNDEFINED instead of the placeholder.
     */
    private boolean usingDefaultPlaceholder;

    // placeHolder may be null; the icon of the default item type is used then.
    public PhotoPicker(Activity activity,
                ImageView imageView, EntityImage.ClientImageType imageType, boolean usesExternalStorage,
                Drawable placeHolder,
                ItemTypes.ItemType defaultItemType, boolean catalogItemType) {

        this.activity = activity;
        this.imageView = imageView;
        this.imageType = imageType;
        this.usesExternalStorage = usesExternalStorage;
        this.hasEntity = catalogItemType;

        // Substituting UNDEFINED for null means getIcon below and setEntity's fallback never see a
        // null type.
        defaultItemType = defaultItemType == null
                ? ItemTypes.ItemType.UNDEFINED
                : defaultItemType;

        if (placeHolder == null) {
            this.usingDefaultPlaceholder = true;
            this.placeholder = DrawableHelper.loadThemedDrawable(
                    activity,
                    defaultItemType.getIcon(true),
                    false);
        } else {
            this.usingDefaultPlaceholder = false;
            this.placeholder = placeHolder;
        }

        this.defaultType = defaultItemType;
        Drawable localDefaultDrawable = DrawableHelper.loadThemedDrawable(
                activity,
                defaultItemType.getIcon(true),
                false);
        this.placeholder = placeHolder == null
                ? localDefaultDrawable
                : placeHolder;

        // On FROYO and later the picture folder comes from PicturesResolver, otherwise from
        // DcimResolver.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
            this.photoStorageResolver = new PicturesResolver();
        } else {
            this.photoStorageResolver = new DcimResolver();
        }
    }

    /**
     * Fallback type that setEntity uses when the entity has neither a client image nor a catalog
     * icon.
     */
    public ItemTypes.ItemType defaultType;
    /**
     * Example: for an entity that is not an ICatalogItem and whose image has an empty cache key,
     * itemType starts as CUSTOM with color 0 and then becomes defaultType. If the image has a
     * cache key, itemType stays CUSTOM.
     */
    public final void setEntity(BaseEntity entity, EntityImage entityImage) {
        this.entity = entity;
        this.entityImage = entityImage;

        ICatalogItem catalogItem;
        // Catalog icon data is used only when the entity implements ICatalogItem and the picker
        // was built for catalog items.
        if (entity instanceof ICatalogItem && this.hasEntity) {
            catalogItem = (ICatalogItem) entity;
            itemType = ItemTypes.ItemType.fromCode(catalogItem.getIconImageType());
            iconColor = catalogItem.getIconImageColor();
        } else {
            itemType = ItemTypes.ItemType.CUSTOM;
            iconColor = 0;
        }
        // without a client image the default item type is shown
        itemType = TextUtils.isEmpty(new ResourceFromEntityImage(this.entityImage,
                imageType).getCacheKey())
                && itemType == ItemTypes.ItemType.CUSTOM
                ? defaultType
                : itemType;
    }

    /**
     * When imagesChanged is false, the entity image is loaded with the placeholder and itemType is
     * ignored. Otherwise the view is reset and one of three branches draws local state.
     */
    public final void refreshImage() {
        if (!imagesChanged) {
            ImageViewHelper.setEntityImage(imageView, entity, entityImage, imageType, placeholder);
        } else {
            ((AsyncImageView) imageView).reset();
            // A CUSTOM type shows the local bitmap, or the placeholder when there is none.
            if (itemType == ItemTypes.ItemType.CUSTOM) {
                ImageViewHelper.setBitmapOrDefault(
                        imageView,
                        placeholder,
                        bitmap,
                        imageType);
            }
            else if (itemType == ItemTypes.ItemType.UNDEFINED && !usingDefaultPlaceholder) {
                // UNDEFINED with a caller-supplied placeholder shows only that placeholder.
                ImageViewHelper.setBitmapOrDefault(
                        imageView,
                        placeholder,
                        null,
                        imageType);
            }
            else {
                // Every other type shows its icon resource tinted with iconColor.
                ImageViewHelper.setResourceImage(imageView,
                        itemType.getIcon(true), iconColor);
            }
        }
    }

    public final void setIconColor(Integer iconColorId) {
        // Compares values safely when either side is null, so a redraw happens only on a real
        // change. Example: null to null does nothing; null to 5 sets 5 and refreshes.
        if (this.iconColor == null ? iconColorId != null : !this.iconColor.equals(iconColorId)) {
            this.iconColor = iconColorId;
            imagesChanged = true;
            refreshImage();
        }
    }

    private BaseEntity entity;
    /**
     * Path of the photo in progress. processImage stops early while it is null, and applyBitmap,
     * release and a cancelled crop chooser clear it.
     */
    private String currentPhotoPath;
    private EntityImage entityImage;

    /**
     * Returns false when permissions were requested or an error was shown. The caller must call
     * again after the user grants permissions.
     */
    public final boolean takePicture(Activity navigator) {
        // On API 16 and later, camera and both storage permissions are requested together with
        // request code 1 when any of them is missing.
        if (Build.VERSION.SDK_INT >= 16
                && (ContextCompat.checkSelfPermission(this.activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this.activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this.activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
            ActivityCompat.requestPermissions(this.activity,
                    new String[]{Manifest.permission.CAMERA
                            , Manifest.permission.READ_EXTERNAL_STORAGE
                            , Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    1);
            return false;
        }

        Intent takePictureIntent = null;
        try {
            try {
                // Create an image file name
                String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
                        .format(new Date());
                // Produces a prefix like IMG_<date>_<time>_. createTempFile adds a unique number
                // and the .jpg suffix.
                String imageFileName = "IMG_" + timeStamp + "_";
                // This IOException falls into the inner catch below, just like failures to create
                // the file.
                if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
                    throw new IOException("External storage is not mounted READ/WRITE.");
                }
                // The folder comes from the resolver chosen in the constructor, applied to the app
                // storage dir.
                File dataDir = this.photoStorageResolver.resolve(AppBootstrap
                        .getAppContext().getStorageDir());
                // Always returns false in case when directory already exists
                boolean isCreated = dataDir.mkdirs();

                // mkdirs can return false for a folder that already exists, so only a false result
                // for a missing folder counts as a failure. A null folder makes createTempFile use
                // the system temp folder.
                if (!isCreated && !dataDir.exists()) {
                    Logger.logWarnFormat(TAG, "Failed to create directory \"" + dataDir.getAbsolutePath() + "\".");
                    dataDir = null;
                }

                File photoTempFile;
                // Storage permissions are checked again here with request code 2. Without them no
                // file or intent is made and the path stays null.
                if (Build.VERSION.SDK_INT >= 16 && (ContextCompat.checkSelfPermission(this.activity,
                        Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                        || ContextCompat.checkSelfPermission(this.activity,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
                    ActivityCompat.requestPermissions(this.activity,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            2);
                    photoTempFile = null;
                } else {
                    photoTempFile = File.createTempFile(imageFileName,
                            ".jpg", dataDir);
                }
                this.currentPhotoPath = photoTempFile != null
                        ? photoTempFile.getAbsolutePath()
                        : null;

                if (photoTempFile != null) {
                    takePictureIntent = new Intent(
                            MediaStore.ACTION_IMAGE_CAPTURE);
                    this.currentPhotoPath = photoTempFile.getAbsolutePath();
                    // These flags let the camera app write the photo through the content Uri.
                    takePictureIntent
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    // The camera writes its output to this Uri, which points at the temp file that
                    // loadPhotoFromFile later reads.
                    Uri photoURI = ImageCacheHelper.getUriForFile(photoTempFile);
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                }
            } catch (IOException e) {
                Logger.logError(TAG, e);
                // When external storage is required, a replacement message is thrown, which the
                // outer IOException handler shows in a dialog.
                if (usesExternalStorage)
                    throw new IOException(
                            "An external storage is needed to store temporary images.");
                // Otherwise capture continues with no file path.
                this.currentPhotoPath = null;
            }
            // A missing camera permission alone is requested here with request code 3.
            if (Build.VERSION.SDK_INT >= 16 && ContextCompat.checkSelfPermission(this.activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this.activity,
                        new String[]{Manifest.permission.CAMERA},
                        3);
                return false;
            }
            // The camera result arrives at the activity with request code 257.
            if (takePictureIntent != null)
                navigator.startActivityForResult(takePictureIntent, 257);
            return true;
        } catch (ActivityNotFoundException e) {
            // Thrown when no installed app handles ACTION_IMAGE_CAPTURE.
            DialogHelper.showTypedDialog(navigator, navigator
                            .getString(R.string.warning),
                    "Could not find an application to take a picture from a camera.",
                    R.attr.mdIcActionWarning, null);
        } catch (IOException e) {
            DialogHelper.showTypedDialog(navigator,
                    navigator.getString(R.string.warning),
                    e.getMessage(), R.attr.mdIcActionWarning, null);
        } catch (Exception e) {
            // Any other failure is shown as a generic error dialog.
            DialogHelper.showError(navigator, e);
        }
        return false;
    }

    /**
     * Reads the file that takePicture prepared. With a null path, new File throws
     * NullPointerException, which the catch logs, reports and shows.
     */
    public final void loadPhotoFromFile() {
        try {
            Uri uri = ImageCacheHelper.getUriForFile(new File(
                    currentPhotoPath));
            processImage(uri, true);
        } catch (Throwable e) {
            Logger.logError(TAG, e);
            AppInitializer.reportSilentException(e);
            ErrorHandler.showThrowable(activity, e);
        }
    }

    public Bitmap bitmap;
    /**
     * Handles an image returned by a picker Intent. A missing data Uri is reported and shown as a
     * not-found error.
     */
    public final void onPickedImage(final Intent data) {
        final Uri uri = data.getData();
        if (uri == null) {
            AppInitializer.reportSilentException(
                    new Exception("intent.getData() was null.\n\n" + data.toUri(Intent.URI_INTENT_SCHEME)));
            ErrorHandler.showThrowable(activity,
                    new Exception(activity.getString(R.string.error_resource_not_found)));
            return;
        }
        // processImage stops early unless this path is non-null.
        this.currentPhotoPath = uri.getPath();
        try {
            processImage(uri, false);
        } catch (Throwable e) {
            Logger.logError(TAG, e);
            AppInitializer.reportSilentException(e);
            ErrorHandler.showThrowable(activity, e);
        }
    }

    /**
     * Camera files are announced to the media scanner first. Then the image is either sent to
     * cropping or decoded, and shown right away.
     */
    private void processImage(final Uri uri, final boolean isCamera)
            throws Throwable {
        if (currentPhotoPath == null)
            return;

        // The broadcast asks the media scanner to index the new camera file.
        if (isCamera) {
            String f = currentPhotoPath;
            String action = "android.intent.action.MEDIA_SCANNER_SCAN_FILE";
            File fileToScan = new File(f);
            Intent mediaScanIntent = new Intent(action);
            Uri contentUri = ImageCacheHelper.getUriForFile(fileToScan);
            mediaScanIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                    Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            mediaScanIntent.setData(contentUri);

            activity.sendBroadcast(mediaScanIntent);
        }

        // The crop result comes back later through handleCropResult. The direct path applies the
        // bitmap immediately.
        if (usesExternalStorage) {
            startCrop(uri);
        } else {
            recycleBitmap();
            try {
                // The image is decoded at a reduced sample size bounded by ImageManager's source
                // size, which limits memory use.
                ImageManager.ImageSize imageSize = ImageManager.getSourceSize();
                bitmap = ImageViewHelper.decodeSampledUri(activity,
                        uri, imageSize.width, imageSize.height);
            } catch (Exception e) {
                throw e;
            }
            applyBitmap(bitmap);

        }
    }

    /**
     * Rotates the current picture by angle degrees and shows the result as a new local bitmap.
     */
    public final void rotateImage(final float angle) {
        // A CUSTOM picture without a live bitmap is loaded from the image cache using the entity
        // image's cache key and server image type.
        if (itemType == ItemTypes.ItemType.CUSTOM && (this.bitmap == null || this.bitmap.isRecycled())) {
            EntityImage.ServerImageType imageType = ImageManager.toServerType(this.imageType);
            this.bitmap = ImageManager.findCachedBitmap(
                    new ResourceFromEntityImage(this.entityImage, this.imageType).getCacheKey(), imageType, null);
        }
        Bitmap bm = this.bitmap;
        // With no usable bitmap the call does nothing.
        if (bm == null || bm.isRecycled())
            return;

        Matrix matrix = new Matrix();
        matrix.postRotate(angle);

        // Builds a new bitmap from the whole source with the rotation matrix applied. Filtering
        // smooths the result at angles other than right angles.
        Bitmap rotatedBitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(),
                bm.getHeight(), matrix, true);
        // The source bitmap is recycled before the rotated one replaces it.
        recycleBitmap();

        this.applyBitmap(rotatedBitmap);
    }

    /**
     * The built-in crop writes to getCropFile, so the result is decoded from that file. An
     * external crop app returns the bitmap in the "data" extra because startCrop sets return-data.
     * Both paths rely on useBuiltInCrop having the same value as when the crop was started.
     */
    public final void handleCropResult(final Intent data) {
        Bitmap bitmap;
        recycleBitmap();
        if (useBuiltInCrop) {
            bitmap = BitmapFactory.decodeFile(getCropFile().getAbsolutePath());

        } else {
            final Bundle extras = data.getExtras();
            bitmap = (Bitmap) extras.get("data");

        }
        applyBitmap(bitmap);

    }

    /**
     * The bitmap passes through a 256 by 256 CENTER_CROP ImageScaleTransform before it is applied.
     */
    public final void setRoundedBitmap(final Bitmap bitmap) {
        Bitmap roundedBitmap = new ImageScaleTransform(256, 256,
                ImageView.ScaleType.CENTER_CROP).transform(
                bitmap);

        this.applyBitmap(roundedBitmap);
    }

    /**
     * The untransformed bitmap is kept, so saving, rotating and refreshing work from the source.
     * The view shows a copy transformed for its own size and image type.
     */
    private void applyBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        // The transform parameters come from the view's size and this picker's image type.
        ImageManager.ImageParams params = new ImageManager.ImageParams(new ImageManager.ImageSize(imageView), imageType);
        Bitmap transofrmed = ImageManager.applyTransform(bitmap, params
                );
            // The view's previous drawables are released before the new bitmap is set.
            ImageViewHelper.releaseViewDrawables(imageView);
            imageView.setImageBitmap(transofrmed);

        // reset links
        this.imagesDeleted = false;
        // The new picture counts as a custom image, so the icon color is reset to 0 and
        // refreshImage shows the bitmap.
        this.itemType = ItemTypes.ItemType.CUSTOM;
        this.iconColor = 0;
        this.imagesChanged = true;
        this.currentPhotoPath = null;
        this.isActive = false;
    }

    /**
     * Static switch shared by all pickers. When true, startCrop and handleCropResult use the
     * bundled CropImage activity and its file; when false, they use external crop apps and the
     * returned data.
     */
    private static boolean useBuiltInCrop = true;

    /**
     * If storage permission is missing, permissions are requested with code 2 and no crop starts;
     * the user has to pick again.
     */
    private void startCrop(final Uri imageUri)
            throws Exception {
        if (Build.VERSION.SDK_INT >= 16 && (ContextCompat.checkSelfPermission(this.activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this.activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
            ActivityCompat.requestPermissions(this.activity,
                    new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    2);
        } else {
            // The path is set from the Uri so the crop flow has a current photo.
            this.currentPhotoPath = imageUri.getPath();
            Intent intent;
            if (useBuiltInCrop) {
                intent = getCropIntent(imageUri);
                // Crop results arrive with request code 259 and are handled by handleCropResult.
                this.activity.startActivityForResult(intent, 259);
            } else {
                String title = this.activity
                        .getString(R.string.choose_crop_app);
                String errorText = this.activity
                        .getString(R.string.can_not_find_image_crop_app);
                final ArrayList<IntentMenuItem> intentList = new ArrayList<IntentMenuItem>();
                Intent cropIntent = new Intent("com.android.camera.action.CROP");
                cropIntent.setType("image/*");
                List<ResolveInfo> list = this.activity.getPackageManager()
                        .queryIntentActivities(cropIntent, 0);
                int size = list.size();
                // No installed app handles the crop action, so only a short toast appears.
                if (size == 0) {
                    Toast.makeText(this.activity, errorText,
                            Toast.LENGTH_SHORT).show();
                } else {
                    cropIntent.setData(imageUri);
                    // Asks for a square 256 by 256 crop returned as bitmap data in the result.
                    cropIntent.putExtra("outputX", 256);
                    cropIntent.putExtra("outputY", 256);
                    cropIntent.putExtra("aspectX", 1);
                    cropIntent.putExtra("aspectY", 1);
                    cropIntent.putExtra("scale", true);
                    cropIntent.putExtra("return-data", true);

                    // With exactly one crop app, that app is started directly without a chooser.
                    if (size == 1) {
                        Intent i = new Intent(cropIntent);
                        ResolveInfo res = list.get(0);

                        i.setComponent(new ComponentName(
                                res.activityInfo.packageName,
                                res.activityInfo.name));
                        this.activity.startActivityForResult(i,
                                259);

                    } else {
                        // Each crop app gets its own labelled, icon-bearing copy of the intent
                        // aimed at its activity.
                        for (ResolveInfo res : list) {
                            final IntentMenuItem item = new IntentMenuItem();
                            item.label = this.activity
                                    .getPackageManager()
                                    .getApplicationLabel(
                                            res.activityInfo.applicationInfo);
                            item.icon = this.activity
                                    .getPackageManager()
                                    .getApplicationIcon(
                                            res.activityInfo.applicationInfo);
                            item.intent = new Intent(cropIntent);
                            item.intent
                                    .setComponent(new ComponentName(
                                            res.activityInfo.packageName,
                                            res.activityInfo.name));
                            intentList.add(item);
                        }
                        // The chooser dialog and its adapter use the wrapped context.
                        final Context iContext = DialogHelper.wrapDialogContext(activity);
                        MenuItemAdapter adapter = new MenuItemAdapter(iContext,
                                intentList
                        );

                        AlertDialog.Builder builder = new AlertDialog.Builder(iContext);
                        builder.setTitle(title);

                        builder.setAdapter(adapter,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(
                                            DialogInterface dialog, int item) {
                                        // The position of the clicked item indexes intentList,
                                        // which follows the order of the query results.
                                        Intent i = intentList.get(item).intent;
                                        activity.startActivityForResult(
                                                i,
                                                259);
                                    }
                                });
                        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling the chooser clears the path, so no crop is considered
                                // in progress.
                                currentPhotoPath = null;
                                dialog.dismiss();
                            }
                        });

                        final AlertDialog alert = builder.create();

                        alert.show();
                    }
                }
            }
        }
    }

    /**
     * One fixed file in the app's private files dir. Each crop overwrites the last, and
     * handleCropResult reads the same path.
     */
    private File getCropFile() {
        return new File(activity.getFilesDir(), "cropped_image.jpg");
    }

    /**
     * Copies every CropOptions field into the extras CropImage reads. The output goes to the crop
     * file's Uri and the source image is the intent data.
     */
    private Intent getCropIntent(Uri imageUri) {
        Uri uri = ImageCacheHelper.getUriForFile(getCropFile());
        CropOptions options = new CropOptions(uri);
        // Only the outline color and the source Uri differ from the CropOptions defaults.
        options.outlineColor = 0xFF03A9F4;
        options.sourceUri = imageUri;
        Intent intent = new Intent(activity, CropImage.class);
        intent.putExtra("aspectX", options.aspectX);
        intent.putExtra("aspectY", options.aspectY);
        intent.putExtra("outputX", options.outputX);
        intent.putExtra("outputY", options.outputY);
        intent.putExtra("output", options.output);
        intent.putExtra("scale", options.scale);
        intent.putExtra("scaleUpIfNeeded", options.scaleUpIfNeeded);
        intent.putExtra("noFaceDetection", options.noFaceDetection);
        intent.putExtra("circleCrop", options.circleCrop);
        intent.putExtra("outputFormat", options.outputFormat);
        intent.putExtra("outputQuality", options.outputQuality);
        intent.putExtra("outlineColor", options.outlineColor);
        intent.putExtra("outlineCircleColor", options.outlineCircleColor);
        if (options.data != null) {
            intent.putExtra("data", options.data);
        }
        if (options.sourceUri != null) {
            intent.setData(options.sourceUri);
        }
        // Lets the crop activity read the source and write the output through content Uris.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return intent;
    }

    /**
     * Each key gets the image type's name appended, so several pickers in one activity keep
     * separate entries.
     */
    private final static String IMAGES_HAVE_BEEN_CHANGED_KEY = "IMAGES_HAVE_BEEN_CHANGED_KEY";
    private final static String BITMAP_STORAGE_KEY = "BITMAP_STORAGE_KEY";
    private final static String CURRENT_PHOTO_PATH_KEY = "CURRENT_PHOTO_PATH_KEY";
    private final static String IMAGES_HAVE_BEEN_DELETED_KEY = "IMAGES_HAVE_BEEN_DELETED_KEY";
    private final static String IS_ACTIVE_KEY = "IS_ACTIVE_KEY";
    private final static String ICON_IMAGE_TYPE_KEY = "ICON_IMAGE_TYPE_KEY";
    private final static String ICON_IMAGE_COLOR_KEY = "ICON_IMAGE_COLOR_KEY";


    /**
     * itemType must be set, by setEntity, applyBitmap or restoreState, before this runs, because
     * its code is read.
     */
    public final void saveState(final Bundle savedInstanceState) {
        savedInstanceState.putParcelable(BITMAP_STORAGE_KEY + imageType.name(), this.bitmap);
        savedInstanceState.putBoolean(IMAGES_HAVE_BEEN_CHANGED_KEY + imageType.name(), this.imagesChanged);
        savedInstanceState.putBoolean(IMAGES_HAVE_BEEN_DELETED_KEY + imageType.name(), this.imagesDeleted);
        savedInstanceState.putBoolean(IS_ACTIVE_KEY + imageType.name(), this.isActive);
        savedInstanceState.putString(CURRENT_PHOTO_PATH_KEY + imageType.name(), this.currentPhotoPath);
        savedInstanceState.putInt(ICON_IMAGE_TYPE_KEY + imageType.name(), this.itemType.code);
        savedInstanceState.putInt(ICON_IMAGE_COLOR_KEY + imageType.name(), this.iconColor);
    }

    /**
     * A null bundle leaves the picker unchanged. Missing entries read as false, 0 or null, and a
     * type code is mapped back with fromCode.
     */
    public final void restoreState(final Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            this.bitmap = savedInstanceState.getParcelable(
                    BITMAP_STORAGE_KEY + imageType.name());
            this.imagesChanged = savedInstanceState.getBoolean(
                    IMAGES_HAVE_BEEN_CHANGED_KEY + imageType.name());
            this.imagesDeleted = savedInstanceState.getBoolean(
                    IMAGES_HAVE_BEEN_DELETED_KEY + imageType.name());
            this.isActive = savedInstanceState.getBoolean(
                    IS_ACTIVE_KEY + imageType.name());
            this.currentPhotoPath = savedInstanceState.getString(
                    CURRENT_PHOTO_PATH_KEY + imageType.name());
            this.itemType = ItemTypes.ItemType.fromCode(savedInstanceState.getInt(
                    ICON_IMAGE_TYPE_KEY + imageType.name()));
            this.iconColor = savedInstanceState.getInt(
                    ICON_IMAGE_COLOR_KEY + imageType.name());
            // The restored state is redrawn at once, so the view must still be attached.
            refreshImage();
        }
    }

    /**
     * Drops the references to the view, activity and resolver. After this the methods that use
     * them can no longer be called.
     */
    public final void release(boolean releaseDrawables) {
        if (releaseDrawables)
            this.recycleBitmap();
        this.imageView = null;
        this.currentPhotoPath = null;
        this.photoStorageResolver = null;
        this.activity = null;
    }

    /**
     * Recycling frees the bitmap's pixel memory. After this the field is null, so nothing keeps a
     * recycled bitmap.
     */
    public final void recycleBitmap() {
        if (this.bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }
        // This only asks the VM to run a collection.
        System.gc();
    }

}
