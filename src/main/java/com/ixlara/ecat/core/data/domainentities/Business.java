/*
 * Persists a business row through ORMLite, keeping its parameters as a JSON string column next to
 * a parsed copy that is built on first read and replaced on every write. The menu and the icon and
 * background images are foreign references. Each setter hands the object to
 * EntityRepository.cacheEntity before storing it, and each getter returns it through
 * EntityRepository.refreshEntity. The nested Validators class builds fresh arrays of form-field
 * validators whose messages come from the application's string resources. Parcelling carries only
 * the id, and validation collects a message for every failing rule instead of stopping at the
 * first.
 */
package com.ixlara.ecat.core.data.domainentities;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.ixlara.ecat.core.data.domainentities.dtos.BusinessDTO;
import com.ixlara.ecat.core.data.domainentities.dtos.BusinessParamsDTO;
import com.ixlara.ecat.core.data.domainentities.interfaces.IDto;
import com.ixlara.ecat.core.data.domainentities.interfaces.IEntityWithImage;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppContext;
import unnamed.R;
import unnamed.AppSession;
import com.andreabaccega.formedittextvalidator.AndValidator;
import unnamed.EntityRepository;
import com.andreabaccega.formedittextvalidator.Validator;
import unnamed.JsonHelper;
import com.andreabaccega.formedittextvalidator.EmptyValidator;
import com.andreabaccega.formedittextvalidator.PhoneValidator;
import com.andreabaccega.formedittextvalidator.RegexpValidator;
import com.andreabaccega.formedittextvalidator.WebUrlValidator;

@DatabaseTable
public class Business extends BaseBusiness implements IEntityWithImage {
    private static final long serialVersionUID = -4030435335138257615L;

    /**
     * JSON form of the BusinessParamsDTO. This is the column that gets stored; the cached field
     * below only mirrors it.
     */
    @DatabaseField
    public String businessParamsSerialized;

    /**
     * Parsed copy of businessParamsSerialized, where null means not parsed yet. Being transient
     * keeps it out of Java serialization, so after such a round trip it is null and
     * getBusinessParams parses the string again.
     */
    public transient BusinessParamsDTO mBusinessParamsCached;

    /**
     * Foreign column: ORMLite stores the menu's id here. The schema allows null, but
     * getValidationErrors reports a missing menu.
     */
    @DatabaseField( canBeNull = true, foreign = true )
    private Menu menu;

    @Override
    public final void cancelEdit() {
        super.cancelEdit();

        // super.cancelEdit may have restored businessParamsSerialized from the snapshot, so the
        // cached DTO could no longer match it. Dropping it forces the next read to re-parse.
        mBusinessParamsCached = null;
    }

    /**
     * Parses on the first call and reuses the result afterwards. If parsing gives null, a default
     * BusinessParamsDTO is installed through setBusinessParams, which also writes its JSON into
     * businessParamsSerialized. The method therefore never returns null, and a plain read can
     * change the stored column.
     */
    public final BusinessParamsDTO getBusinessParams(){
        if( mBusinessParamsCached == null ) {
            mBusinessParamsCached = JsonHelper.fromJson(BusinessParamsDTO.class, businessParamsSerialized);
        }

        if( mBusinessParamsCached == null ){
            setBusinessParams(new BusinessParamsDTO());
        }

        return mBusinessParamsCached;
    }

    /**
     * Replaces the cached DTO and its JSON together. Changes made later to the DTO object itself
     * reach businessParamsSerialized only when the object is passed back in here.
     */
    public final void setBusinessParams(BusinessParamsDTO businessParamsDTO){
        mBusinessParamsCached = businessParamsDTO;
        businessParamsSerialized = JsonHelper.toJson(businessParamsDTO);
    }

    /**
     * Each call builds new validator objects and reads its messages from the application context
     * at that moment. Two pattern families recur. \p{Print}, in Java's default mode, matches only
     * printable ASCII from space to tilde, so accented letters and line breaks fail. (.|[\t\n\r])
     * accepts any character plus the line breaks a bare dot skips. A {0,N} bound on the same class
     * enforces the limit that is formatted into the too-long message as the text N.
     */
    public static class Validators {
        static final String EMAIL_PATTERN = "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

        /**
         * Required single-line text up to 70 characters. The EmptyValidator rejects an empty
         * field, and the two patterns add the printable-ASCII and length rules.
         */
        public static Validator[] getRequiredShortTextValidators() {
            return new Validator[] { new EmptyValidator(AppContext.getApplication().getString( R.string.empty_field_error_message )),
                              new RegexpValidator(AppContext.getApplication().getString( R.string.invalid_characters_error_message ),
                                              "\\p{Print}*"),
                              new RegexpValidator(String.format(AppContext.getApplication().getString( R.string.field_too_long_error_message ), "70"),
                                              "\\p{Print}{0,70}") };
        }

