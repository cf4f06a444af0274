/*
 * Supports the slide player: it picks the slides, reads the player's settings and starts playback
 * on screen. TransitionEffect maps numeric effect codes to title string resources and to ViewPager
 * page transformers. TransitionEffectItem wraps an effect so it can be listed as an entity with a
 * key. PlaySlidesParams holds the player settings, which are read from a stored JSON setting, and
 * chooses the slides to show. The usual path is loadParams, then launchSlides, which calls
 * getSlides and then opens either a fullscreen activity or a dialog. scheduleAutoplay runs the
 * same launch later through the shared DelayedActionScheduler.
 */
package com.ixlara.ecat.commonui.helpers;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.SparseArray;

import com.ixlara.ecat.commonui.activity.ItemViewV3SliderFragmentActivity;
import com.ixlara.ecat.core.data.domainentities.BaseEntity;
import com.ixlara.ecat.core.data.domainentities.Folder;
import com.ixlara.ecat.core.data.domainentities.ParamsContainerBase;
import com.ixlara.ecat.core.data.domainentities.UserRoles;
import com.ixlara.ecat.core.data.domainentities.dtos.ItemParamsDTO;
import com.ixlara.ecat.core.data.domainentities.dtos.SettingsDTO;
import com.ixlara.ecat.core.data.domainentities.interfaces.IEntityWithKey;
import com.andreabaccega.formedittextvalidator.EmptyValidator;
import com.andreabaccega.formedittextvalidator.RegexpValidator;
import com.andreabaccega.formedittextvalidator.Validator;
import com.ixlara.md.core.data.domainentities.BaseLicense;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import unnamed.AccessControl;
import unnamed.AppContext;
import unnamed.R;
import unnamed.BusinessHelper;
import unnamed.CoverFlowPageTransformer;
import unnamed.CrossFadePageTransformer;
import unnamed.CubePageTransformer;
import unnamed.DelayedActionScheduler;
import unnamed.EntityRepository;
import unnamed.FadeOutPageTransformer;
import unnamed.FlipHorizontalPageTransformer;
import unnamed.FlipPageTransformer;
import unnamed.FolderUtils;
import unnamed.JsonHelper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import unnamed.LicenseChecker;
import unnamed.MenuManager;
import unnamed.NoOpPageTransformer;
import unnamed.NumericRangeValidator;
import unnamed.PageTransformerBase;
import unnamed.ProductDialogFragment;
import unnamed.RotateDownPageTransformer;
import unnamed.RotateLeftPageTransformer;
import unnamed.RotateRightPageTransformer;
import unnamed.RotateUpPageTransformer;
import unnamed.ScaleFadePageTransformer;
import unnamed.ScalePageTransformer;
import unnamed.SettingsManager;
import unnamed.ShrinkPageTransformer;
import unnamed.Titled;
import unnamed.TranslatePageTransformer;
import unnamed.ZoomInPageTransformer;
import unnamed.ZoomOutPageTransformer;
import unnamed.ZoomOverlapPageTransformer;
import unnamed.ZoomPageTransformer;

public final class SlideHelper {

    /**
     * Three int constants with the values 1, 2 and 3; the protected constructor means only
     * subclasses or classes in this package can construct it.
     */
    public static final class ViewConstants {
        public static final int ONE = 1;
        public static final int TWO = 2;
        public static final int THREE = 3;
        private static final int[] VALUES = { ONE, TWO, THREE };
        // Prevent instantiation of this class.
        protected ViewConstants() {}
    }

    /**
     * Each constant carries a numeric code: UNDEFINED is -1, DEFAULT is 1, RANDOM is 2, and the
     * named effects run from 10 to 27; UNRECOGNIZED_28 to UNRECOGNIZED_40 have no title and no
     * transformer of their own in the switches below.
     */
    public enum TransitionEffect implements Titled {
        UNDEFINED(-1),
        DEFAULT(1),
        RANDOM(2),
        ACCORDION(10),
        BACKGROUND_TO_FOREGROUND(11),
        FOREGROUND_TO_BACKGROUND(12),
        CUBE_IN(13),
        CUBE_OUT(14),
        DEPTH(15),
        FADE(16),
        FLIP_HORIZONTAL(17),
        FLIP_HORIZONTAL_ZOOM_OUT(18),
        FLIP_VERTICAL(19),
        ROTATE_DOWN(20),
        ROTATE_UP(21),
        SCALE_IN_OUT(22),
        STACK(23),
        TABLET(24),
        ZOOM_IN(25),
        ZOOM_OUT(26),
        ZOOM_OUT_SLIDE(27),
        UNRECOGNIZED_28(28),
        UNRECOGNIZED_29(29),
        UNRECOGNIZED_30(30),
        UNRECOGNIZED_31(31),
        UNRECOGNIZED_32(32),
        UNRECOGNIZED_33(33),
        UNRECOGNIZED_34(34),
        UNRECOGNIZED_35(35),
        UNRECOGNIZED_36(36),
        UNRECOGNIZED_37(37),
        UNRECOGNIZED_38(38),
        UNRECOGNIZED_39(39),
        UNRECOGNIZED_40(40);

