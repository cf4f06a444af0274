/*
 * Maps a named, described location entity with an optional image and a status code to an ORMLite
 * table. The image is a foreign reference routed through EntityRepository on read and write, and
 * parceling carries only the id. Validation asks the repository whether the name is already taken.
 * The nested Validators hold form rules, and OrderLocationStatus maps the stored int to named
 * states and display text.
 */
package com.ixlara.ecat.core.data.domainentities;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import com.ixlara.ecat.core.data.domainentities.dtos.TableDTO;
import com.ixlara.ecat.core.data.domainentities.interfaces.IDto;
import com.ixlara.ecat.core.data.domainentities.interfaces.IEntityWithImage;
import com.ixlara.ecat.core.data.domainentities.interfaces.IEntityWithNameDescription;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppInitializer;
import unnamed.R;
import com.andreabaccega.formedittextvalidator.EmptyValidator;
import unnamed.EntityRepository;
import com.andreabaccega.formedittextvalidator.Validator;
import com.andreabaccega.formedittextvalidator.RegexpValidator;
import unnamed.Titled;

@DatabaseTable
public class Table extends BaseEntity
    implements IEntityWithImage, IEntityWithNameDescription
{
    private static final long serialVersionUID = 2893754661380532451L;

    @DatabaseField(index = true)
    public String name;

    @DatabaseField
    public String description;

    @DatabaseField
    public int status;

    @DatabaseField
    private String code;

    /**
     * Foreign column: as ORMLite loads it without auto-refresh, it holds only the related row's
     * id, which is why getImage goes through EntityRepository.refreshEntity.
     */
    @DatabaseField(canBeNull = true, foreign = true)
    private EntityImage image;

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
     * Stores the code, e.g. AVAILABLE becomes 2; convert it back with
     * OrderLocationStatus.fromCode(status).
     */
    public final void setStatus(OrderLocationStatus value)
    {
        this.status = value.mCodeValue;
    }

    @Override
    public final EntityImage getImage()
    {
        return EntityRepository.refreshEntity(this.image);
    }

    /**
     * The argument must be an EditableEntity at runtime or the cast throws; it is cached in the
     * repository before it is assigned.
     */
    @Override
    public final void setImage(EntityImage entity)
    {
        EntityRepository.cacheEntity((EditableEntity) entity);
        this.image = entity;
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Writes only the id, which the private Parcel constructor reads back; the other fields here
     * arrive at their defaults.
     */
    @Override
    public void writeToParcel(Parcel out, int flags)
    {
        out.writeInt(this.id);
    }

    public static final Parcelable.Creator<Table> CREATOR
            = new Parcelable.Creator<Table>()
    {
        public Table createFromParcel(Parcel in)
        {
            return new Table(in);
        }

        public Table[] newArray(int size)
        {
            return new Table[size];
        }
    };

    private Table(Parcel in)
    {
        this.id = in.readInt();
    }

    public Table()
    {
    }

    @Override
    public final boolean isValid()
    {
        return this.getValidationErrors().size() == 0;
    }

    /**
     * Adds the name_already_exists message when EntityRepository.nameExists reports the name as
     * taken. That is the only check here, so empty or long names are left to the form Validators.
     */
    @Override
    public final List<String> getValidationErrors()
    {
        List<String> messages= new ArrayList<String>();

        Context context= AppInitializer.getApplication();
        if(EntityRepository.nameExists(this))
        {
            messages.add(context.getString(R.string.name_already_exists));
        }

        return messages;
    }

    @Override
    public final Class<? extends IDto<? extends BaseEntity>> getDtoClass()
    {
        return (Class) TableDTO.class;
    }

    /**
     * Static arrays: messages are fetched from the application once, on first use of this class,
     * so the application must exist by then.
     */
    public static class Validators
    {
        /**
         * Required, printable ASCII only, at most 100 characters.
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
         * Same form as Product's description rules, but capped at 200 characters.
         */
        public static Validator[] descriptionValidators= new Validator[]
                {
                        new RegexpValidator(AppInitializer.getApplication()
                                .getString(R.string.invalid_characters_error_message)
                                , "(.|[\\t\\n\\r])*"),
                        new RegexpValidator(String.format(AppInitializer.getApplication()
                                .getString(R.string.field_too_long_error_message), "200")
                                , "(.|[\\t\\n\\r]){0,200}"),
                };
    }

    /**
     * Codes run from -1 to 3 and are stored in Table.status.
     */
    public enum OrderLocationStatus implements Titled
    {
        UNDEFINED(-1),
        TAKEN_WAITING(0),
        TAKEN_SERVED(1),
        AVAILABLE(2),
        UNAVAILABLE(3);

        /**
         * Lets fromCode find a constant by its code; unknown codes give null.
         */
        private static SparseArray<OrderLocationStatus> codeValueMap= new SparseArray<OrderLocationStatus>(OrderLocationStatus.values().length);
        static
        {
            for(OrderLocationStatus status: OrderLocationStatus.values())
            {
                codeValueMap.put(status.mCodeValue, status);
            }
        }

        int mCodeValue;

        private OrderLocationStatus(int value)
        {
            this.mCodeValue= value;
        }

        public static OrderLocationStatus fromCode(int codeValue)
        {
            return codeValueMap.get(codeValue);
        }

        /**
         * -2 is the marker that getDisplayName checks; each of the five constants has its own
         * case.
         */
        @Override
        public final int getTitleResId()
        {
            switch(this)
            {
                case UNDEFINED:
                    return R.string.not_assigned;
                case TAKEN_WAITING:
                    return R.string.order_location_taken_waiting_status;
                case TAKEN_SERVED:
                    return R.string.order_location_taken_served_status;
                case AVAILABLE:
                    return R.string.order_location_available_status;
                case UNAVAILABLE:
                    return R.string.order_location_unavailable_status;
                default:
                    return -2;
            }
        }

        /**
         * Turns the resource from getTitleResId into text from the application, and falls back to
         * the literal Unrecognized only on the -2 marker.
         */
        public final String getDisplayName()
        {
            String result;
            int stringResId= this.getTitleResId();
            if(stringResId == -2)
            {
                result= "Unrecognized";
            }
            else
            {
                result= AppInitializer.getApplication().getString(stringResId);
            }

            return result;
        }
    }
}