        /**
         * Free text up to 1024 characters, line breaks included. There is no EmptyValidator, so an
         * empty field passes.
         */
        public static Validator[] getLongTextValidators() {
            return new Validator[] { new RegexpValidator(AppContext.getApplication().getString( R.string.invalid_characters_error_message ),
                                        "(.|[\\t\\n\\r])*"),
                              new RegexpValidator(String.format(AppContext.getApplication().getString( R.string.field_too_long_error_message ), "1024"),
                                        "(.|[\\t\\n\\r]){0,1024}") };
        }

        /**
         * Same rules as getLongTextValidators, with a limit of 70.
         */
        public static Validator[] getText70Validators() {
            return new Validator[] { new RegexpValidator(AppContext.getApplication().getString( R.string.invalid_characters_error_message ),
                                        "(.|[\\t\\n\\r])*"),
                              new RegexpValidator(String.format(AppContext.getApplication().getString( R.string.field_too_long_error_message ), "70"),
                                        "(.|[\\t\\n\\r]){0,70}") };
        }

        /**
         * Optional single-line printable text of up to 100 characters. getTitleValidators and
         * getLabelValidators build an identical set.
         */
        public static Validator[] getShortTextValidators() {
            return new Validator[] { new RegexpValidator(AppContext.getApplication().getString( R.string.invalid_characters_error_message ),
                                            "\\p{Print}*"),
                              new RegexpValidator(String.format(AppContext.getApplication().getString( R.string.field_too_long_error_message ), "100"),
                                            "\\p{Print}{0,100}") };
        }

        public static Validator[] getTitleValidators() {
            return new Validator[] { new RegexpValidator(AppContext.getApplication().getString( R.string.invalid_characters_error_message ),
                                            "\\p{Print}*"),
                              new RegexpValidator(String.format(AppContext.getApplication().getString( R.string.field_too_long_error_message ), "100"),
                                            "\\p{Print}{0,100}") };
        }

        public static Validator[] getLabelValidators() {
            return new Validator[] { new RegexpValidator(AppContext.getApplication().getString( R.string.invalid_characters_error_message ),
                                            "\\p{Print}*"),
                              new RegexpValidator(String.format(AppContext.getApplication().getString( R.string.field_too_long_error_message ), "100"),
                                            "\\p{Print}{0,100}") };
        }

        /**
         * Multi-line text of up to 100 characters, empty allowed.
         */
        public static Validator[] getAnyText100Validators() {
            return new Validator[] { new RegexpValidator(AppContext.getApplication().getString( R.string.invalid_characters_error_message ),
                                            "(.|[\\t\\n\\r])*"),
                              new RegexpValidator(String.format(AppContext.getApplication().getString( R.string.field_too_long_error_message ), "100"),
                                            "(.|[\\t\\n\\r]){0,100}") };
        }

        /**
         * Checks only which characters appear: digits, '.', ',' and '-', in any order and count.
         * So "1,5" and "-" both pass, an empty field passes, and nothing checks that the text
         * forms a number. getNumericCodeValidators and getNumericOnlyValidators use the same
         * pattern.
         */
        public static Validator[] getNumericValidators() {
            return new Validator[] { new RegexpValidator(AppContext.getApplication().getString( R.string.invalid_characters_error_message ),
                                            "([0-9]|[\\.\\,-])*"
                                           )
                              };
        }

        public static Validator[] getNumericCodeValidators() {
            return new Validator[] { new RegexpValidator(AppContext.getApplication().getString( R.string.invalid_characters_error_message ),
                                        "([0-9]|[\\.\\,-])*")
                              };
        }

        /**
         * Wraps a 100-character printable limit and EMAIL_PATTERN in one AndValidator, so the
         * array holds a single entry carrying both rules. getContactEmailValidators builds the
         * same thing.
         */
        public static Validator[] getEmailValidators() {
            return new Validator[] { new AndValidator(new RegexpValidator(String.format(AppContext.getApplication()
                                                                        .getString( R.string.field_too_long_error_message ),
                                                                        "100"),
                                                                 "\\p{Print}{0,100}"),
                                                   new RegexpValidator(AppContext.getApplication()
                                                                    .getString( R.string.field_must_be_an_email_address ),
                                                          EMAIL_PATTERN) ) };
        }