        /**
         * The code that fromCodeValue looks up and that TransitionEffectItem.getId returns as the
         * item id.
         */
        public int codeValue;
        TransitionEffect(int codeValue) {
            this.codeValue = codeValue;
        }
        /**
         * Enum constants are built before the static initializers run, so values() is already
         * complete here; the static block below fills this map after the map is created, following
         * textual order.
         */
        private static SparseArray<TransitionEffect> codeValueMap = new SparseArray<>(TransitionEffect.values().length);
        /**
         * Reverse lookup by code; for example fromCodeValue(16) gives FADE, while a code with no
         * constant, such as 0 or 5, gives null from SparseArray.get.
         */
        public static TransitionEffect fromCodeValue(int codeValue) {
            return codeValueMap.get(codeValue);
        }
        static {
            // Every constant has a distinct code, so each put adds a new entry and none overwrites
            // another.
            for (TransitionEffect effect : TransitionEffect.values()) {
                codeValueMap.put(effect.codeValue, effect);
            }
        }
        /**
         * Returns the string resource for the effect's display title; the UNRECOGNIZED_* constants
         * fall through to -2, which TransitionEffectItem.toString checks for.
         */
        @Override
        public final int getTitleResId() {
            int titleResId;
            switch (this) {
                case UNDEFINED:
                    titleResId = R.string.undefined;
                    break;
                case DEFAULT:
                    titleResId = R.string.transition_effect_default;
                    break;
                case RANDOM:
                    titleResId = R.string.transition_effect_random;
                    break;

                case ACCORDION:
                    titleResId = R.string.transition_effect_accordion;
                    break;
                case BACKGROUND_TO_FOREGROUND:
                    titleResId = R.string.transition_effect_background_to_foreground;
                    break;
                case FOREGROUND_TO_BACKGROUND:
                    titleResId = R.string.transition_effect_foreground_to_background;
                    break;
                case CUBE_IN:
                    titleResId = R.string.transition_effect_cube_in;
                    break;
                case CUBE_OUT:
                    titleResId = R.string.transition_effect_cube_out;
                    break;
                case DEPTH:
                    titleResId = R.string.transition_effect_depth;
                    break;
                case FADE:
                    titleResId = R.string.transition_effect_fade;
                    break;
                case FLIP_HORIZONTAL:
                    titleResId = R.string.transition_effect_flip_horizontal;
                    break;
                case FLIP_HORIZONTAL_ZOOM_OUT:
                    titleResId = R.string.transition_effect_flip_horizontal_zoom_out;
                    break;
                case FLIP_VERTICAL:
                    titleResId = R.string.transition_effect_flip_vertical;
                    break;
                case ROTATE_DOWN:
                    titleResId = R.string.transition_effect_rotate_down;
                    break;
                case ROTATE_UP:
                    titleResId = R.string.transition_effect_rotate_up;
                    break;
                case SCALE_IN_OUT:
                    titleResId = R.string.transition_effect_scale_in_out;
                    break;
                case STACK:
                    titleResId = R.string.transition_effect_stack;
                    break;
                case TABLET:
                    titleResId = R.string.transition_effect_tablet;
                    break;
                case ZOOM_IN:
                    titleResId = R.string.transition_effect_zoom_in;
                    break;
                case ZOOM_OUT:
                    titleResId = R.string.transition_effect_zoom_out;
                    break;
                case ZOOM_OUT_SLIDE:
                    titleResId = R.string.transition_effect_zoom_out_slide;
                    break;

                // -2 is a marker for "no title" and is never passed to resource lookup by
                // toString.
                default:
                    titleResId = -2;
                    break;
            }
            return titleResId;
        }
        /**
         * Builds a new transformer instance on every call; this switch alone decides which
         * transformer class belongs to each effect.
         */
        public final ViewPager.PageTransformer getPageTransformer() {
            PageTransformerBase transformer;
            switch (this) {
                case ACCORDION:
                    transformer = new ZoomPageTransformer();
                    break;
                case BACKGROUND_TO_FOREGROUND:
                    transformer = new ZoomOutPageTransformer();
                    break;
                case FOREGROUND_TO_BACKGROUND:
                    transformer = new ZoomInPageTransformer();
                    break;
                case CUBE_IN:
                    transformer = new RotateLeftPageTransformer();
                    break;
                case CUBE_OUT:
                    transformer = new RotateRightPageTransformer();
                    break;
                case DEPTH:
                    transformer = new FadeOutPageTransformer();
                    break;
                case FADE:
                    transformer = new CrossFadePageTransformer();
                    break;
                case FLIP_HORIZONTAL:
                    transformer = new FlipHorizontalPageTransformer();
                    break;
                case FLIP_HORIZONTAL_ZOOM_OUT:
                    transformer = new CubePageTransformer();
                    break;
                case FLIP_VERTICAL:
                    transformer = new FlipPageTransformer();
                    break;
                case ROTATE_DOWN:
                    transformer = new RotateDownPageTransformer();
                    break;
                case ROTATE_UP:
                    transformer = new RotateUpPageTransformer();
                    break;
                case SCALE_IN_OUT:
                    transformer = new ScalePageTransformer();
                    break;
                case STACK:
                    transformer = new TranslatePageTransformer();
                    break;
                case TABLET:
                    transformer = new CoverFlowPageTransformer();
                    break;
                case ZOOM_IN:
                    transformer = new ScaleFadePageTransformer();
                    break;
                case ZOOM_OUT:
                    transformer = new ZoomOverlapPageTransformer();
                    break;
                case ZOOM_OUT_SLIDE:
                    transformer = new ShrinkPageTransformer();
                    break;
                // UNDEFINED, DEFAULT, RANDOM and every UNRECOGNIZED_* code get a transformer that
                // does nothing, so this method never makes a random choice.
                default:
                    transformer = new NoOpPageTransformer();
                    break;
            }
            return transformer;
        }
    }

