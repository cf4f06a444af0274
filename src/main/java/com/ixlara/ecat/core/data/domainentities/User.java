/*
 * Maps an account with login, contact, personal and security-question fields to an ORMLite table,
 * on top of the synchronization dates from SynchronizableEntity. The status column holds a
 * UserStatusEnum code, which getStatusEnum reads back. getValidationErrors collects one localized
 * message per missing required field, and isValid is true only when there are none. Validators
 * builds fresh rule arrays on every call, so their messages follow the current resources.
 */
package com.ixlara.ecat.core.data.domainentities;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.SparseArray;

import com.ixlara.ecat.core.data.domainentities.dtos.UserDTO;
import com.ixlara.ecat.core.data.domainentities.interfaces.IDto;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppInitializer;
import unnamed.R;
import com.andreabaccega.formedittextvalidator.EmptyValidator;
import com.andreabaccega.formedittextvalidator.Validator;
import com.andreabaccega.formedittextvalidator.RegexpValidator;

@DatabaseTable
public class User extends SynchronizableEntity
{
    private static final long serialVersionUID = 202178572621992092L;

    @DatabaseField
    public String username;

    @DatabaseField
    public String email;

    @DatabaseField
    public String alternateEmail;

    @DatabaseField
    public String password;

    /**
     * Code from UserStatusEnum, 0 to 4.
     */
    @DatabaseField
    public int status;

    public enum UserStatusEnum
    {
        WAITING_ACTIVATION(0),
        ACTIVE(1),
        INACTIVE(2),
        CLOSED(3),
        DISCONNECTED(4),
        ;

        /**
         * Filled from values() for fromCode; unknown codes return null.
         */
        private static SparseArray<UserStatusEnum> codeValueMap= new SparseArray<UserStatusEnum>(UserStatusEnum.values().length);
        static
        {
            for(UserStatusEnum status: UserStatusEnum.values())
            {
                codeValueMap.put(status.mCodeValue, status);
            }
        }

        private int mCodeValue;

        private UserStatusEnum(int codeValue)
        {
            this.mCodeValue= codeValue;
        }

        public static UserStatusEnum fromCode(int codeValue)
        {
            return codeValueMap.get(codeValue);
        }
    }

    @DatabaseField
    public String firstNames;

    @DatabaseField
    public String lastNames;

    @DatabaseField
    public String address;

    @DatabaseField
    public String countryCode;

    @DatabaseField
    public String country;

    @DatabaseField
    public String phone;

    @DatabaseField
    public String secretQuestion;

    @DatabaseField
    public String secretAnswer;

    @DatabaseField
    public String referrer;

    /**
     * Indexes values() by the stored code instead of using fromCode. This matches because each
     * code equals its constant's position, e.g. 3 gives CLOSED; a code outside 0 to 4 throws
     * ArrayIndexOutOfBoundsException.
     */
    public final UserStatusEnum getStatusEnum()
    {
        return UserStatusEnum.values()[this.status];
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Only the id crosses the parcel; the private constructor reads it back, and the other fields,
     * including the synchronization dates, stay at their defaults.
     */
    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeInt(this.id);
    }

    public static final Parcelable.Creator<User> CREATOR
            = new Parcelable.Creator<User>()
    {
        public User createFromParcel(Parcel in)
        {
            return new User(in);
        }

        public User[] newArray(int size)
        {
            return new User[size];
        }
    };

    private User(Parcel in)
    {
        this.id=in.readInt();
    }

    public User()
    {
    }

    /**
     * Methods instead of static fields: each call builds new validator objects and fetches the
     * message strings again from the application.
     */
    public static class Validators
    {
        private static final String EMAIL_PATTERN =
                "^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@" +
                        "[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$";