        public static Validator[] getContactEmailValidators() {
            return new Validator[] { new AndValidator(new RegexpValidator(String.format(AppContext.getApplication()
                                                                    .getString( R.string.field_too_long_error_message ), 
                                                                    "100"),
                                                                "\\p{Print}{0,100}"),
                                               new RegexpValidator(AppContext.getApplication()
                                                                .getString( R.string.field_must_be_an_email_address ),
                                                       EMAIL_PATTERN) ) };
        }

        /**
         * Joins the library's PhoneValidator with a 50-character printable limit in one
         * AndValidator. getPhoneNumberValidators is identical.
         */
        public static Validator[] getPhoneValidators() {
            return new Validator[] { new AndValidator(new PhoneValidator(AppContext.getApplication()
                                                      .getString( R.string.field_must_be_phone_error_message ) ),
                                               new RegexpValidator(String.format(AppContext.getApplication()
                                                                              .getString( R.string.field_too_long_error_message ), 
                                                                              "50"),
                                                                       "\\p{Print}{0,50}") )
                            };
        }

        public static Validator[] getPhoneNumberValidators() {
            return new Validator[] { new AndValidator(new PhoneValidator(AppContext.getApplication()
                                                      .getString( R.string.field_must_be_phone_error_message ) ),
                                               new RegexpValidator(String.format(AppContext.getApplication()
                                                                              .getString( R.string.field_too_long_error_message ), 
                                                                              "50"),
                                                                       "\\p{Print}{0,50}") )
                            };
        }

        /**
         * Joins WebUrlValidator with a 200-character printable limit in one AndValidator.
         */
        public static Validator[] getWebUrlValidators() {
            return new Validator[] { new AndValidator(new WebUrlValidator(AppContext.getApplication()
                                                      .getString( R.string.field_must_be_weburl_error_message ) ),
                                               new RegexpValidator(String.format(AppContext.getApplication()
                                                                              .getString( R.string.field_too_long_error_message ), 
                                                                              "200"),
                                                                       "\\p{Print}{0,200}") )
                            };
        }

        /**
         * Multi-line text up to 50 characters, empty allowed.
         */
        public static Validator[] getText50Validators() {
            return new Validator[] { new RegexpValidator(AppContext.getApplication().getString( R.string.invalid_characters_error_message ),
                                            "(.|[\\t\\n\\r])*"),
                              new RegexpValidator(String.format(AppContext.getApplication().getString( R.string.field_too_long_error_message ), "50"),
                                            "(.|[\\t\\n\\r]){0,50}") };
        }

        /**
         * Optional printable text of at most 7 characters.
         */
        public static Validator[] getCode7Validators() {
            return new Validator[] { new RegexpValidator(AppContext.getApplication().getString( R.string.invalid_characters_error_message ),
                                            "\\p{Print}*"),
                              new RegexpValidator(String.format(AppContext.getApplication().getString( R.string.field_too_long_error_message ), "7"),
                                            "\\p{Print}{0,7}") };
        }

        /**
         * The empty check plus a {0,1} bound accepts exactly one printable ASCII character. ""
         * fails the EmptyValidator, "YN" fails the length pattern, and "Y" passes.
         * getRequiredSingleCharValidators builds the same set.
         */
        public static Validator[] getRequiredFlagValidators() {
            return new Validator[] { new EmptyValidator(AppContext.getApplication().getString( R.string.empty_field_error_message )),
                                                                      new RegexpValidator(AppContext.getApplication().getString( R.string.invalid_characters_error_message ),
                                              "\\p{Print}*"),
                                                                      new RegexpValidator(String.format(AppContext.getApplication().getString( R.string.field_too_long_error_message ), "1"),
                                              "\\p{Print}{0,1}") };
        }

        public static Validator[] getRequiredSingleCharValidators() {
            return new Validator[] { new EmptyValidator(AppContext.getApplication().getString( R.string.empty_field_error_message )),
                    new RegexpValidator(AppContext.getApplication().getString( R.string.invalid_characters_error_message ),
                            "\\p{Print}*"),
                    new RegexpValidator(String.format(AppContext.getApplication().getString( R.string.field_too_long_error_message ), "1"),
                            "\\p{Print}{0,1}") };
        }

        /**
         * Multi-line text up to 70 characters. getDescription70Validators builds the same set.
         */
        public static Validator[] getNotes70Validators() {
            return new Validator[] { new RegexpValidator(AppContext.getApplication().getString( R.string.invalid_characters_error_message ),
                                                 "(.|[\\t\\n\\r])*"),
                                                                    new RegexpValidator(String.format(AppContext.getApplication().getString( R.string.field_too_long_error_message ), "70"),
                                                 "(.|[\\t\\n\\r]){0,70}") };
        }