    public static String PLAY_SLIDES_PARAMS_KEY_NAME = "PLAY_SLIDES_PARAMS_KEY";

    /**
     * Returns a new list of 18 transformers, one for each named effect from ACCORDION (10) to
     * ZOOM_OUT_SLIDE (27) in code order; the list has no entries for UNDEFINED, DEFAULT, RANDOM or
     * the unrecognized codes.
     */
    public static List<ViewPager.PageTransformer> getPageTransformers() {
        List<ViewPager.PageTransformer> transformerList = new ArrayList<>();
        transformerList.add(TransitionEffect.ACCORDION.getPageTransformer());
        transformerList.add(TransitionEffect.BACKGROUND_TO_FOREGROUND.getPageTransformer());
        transformerList.add(TransitionEffect.FOREGROUND_TO_BACKGROUND.getPageTransformer());
        transformerList.add(TransitionEffect.CUBE_IN.getPageTransformer());
        transformerList.add(TransitionEffect.CUBE_OUT.getPageTransformer());
        transformerList.add(TransitionEffect.DEPTH.getPageTransformer());
        transformerList.add(TransitionEffect.FADE.getPageTransformer());
        transformerList.add(TransitionEffect.FLIP_HORIZONTAL.getPageTransformer());
        transformerList.add(TransitionEffect.FLIP_HORIZONTAL_ZOOM_OUT.getPageTransformer());
        transformerList.add(TransitionEffect.FLIP_VERTICAL.getPageTransformer());
        transformerList.add(TransitionEffect.ROTATE_DOWN.getPageTransformer());
        transformerList.add(TransitionEffect.ROTATE_UP.getPageTransformer());
        transformerList.add(TransitionEffect.SCALE_IN_OUT.getPageTransformer());
        transformerList.add(TransitionEffect.STACK.getPageTransformer());
        transformerList.add(TransitionEffect.TABLET.getPageTransformer());
        transformerList.add(TransitionEffect.ZOOM_IN.getPageTransformer());
        transformerList.add(TransitionEffect.ZOOM_OUT.getPageTransformer());
        transformerList.add(TransitionEffect.ZOOM_OUT_SLIDE.getPageTransformer());
        return transformerList;
    }