        /**
         * Allows letters, digits, _, -, +, . and @, so an email address also fits; required and at
         * most 50 characters.
         */
        public static Validator[] getUsernameValidators()
        {
            return new Validator[]
            {
                new EmptyValidator(AppInitializer.getApplication()
                        .getString(R.string.empty_field_error_message)),
                new RegexpValidator(AppInitializer.getApplication()
                        .getString(R.string.invalid_characters_error_message)
                        , "[_A-Za-z0-9-\\+\\.@]*"),
                new RegexpValidator(String.format(AppInitializer.getApplication()
                        .getString(R.string.field_too_long_error_message), "50")
                        , "[_A-Za-z0-9-\\+\\.@]{0,50}"),
            };
        }

        public static Validator[] getNameValidators()
        {
            return new Validator[]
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
        }

        /**
         * Same three rules as getNameValidators.
         */
        public static Validator[] getTextValidators()
        {
            return new Validator[]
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
        }

        /**
         * Unlike the other text rules there is no EmptyValidator, so an empty answer passes these
         * rules.
         */
        public static Validator[] getSecretAnswerValidators()
        {
            return new Validator[]
            {
                new RegexpValidator(AppInitializer.getApplication()
                        .getString(R.string.invalid_characters_error_message)
                        , "\\p{Print}*"),
                new RegexpValidator(String.format(AppInitializer.getApplication()
                        .getString(R.string.field_too_long_error_message), "100")
                        , "\\p{Print}{0,100}"),
            };
        }

        /**
         * Checks length first, then the EMAIL_PATTERN shape, each with its own message.
         */
        public static Validator[] getEmailValidators()
        {
            return new Validator[]
            {
                new RegexpValidator(String.format(AppInitializer.getApplication()
                        .getString(R.string.field_too_long_error_message), "100")
                        , "\\p{Print}{0,100}"),
                new RegexpValidator(AppInitializer.getApplication()
                        .getString(R.string.field_must_be_an_email_address)
                        , EMAIL_PATTERN),
            };
        }

        /**
         * Checked for presence, characters and length only, not against EMAIL_PATTERN; at most 100
         * characters.
         */
        public static Validator[] getAlternateEmailValidators()
        {
            return new Validator[]
            {
                new EmptyValidator(AppInitializer.getApplication()
                        .getString(R.string.empty_field_error_message)),
                new RegexpValidator(AppInitializer.getApplication()
                        .getString(R.string.invalid_characters_error_message)
                        , "[_A-Za-z0-9-\\+\\.@]*"),
                new RegexpValidator(String.format(AppInitializer.getApplication()
                        .getString(R.string.field_too_long_error_message), "100")
                        , "[_A-Za-z0-9-\\+\\.@]{0,100}"),
            };
        }
    }

    @Override
    public final boolean isValid()
    {
        return this.getValidationErrors().size() == 0;
    }

    /**
     * Checks username, email, first names, last names and country in that order, adding one
     * message for each one that is null or empty. For example, a user with only username and email
     * set gets three messages. Other fields, including password, are not checked here.
     */
    @Override
    public final List<String> getValidationErrors()
    {
        List<String> messages= new ArrayList<String>();

        Context context= AppInitializer.getApplication();

        if(TextUtils.isEmpty(this.username))
        {
            messages.add(context.getString(R.string.login_name_is_missing));
        }
        if(TextUtils.isEmpty(this.email))
        {
            messages.add(context.getString(R.string.email_is_missing));
        }
        if(TextUtils.isEmpty(this.firstNames))
        {
            messages.add(context.getString(R.string.first_names_are_missing));
        }
        if(TextUtils.isEmpty(this.lastNames))
        {
            messages.add(context.getString(R.string.last_names_are_missing));
        }
        if(TextUtils.isEmpty(this.country))
        {
            messages.add(context.getString(R.string.country_is_missing));
        }

        return messages;
    }

    @Override
    public final Class<? extends IDto<? extends BaseEntity>> getDtoClass()
    {
        return (Class) UserDTO.class;
    }
}
