/*
 * Maps a catalog product to an ORMLite table and gives lazily parsed views over its JSON text
 * columns. Prices, modifier prices and extra parameters are stored as serialized strings. Their
 * getters parse them on first use and keep the results in transient caches, which clearCache
 * drops, while setParams writes both the cache and the column. The image and folder are foreign
 * references that pass through EntityRepository on every read and write. Parceling carries only
 * the id, and the nested Validators and ProductStatus supply the form rules and the int codes kept
 * in status.
 */
package com.ixlara.ecat.core.data.domainentities;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Patterns;
import android.util.SparseArray;

import com.ixlara.ecat.core.data.domainentities.dtos.ItemParamsDTO;
import com.ixlara.ecat.core.data.domainentities.dtos.ProductDTO;
import com.ixlara.ecat.core.data.domainentities.interfaces.ICatalogItem;
import com.ixlara.ecat.core.data.domainentities.interfaces.IDto;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppInitializer;
import unnamed.R;
import com.andreabaccega.formedittextvalidator.EmptyValidator;
import unnamed.EntityRepository;
import com.andreabaccega.formedittextvalidator.Validator;
import unnamed.JsonHelper;
import com.andreabaccega.formedittextvalidator.RegexpValidator;
import unnamed.Titled;

@DatabaseTable
public class Product extends BaseEntity
        implements ICatalogItem
{
    private static final long serialVersionUID = -4512074687853373401L;

    @DatabaseField(index = true)
    public String name;

    @DatabaseField
    public String description;

    @DatabaseField
    public int customOrdering;

    @DatabaseField
    public String priceArraySerialized;

    @DatabaseField
    public String modifierPriceArraySerialized;

    @DatabaseField
    public String code;

    @DatabaseField
    public String visible;

    @DatabaseField
    public String allowOrdering;

    @DatabaseField
    public String videoTitle;

    @DatabaseField
    public String videoUrl;

    @DatabaseField
    public int status;

    @DatabaseField
    public int iconImageType;

    @DatabaseField
    public int iconImageColor;

    @DatabaseField
    public String tags;

    /**
     * JSON of an ItemParamsDTO; setParams updates it together with mParamsCached.
     */
    @DatabaseField
    public String paramsSerialized;

    /**
     * This and folder are foreign columns: as ORMLite loads them without auto-refresh, they hold
     * only the related row's id, which is why getImage and getFolder pass them through
     * EntityRepository.refreshEntity.
     */
    @DatabaseField(canBeNull = true, foreign = true)
    private EntityImage image;

    @DatabaseField(canBeNull = true, foreign = true)
    private Folder folder;

    /**
     * Null means not yet parsed; transient, so it is never persisted.
     */
    public transient List<Price> mPriceListCached;

    public transient List<Modifier> mModifierPriceListCached;

    /**
     * A reference to a ItemParamsDTO object containing additional information about the item
     * that doesn't have a default DB table column
     */
    public transient ItemParamsDTO mParamsCached;

    /**
     * Resets the three parsed caches after the base cache, so the next getter re-parses the
     * current serialized columns; call it whenever those columns are changed directly.
     */
    @Override
    public final void clearCache()
    {
        super.clearCache();
        this.mPriceListCached = null;
        this.mModifierPriceListCached = null;
        mParamsCached = null;
    }

    @Override
    public String toString()
    {
        return this.name;
    }

    @Override
    public final String getName()
    {
        return this.name;
    }

    @Override
    public final void setName(String value)
    {
        this.name = value;
    }

    @Override
    public final String getDescription()
    {
        return this.description;
    }

    /**
     * Parses priceArraySerialized on the first call only and then returns the same list. Later
     * edits to the column stay unseen until clearCache, and edits to the list do not reach the
     * column through this class.
     */
    public final List<Price> getPriceList()
    {
        if(this.mPriceListCached == null)
        {
            this.mPriceListCached = JsonHelper.parseArray(Price[].class, this.priceArraySerialized);
        }

        return this.mPriceListCached;
    }

    public final List<Modifier> getModifierPriceList()
    {
        if(this.mModifierPriceListCached == null)
        {
            this.mModifierPriceListCached = JsonHelper.parseArray(Modifier[].class
                    , this.modifierPriceArraySerialized);
        }

        return this.mModifierPriceListCached;
    }

    @Override
    public final String getVisible()
    {
        return this.visible;
    }

    @Override
    public final void setVisible(String value)
    {
        this.visible = value;
    }

    @Override
    public final String getAllowOrdering()
    {
        return this.allowOrdering;
    }

    /**
     * Stores the enum's code, e.g. UNAVAILABLE becomes 1; read it back with
     * ProductStatus.fromCode(status).
     */
    public final void setStatus(ProductStatus value)
    {
        this.status = value.mCodeValue;
    }

    @Override
    public final int getIconImageType()
    {
        return this.iconImageType;
    }

    @Override
    public final void setIconImageType(int value)
    {
        this.iconImageType = value;
    }

    @Override
    public final int getIconImageColor()
    {
        return this.iconImageColor;
    }

    @Override
    public final void setIconImageColor(int value)
    {
        this.iconImageColor = value;
    }

    @Override
    public final EntityImage getImage()
    {
        return EntityRepository.refreshEntity(this.image);
    }

    /**
     * The argument must be an EditableEntity at runtime or the cast throws ClassCastException; it
     * is cached in the repository before the field is set. setFolder does the same.
     */
    @Override
    public final void setImage(EntityImage entity)
    {
        EntityRepository.cacheEntity((EditableEntity) entity);
        this.image = entity;
    }

    @Override
    public final Folder getFolder()
    {
        return EntityRepository.refreshEntity(this.folder);
    }

    public final void setFolder(Folder entity)
    {
        EntityRepository.cacheEntity((EditableEntity) entity);
        this.folder = entity;
    }

    /**
     * Parses paramsSerialized once into mParamsCached. When that gives null, a new empty
     * ItemParamsDTO is installed through setParams, which also writes its JSON to
     * paramsSerialized, so callers never get null and the default is saved with the row.
     */
    public final ItemParamsDTO getParams()
    {
        if(mParamsCached == null)
        {
            this.mParamsCached = JsonHelper.fromJson(ItemParamsDTO.class, this.paramsSerialized);
        }
        if(mParamsCached == null)
        {
            //not loaded from database
            setParams(new ItemParamsDTO());
        }
        return mParamsCached;
    }

    /**
     * toJson returns a String at this moment, so later changes to the same DTO reach
     * paramsSerialized only through another setParams call.
     */
    public final void setParams(ItemParamsDTO params)
    {
        this.mParamsCached = params;
        this.paramsSerialized = JsonHelper.toJson(params);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Only the id is written and the private constructor reads only that, so a Product rebuilt
     * from a parcel has the fields declared here at their defaults.
     */
    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeInt(this.id);
    }

    public static final Parcelable.Creator<Product> CREATOR
            = new Parcelable.Creator<Product>()
    {
        public Product createFromParcel(Parcel in)
        {
            return new Product(in);
        }

        public Product[] newArray(int size)
        {
            return new Product[size];
        }
    };

    private Product(Parcel in)
    {
        this.id=in.readInt();
    }

    public Product()
    {
    }

    @Override
    public final boolean isValid()
    {
        return this.getValidationErrors().size() == 0;
    }

    @Override
    public final List<String> getValidationErrors()
    {
        List<String> errorMessages= new ArrayList<>();
        AppInitializer.getApplication();

        return errorMessages;
    }

    @Override
    public final Class<? extends IDto<? extends BaseEntity>> getDtoClass()
    {
        return (Class) ProductDTO.class;
    }

    /**
     * Static arrays: each message is fetched from the application once, when this class is first
     * used, so the application must exist by then and later locale changes are not picked up.
     */
    public static class Validators
    {
        public static final int MAX_LENGTH_SUPPORTED_FOR_SERIALIZED_LIST_OF_PRICES= 1024;
        public static final int MAX_LENGTH_SUPPORTED_FOR_SERIALIZED_LIST_OF_MODIFIERS= 1024;

        /**
         * \p{Print} in Java regex is printable ASCII only, space to tilde, so a name with an
         * accented letter fails the second rule; the third caps length at 100, the figure also
         * formatted into its message.
         */
        public static Validator[] nameValidators= new Validator[]
                {
                        new EmptyValidator(AppInitializer.getApplication()
                                .getString(R.string.empty_field_error_message)),
                        new RegexpValidator(AppInitializer.getApplication()
                                .getString(R.string.invalid_characters_error_message)
                                , "\\p{Print}*"),
                        new RegexpValidator(String.format(AppInitializer.getApplication()
                                .getString(R.string.field_too_long_error_message), "100")
                                , "\\p{Print}{0,100}"),
                };

        /**
         * The dot excludes line terminators by default, so the alternation lets newlines and
         * carriage returns through; the second rule caps the text at 1024 characters.
         */
        public static Validator[] descriptionValidators= new Validator[]
                {
                        new RegexpValidator(AppInitializer.getApplication()
                                .getString(R.string.invalid_characters_error_message)
                                , "(.|[\\t\\n\\r])*"),
                        new RegexpValidator(String.format(AppInitializer.getApplication()
                                .getString(R.string.field_too_long_error_message), "1024")
                                , "(.|[\\t\\n\\r]){0,1024}"),
                };

        /**
         * Accepts up to seven tags: at most six that are each followed by a comma, then one
         * optional last tag with or without a comma. Each tag is 1 to 10 letters, digits,
         * underscores or hyphens, with spaces allowed around commas. Example: red, big_1,x passes,
         * while an 11-character tag or an eighth tag fails; an empty string also passes.
         */
        public static Validator[] tagsValidators= new Validator[]
                {
                        new RegexpValidator(AppInitializer.getApplication()
                                .getString(R.string.invalid_filtering_tags_error_message)
                                , " *([a-zA-Z0-9_\\-]{1,10}( *, *){1}){0,6}([a-zA-Z0-9_\\-]{1,10}( *, *)?)? *"),
                };

        public static Validator[] videoTitleValidators= new Validator[]
                {
                        new RegexpValidator(AppInitializer.getApplication()
                                .getString(R.string.invalid_characters_error_message)
                                , "(.|[\\t\\n\\r])*"),
                        new RegexpValidator(String.format(AppInitializer.getApplication()
                                .getString(R.string.field_too_long_error_message), "100")
                                , "(.|[\\t\\n\\r]){0,100}"),
                };

        public static String youTubeUrlValidator
                = ".*(?:youtu.be\\/|v\\/|u\\/\\w\\/|embed\\/|e\\/|watch\\?v="
                + "|watch\\?.*v=)([^#&\\?]*).*";

        /**
         * A URL must pass all three rules: Patterns.WEB_URL, at most 100 characters, then the
         * YouTube pattern above.
         */
        public static Validator[] videoUrlValidators= new Validator[]
                {
                        new RegexpValidator(AppInitializer.getApplication()
                                .getString(R.string.invalid_characters_error_message)
                                , Patterns.WEB_URL.pattern()),
                        new RegexpValidator(String.format(AppInitializer.getApplication()
                                .getString(R.string.field_too_long_error_message), "100")
                                , "(.){0,100}"),
                        new RegexpValidator(AppInitializer.getApplication()
                                .getString(R.string.invalid_youtube_url_error_message)
                                , youTubeUrlValidator),
                };
    }

    public enum ProductStatus implements Titled
    {
        UNDEFINED(-1),
        AVAILABLE(0),
        UNAVAILABLE(1);

        /**
         * Built once from values() for fromCode; an unknown code, e.g. 5, gives null.
         */
        private static SparseArray<ProductStatus> codeValueMap= new SparseArray<ProductStatus>(ProductStatus.values().length);
        static
        {
            for(ProductStatus status: ProductStatus.values())
            {
                codeValueMap.put(status.mCodeValue, status);
            }
        }

        int mCodeValue;

        private ProductStatus(int codeValue)
        {
            this.mCodeValue= codeValue;
        }

        public static ProductStatus fromCode(int codeValue)
        {
            return codeValueMap.get(codeValue);
        }

        @Override
        public final int getTitleResId()
        {
            switch(this)
            {
                case UNDEFINED:
                    return R.string.undefined;
                case AVAILABLE:
                    return R.string.available;
                case UNAVAILABLE:
                    return R.string.unavailable;
                default:
                    return -2;
            }
        }
    }
}