    /**
     * Builds 20 items in display order, with RANDOM placed before DEFAULT even though its code is
     * higher, followed by the 18 named effects.
     */
    public static List<TransitionEffectItem> getTransitionEffectItems() {
        List<TransitionEffectItem> items = new ArrayList<>();

        for (TransitionEffect te : new TransitionEffect[] { // UNDEFINED and the unrecognized codes are left out.
                TransitionEffect.RANDOM,
                TransitionEffect.DEFAULT,
                TransitionEffect.ACCORDION,
                TransitionEffect.BACKGROUND_TO_FOREGROUND,
                TransitionEffect.FOREGROUND_TO_BACKGROUND,
                TransitionEffect.CUBE_IN,
                TransitionEffect.CUBE_OUT,
                TransitionEffect.DEPTH,
                TransitionEffect.FADE,
                TransitionEffect.FLIP_HORIZONTAL,
                TransitionEffect.FLIP_HORIZONTAL_ZOOM_OUT,
                TransitionEffect.FLIP_VERTICAL,
                TransitionEffect.ROTATE_DOWN,
                TransitionEffect.ROTATE_UP,
                TransitionEffect.SCALE_IN_OUT,
                TransitionEffect.STACK,
                TransitionEffect.TABLET,
                TransitionEffect.ZOOM_IN,
                TransitionEffect.ZOOM_OUT,
                TransitionEffect.ZOOM_OUT_SLIDE, }) {
            items.add(new TransitionEffectItem(te));
        }
        return items;
    }

    /**
     * Exposes a TransitionEffect through IEntityWithKey so that code working with keyed entities
     * can list it; the key is the effect's code value.
     */
    public static class TransitionEffectItem implements IEntityWithKey {
        public TransitionEffect transitionEffect;

        @Override
        public final int getId() {
            return transitionEffect.codeValue;
        }
        @Override
        public final void setId(int id) {
            // The id comes from the wrapped effect, so the item cannot be given a different id.
            throw new UnsupportedOperationException("Not implemented yet");
        }
        public TransitionEffectItem(TransitionEffect transitionEffect) {
            this.transitionEffect = transitionEffect;
        }
        @Override
        public String toString() {
            // Calls getTitleResId twice; for -2 it returns the literal text, and otherwise it
            // resolves the string through the application context. Every item from
            // getTransitionEffectItems has a title, so the literal appears only for items built
            // directly from an UNRECOGNIZED_* effect.
            return transitionEffect.getTitleResId() == -2 ? "Unrecognized" : AppContext.getApplication().getString(transitionEffect.getTitleResId());
        }
    }

    /**
     * Creates a new set of three validators on each call, reading each error message from the
     * application resources. The regular expression accepts any run of digits, dots, commas and
     * minus signs: "1,5" and "-2.0" pass, "1e5" fails. Because the pattern also matches the empty
     * string, empty input is rejected by the EmptyValidator instead.
     */
    public static final class FieldValidators {
        public static Validator[] getValidators() {
            return new Validator[] {
                    new EmptyValidator(AppContext.getApplication().getString(R.string.empty_field_error_message)),
                    new RegexpValidator(AppContext.getApplication().getString(R.string.invalid_characters_error_message), "([0-9]|[\\.\\,\\-])*"),
                    new NumericRangeValidator(AppContext.getApplication().getString(R.string.invalid_numeric_range_error_message)),
            };
        }

    }

    /**
     * Ignores the boolean from launchSlides, so when there are no slides nothing is opened and the
     * caller is not told.
     */
    public static void startSlideshow(FragmentActivity activity, SettingsDTO.SettingType settingType) {
        SlideHelper.PlaySlidesParams params = loadParams(settingType);
        SlideHelper.launchSlides(activity, params);
    }