        public static Validator[] getDescription70Validators() {
            return new Validator[] { new RegexpValidator(AppContext.getApplication().getString( R.string.invalid_characters_error_message ),
                                                     "(.|[\\t\\n\\r])*"),
                                                                        new RegexpValidator(String.format(AppContext.getApplication().getString( R.string.field_too_long_error_message ), "70"),
                                                     "(.|[\\t\\n\\r]){0,70}") };
        }

        public static Validator[] getNumericOnlyValidators() {
            return new Validator[] { new RegexpValidator(AppContext.getApplication().getString( R.string.invalid_characters_error_message ), 
                                                                   "([0-9]|[\\.\\,-])*" ) };
        }
    }

    /**
     * Foreign column for the icon image; getImage and setImage map onto it.
     */
    @DatabaseField( canBeNull = true, foreign = true )
    private EntityImage iconImage;

    /**
     * Foreign column for the background image, reached only through its own accessors.
     */
    @DatabaseField( canBeNull = true, foreign = true )
    private EntityImage bgImage;

    /**
     * Public no-argument constructor, required by ORMLite and by EditableEntity.createCopy, which
     * builds copies through Class.newInstance.
     */
    public Business() {
    }

    /**
     * Registers the menu with the repository before storing the reference; a null menu is handed
     * to cacheEntity as well.
     */
    public final void setMenu(Menu menu) {
        EntityRepository.cacheEntity( menu );
        this.menu = menu;
    }

    /**
     * Returns the reference as passed through EntityRepository.refreshEntity, not the raw field.
     * getValidationErrors reads the raw field instead.
     */
    public final Menu getMenu() {
        return EntityRepository.refreshEntity( menu );
    }

    public final void setIconImage(EntityImage image) {
        EntityRepository.cacheEntity( image );
        this.iconImage = image;
    }

    public final EntityImage getIconImage() {
        return EntityRepository.refreshEntity( iconImage );
    }

    /**
     * The image exposed through IEntityWithImage is the icon image, not the background.
     */
    @Override
    public final EntityImage getImage() {
        return getIconImage();
    }

    @Override
    public final void setImage(EntityImage image) {
        setIconImage( image );
    }

    public final void setBgImage(EntityImage image) {
        EntityRepository.cacheEntity( image );
        this.bgImage = image;
    }

    public final EntityImage getBgImage() {
        return EntityRepository.refreshEntity( bgImage );
    }


    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes only the id, so the name, parameters, menu and images do not cross the parcel. The
     * Parcel constructor must read in the same order.
     */
    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeInt( id );
    }

    public static final Parcelable.Creator< Business > CREATOR = new Parcelable.Creator< Business >() {
        public Business createFromParcel(Parcel in) {
            return new Business( in );
        }

        public Business[] newArray(int size) {
            return new Business[size];
        }
    };

    /**
     * Counterpart of writeToParcel: only the id is read back, and every other field keeps its
     * default.
     */
    private Business(Parcel in) {
        id = in.readInt();
    }

    /**
     * True only when getValidationErrors returns nothing, so each call repeats the repository name
     * lookup.
     */
    @Override
    public final boolean isValid() {
        final List< String > result = getValidationErrors();
        return result.size() == 0;
    }

    /**
     * Runs every check and collects one message per failure. If nameExists reports this entity and
     * no menu is set, the list holds two messages. The user check applies only when the session's
     * device has a user guid; then this entity needs one too, and with no device guid a missing
     * one is accepted.
     */
    @Override
    public final List< String > getValidationErrors() {
        final List< String > result = new ArrayList< String >();
        final Context context = AppContext.getApplication();

        if( EntityRepository.nameExists(this) ) {
            result.add( context.getString( R.string.name_already_exists ) );
        }

        if( menu == null ) {
            result.add( context.getString( R.string.no_menu_is_selected ) );
        }

        if (!TextUtils.isEmpty(AppSession.getInstance().getDevice().userGuid) && TextUtils.isEmpty(userGuid)) {
            result.add(context.getString( R.string.no_user_is_selected ));
        }

        return result;
    }

    /**
     * The raw Class cast lets BusinessDTO.class satisfy the wildcard return type.
     */
    @Override
    public final Class< ? extends IDto< ? extends BaseEntity >> getDtoClass() {
        return (Class) BusinessDTO.class;
    }

}