    /**
     * Returns true when something was opened and false when there were no slides to show.
     */
    public static boolean launchSlides(final FragmentActivity activity, final PlaySlidesParams params) {
        boolean launch = true;

        // Cancels whatever the shared scheduler has pending before any checks, so an earlier
        // scheduled launch is dropped even when this call ends up showing nothing.
        DelayedActionScheduler.getInstance().cancel();

        // getSlides queries the repository on every call; with an empty result nothing is opened
        // and the method returns false.
        if (params.getSlides().size() > 0) {
            // Fullscreen needs both the FULLSCREEN flag and a fullscreen license; if either is
            // missing, the params go to the dialog instead.
            boolean fullscreenLicensed = LicenseChecker.getLicense(BaseLicense.LicenseTypeEnum.SHOW_FULLSCREEN_SLIDE_PLAYER) != null;
            if (params.getBooleanParam(PlaySlidesParams.ParamType.FULLSCREEN) && fullscreenLicensed) {
                Intent intent = ItemViewV3SliderFragmentActivity.createIntent(activity, params);
                // With NO_HISTORY the player activity is not kept in the back stack once the user
                // leaves it.
                intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                activity.startActivity(intent);
            } else {
                // Serializes with a plain Gson instead of toString, so the params = getParams()
                // step and the whole-number formatting of toString do not apply to this JSON.
                ProductDialogFragment.showDialog(activity, BusinessHelper.getThemeResId(), new Gson().toJson(params));
            }
        } else {
            launch = false;
        }

        return launch;
    }

    /**
     * Never returns null: if the setting is null or empty, if parsing throws, or if parsing gives
     * null, a new PlaySlidesParams is returned instead.
     */
    public static PlaySlidesParams loadParams(SettingsDTO.SettingType settingType) {
        String paramsJson = SettingsManager.getSettingValue(settingType);
        SlideHelper.PlaySlidesParams params = null;

        if (!TextUtils.isEmpty(paramsJson)) {
            try {
                params = new Gson().fromJson(paramsJson, SlideHelper.PlaySlidesParams.class);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (params == null) {
            params = new SlideHelper.PlaySlidesParams();
        }
        return params;
    }

    /**
     * Does nothing unless AUTOPLAY is true; with the value from getParent that flag is false.
     */
    public static void scheduleAutoplay(final FragmentActivity activity, SettingsDTO.SettingType settingType) {

        // Start the slide player once the autoplay delay has passed.
        final PlaySlidesParams params = loadParams(settingType);

        if (params.getBooleanParam(PlaySlidesParams.ParamType.AUTOPLAY)) {

            // The delay is cast from long to int, so it must stay within int range; the value from
            // getParent is 10000 ms.
            DelayedActionScheduler.getInstance().schedule((int) params.getLongParam(PlaySlidesParams.ParamType.AUTOPLAY_DELAY_MILLIS), new Runnable() {
                @Override
                public final void run() {
                    boolean runCompleted = false;
                    try {
                        runCompleted = launchSlides(activity, params);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // A launch that throws is treated as finished, so a launch that keeps
                        // failing is not rescheduled over and over.
                        runCompleted = true;
                    }
                    if(!runCompleted)
                    {
                        // Reached only when launchSlides returned false, meaning there were no
                        // slides; the scheduler is then asked to try again.
                        DelayedActionScheduler.getInstance().reschedule();
                    }
                }
            });
        }
    }

    /**
     * Any user holding the GUEST or ANONYMOUS role may not play slides; every other user may.
     */
    public static boolean isSlideshowAllowed() {
        return !AccessControl.hasRole(UserRoles.Role.GUEST) && !AccessControl.hasRole(UserRoles.Role.ANONYMOUS);
    }

    /**
     * Loads and parses the stored params on each call only to read the SHORTCUT_NAME value.
     */
    public static String getShortcutName(SettingsDTO.SettingType settingType) {
        PlaySlidesParams params = loadParams(settingType);
        String shortCutName = params.getStringParam(PlaySlidesParams.ParamType.SHORTCUT_NAME);
        return shortCutName;
    }

    /**
     * Player settings container. Values are reached through ParamType keys, getParent supplies a
     * parent container, and getSlides turns the settings into the list of entities to show.
     */
    public static class PlaySlidesParams extends ParamsContainerBase {

        public PlaySlidesParams() {
        }

        /**
         * Builds a new container on every call. It reads the application resources and the
         * application-level container each time, so values copied from the application reflect the
         * moment of the call.
         */
        @Override
        protected final ParamsContainerBase getParent() {
            ParamsContainerBase parent = new ParamsContainerBase();

            // With a null category GUID, the category branch of getSlides finds no folder and
            // returns an empty list.
            parent.putParam(ParamType.CATEGORY_GUID, null);

            parent.putParam(ParamType.INCLUDE_ALL_ITEMS, true);
            parent.putParam(ParamType.INCLUDE_ITEMS_FROM_CATEGORY, false);
            parent.putParam(ParamType.INCLUDE_TAGGED_ITEMS, false);

            parent.putParam(ParamType.AUTOPLAY, false);
            parent.putParam(ParamType.AUTOPLAY_DELAY_MILLIS, 10 * 1000); // 10 seconds.
            parent.putParam(ParamType.FULLSCREEN, false);

            // OrderConstants.THREE - 1 evaluates to 2.
            parent.putParam(ParamType.WHAT_TO_SHOW_ON_CLICK_OVER_SLIDE, OrderConstants.THREE - 1);

            parent.putParam(ParamType.TIP_TO_USER_FOR_EXITING_SLIDE_PLAYER_MESSAGE, AppContext.getApplication().getString(R.string.click_on_screen_to_exit_slide_player));
            // ModeConstants.THREE - 1 evaluates to 2, which equals TipPosition.CENTER.
            parent.putParam(ParamType.TIP_TO_USER_FOR_EXITING_SLIDE_PLAYER_POSITION, ModeConstants.THREE - 1);
            // 20 * 1000 gives a tip delay of 20000 ms.
            parent.putParam(ParamType.TIP_TO_USER_FOR_EXITING_SLIDE_PLAYER_DELAY, 20 * 1000);

            // The values below are copied from the application-level item settings, so the
            // player's image, video, timing and text flags follow them unless a slide-player value
            // is set.
            ParamsContainerBase applicationSettings = AppContext.getAppCore().getParent();

            parent.putParam(ParamType.SHOW_IMAGE, applicationSettings.getBooleanParam(ItemParamsDTO.ParamType.SHOW_IMAGE));
            parent.putParam(ParamType.SHOW_VIDEO, applicationSettings.getBooleanParam(ItemParamsDTO.ParamType.SHOW_VIDEO));
            parent.putParam(ParamType.TRANSITION_EFFECT_CODE_VALUE, applicationSettings.getLongParam(ItemParamsDTO.ParamType.TRANSITION_EFFECT_CODE_VALUE));
            parent.putParam(ParamType.TRANSITION_DELAY_MILLIS, applicationSettings.getLongParam(ItemParamsDTO.ParamType.TRANSITION_DELAY_MILLIS));
            parent.putParam(ParamType.SLIDE_DELAY_MILLIS, applicationSettings.getLongParam(ItemParamsDTO.ParamType.SLIDE_DELAY_MILLIS));
            parent.putParam(ParamType.SHOW_NAME, applicationSettings.getBooleanParam(ItemParamsDTO.ParamType.SHOW_NAME));
            parent.putParam(ParamType.SHOW_DESCRIPTION, applicationSettings.getBooleanParam(ItemParamsDTO.ParamType.SHOW_DESCRIPTION));
            parent.putParam(ParamType.SHOW_PRICE, applicationSettings.getBooleanParam(ItemParamsDTO.ParamType.SHOW_PRICE));

            return parent;
        }

        /**
         * Category selection takes precedence: if INCLUDE_ITEMS_FROM_CATEGORY is true, tagged
         * items are not considered, even when INCLUDE_TAGGED_ITEMS is also true. When both flags
         * are false, the items under the root folder are used. INCLUDE_ALL_ITEMS is not read here.
         */
        public final List<BaseEntity> getSlides() {
            List<BaseEntity> slides;

            if (getBooleanParam(ParamType.INCLUDE_ITEMS_FROM_CATEGORY)) {

                String categoryGuid = getStringParam(ParamType.CATEGORY_GUID);
                Folder folder = null;
                // A null GUID, or a GUID that matches no folder, gives an empty list, which makes
                // launchSlides return false.
                if (categoryGuid != null) {
                    folder = EntityRepository.getByGuid(Folder.class, categoryGuid);
                }
                if (folder == null) {
                    slides = new ArrayList<>();
                }
                else {
                    slides = MenuManager.getMenuItemList(folder, MenuManager.ItemListFilter.ITEMS, true);
                }
            }
            else if (getBooleanParam(ParamType.INCLUDE_TAGGED_ITEMS)) {
                // The tag string is passed through unchanged, and sorting is turned off for this
                // list.
                slides = MenuManager.getCatalogItemList(getStringParam(ParamType.FILTERING_TAGS), SettingsDTO.ItemListSort.DISABLED);
            }
            else {
                slides = MenuManager.getMenuItemList(FolderUtils.getRootFolder(), MenuManager.ItemListFilter.ITEMS, false);
            }
            return slides;
        }

        @Override
        public String toString() {
            // Refreshes the params field from getParams before serializing, so the JSON shows the
            // values as getParams returns them.
            params = getParams();
            // Write whole numbers without a ".0" suffix in the JSON text.
            return createWholeNumberGson().toJson(this);
        }

        /**
         * Writes a Double that holds a whole value as an integer, so 10000.0 becomes 10000 while
         * 2.5 stays 2.5. A value such as 1e20 is clamped by longValue, fails the equality check
         * and stays a double.
         */
        private static Gson createWholeNumberGson() {
            return new GsonBuilder().registerTypeAdapter(Double.class, new JsonSerializer<Double>() {
                @Override
                public JsonElement serialize(Double src, Type typeOfSrc, JsonSerializationContext context) {
                    return src == (double) src.longValue() ? new JsonPrimitive(src.longValue()) : new JsonPrimitive(src);
                }
            }).create();
        }

        /**
         * Each constant's code, written as a string by getKey, is the key it is stored under; for
         * example AUTOPLAY uses "13". Declaration order does not follow code order, and every code
         * is distinct.
         */
        public enum ParamType implements IParam {

            INCLUDE_ALL_ITEMS(3),
            INCLUDE_ITEMS_FROM_CATEGORY(4),
            INCLUDE_TAGGED_ITEMS(5),
            CATEGORY_GUID(7),
            FILTERING_TAGS(8),

            AUTOPLAY(13),
            AUTOPLAY_DELAY_MILLIS(14),
            FULLSCREEN(15),

            SHORTCUT_NAME(16),

            SHOW_AUTHOR_COMPANY_WEBSITE(19),

            WHAT_TO_SHOW_ON_CLICK_OVER_SLIDE(20),

            TIP_TO_USER_FOR_EXITING_SLIDE_PLAYER_MESSAGE(21),
            TIP_TO_USER_FOR_EXITING_SLIDE_PLAYER_POSITION(22),
            TIP_TO_USER_FOR_EXITING_SLIDE_PLAYER_DELAY(23),

            SHOW_IMAGE(17),
            SHOW_VIDEO(18),
            TRANSITION_EFFECT_CODE_VALUE(12),
            TRANSITION_DELAY_MILLIS(1),
            SLIDE_DELAY_MILLIS(2),
            SHOW_NAME(9),
            SHOW_DESCRIPTION(10),
            SHOW_PRICE(11);
            ;

            /**
             * Changing a code changes the key string, so values written under the old key are no
             * longer found under this constant.
             */
            private int mCodeValue;
            ParamType(int codeValue) {
                this.mCodeValue = codeValue;
            }
            /**
             * Reverse map from code to constant, filled by the static block below after the
             * constants exist.
             */
            private static SparseArray<ParamType> codeValueMap = new SparseArray<>(ParamType.values().length);
            static {
                for (ParamType pt : ParamType.values()) {
                    codeValueMap.put(pt.mCodeValue, pt);
                }
            }
            @Override
            public final String getKey() {
                return String.valueOf(mCodeValue);
            }

        }

        /**
         * Three int constants with the values 1, 2 and 3; TipPosition builds on them, and
         * getParent derives the default tip position from ModeConstants.THREE.
         */
        public static final class ModeConstants {
            public static final int ONE = 1;
            public static final int TWO = 2;
            public static final int THREE = 3;
            private static final int[] VALUES = { ONE, TWO, THREE };
            // Prevent instantiation of this class.
            protected ModeConstants() {}
        }

        /** Where the exit tip shows: the positions the settings offer, top to bottom. */
        public static final class TipPosition {
            /**
             * TOP, CENTER and BOTTOM map to 1, 2 and 3, matching ModeConstants.
             */
            public static final int TOP = ModeConstants.ONE;
            public static final int CENTER = ModeConstants.TWO;
            public static final int BOTTOM = ModeConstants.THREE;
            private TipPosition() {}
        }

        /**
         * Three int constants with the values 1, 2 and 3; getParent derives the default click
         * action from OrderConstants.THREE - 1, which is 2.
         */
        public static final class OrderConstants {
            public static final int ONE = 1;
            public static final int TWO = 2;
            public static final int THREE = 3;
            private static final int[] VALUES = { ONE, TWO, THREE };
            // Prevent instantiation of this class.
            protected OrderConstants() {}
        }

    }
}
