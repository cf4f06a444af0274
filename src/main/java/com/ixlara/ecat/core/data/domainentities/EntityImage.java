/*
 * Persists an ORMLite image record owned by a user guid. It records which server image types exist
 * as a string of numeric codes joined by ", ". That string is the stored column; a parsed list of
 * ServerImageType is built from it on first use. addType and removeType edit the list and write it
 * back through setTypesIncluded. Businesses, products, folders and tables refer back to an image
 * through lazily loaded foreign collections, and parcelling carries only the id.
 */
package com.ixlara.ecat.core.data.domainentities;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.ixlara.ecat.core.data.domainentities.dtos.EntityImageDTO;
import com.ixlara.ecat.core.data.domainentities.interfaces.IDto;
import com.ixlara.ecat.core.data.domainentities.interfaces.IEntityWithUserGuid;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.List;

import unnamed.AppContext;
import unnamed.R;
import unnamed.AppSession;

@DatabaseTable
public class EntityImage extends SynchronizableEntity implements IEntityWithUserGuid {
    private static final long serialVersionUID = 821736160745703629L;

    public enum ClientImageType {
        ORIGINAL,
        THUMBNAIL_SQUARE,
        THUMBNAIL_ROUNDED,
        THUMBNAIL_ROUNDED_10_PERCENT,
        SMALL_SQUARE,
        SMALL_ROUNDED,
        SMALL_ROUNDED_10_PERCENT,
        MEDIUM_SQUARE,
        MEDIUM_ROUNDED,
        MEDIUM_ROUNDED_10_PERCENT,
        BIG_SQUARE,
        BIG_ROUNDED,
        BIG_ROUNDED_10_PERCENT,
        BIGGER_SQUARE,
        BIGGER_ROUNDED,
        BIGGER_ROUNDED_10_PERCENT,
        LARGE_SQUARE,
        LARGE_SQUARE_BLURRED
    }

    /**
     * Server-side image kinds, each with the numeric code that is written into typesIncluded.
     */
    public enum ServerImageType {
        SOURCE ( 1 ),
        CROPPED( 2 );

        final int value;

        ServerImageType(int value) {
            this.value = value;
        }

        /**
         * Scans the constants in order. An unknown code such as 3 returns null rather than
         * throwing.
         */
        public static ServerImageType fromValue(int value) {
            ServerImageType result = null;
            for( ServerImageType type: values() ) {
                if(type.value == value) {
                    result = type;
                    break;
                }
            }

            return result;
        }
    }

    public EntityImage() {
    }

    @DatabaseField
    public String userGuid;

    @DatabaseField(canBeNull = true )
    public String typesIncluded;

    /**
     * Parsed mirror of typesIncluded. It is not a database column, so it is rebuilt lazily after
     * loading. setTypesIncluded keeps it in step, but a direct write to the public field does not,
     * and getTypeList then keeps returning the earlier list.
     */
    private List<ServerImageType> mTypeListIncluded;

    @Override
    public final String getUserGuid() {
        return userGuid;
    }

    @Override
    public final void setUserGuid(String userGuid) {
        this.userGuid = userGuid;
    }

    /**
     * The separator includes the space, and parseTypes splits on this exact text.
     */
    private static final String S_SEPARATOR = ", ";
    public final void setTypesIncluded( String typesIncluded){
        this.typesIncluded = typesIncluded;
        mTypeListIncluded = parseTypes( this.typesIncluded );
    }

    /**
     * Builds "1, 2" from [SOURCE, CROPPED] by appending each code and the separator, then cutting
     * the final separator; null or empty input gives "". Going through setTypesIncluded replaces
     * the cached list with a freshly parsed one.
     */
    private void updateTypesIncluded( List<ServerImageType> types ){
        String typesStr = "";

        if( types != null && types.size() > 0 ){
            for (ServerImageType type : types) {
                typesStr += String.valueOf( type.value ) + S_SEPARATOR;
            }

            typesStr = typesStr.substring( 0, typesStr.length() - S_SEPARATOR.length() );
        }

        setTypesIncluded( typesStr );
    }

    public final List<ServerImageType> getTypeList(){
        if( mTypeListIncluded == null ){
            mTypeListIncluded = parseTypes(typesIncluded);
        }

        return mTypeListIncluded;
    }

    /**
     * Splits on ", " (treated as a regular expression by String.split), trims each piece and skips
     * blanks, so "1, 2 " gives [SOURCE, CROPPED]. "1,2" is not split, and Integer.valueOf throws
     * NumberFormatException; an unknown code adds a null entry.
     */
    private static List<ServerImageType> parseTypes( String typesStr ) {
        List<ServerImageType> types = new ArrayList<ServerImageType>();

        if (!TextUtils.isEmpty( typesStr )) {
            String[] typeIds = typesStr.split( S_SEPARATOR );
            if( typeIds != null ) {
                for (String id : typeIds) {
                    id = id.trim();
                    if( !TextUtils.isEmpty( id ) ) {
                        types.add(ServerImageType.fromValue(Integer.valueOf(id)));
                    }
                }
            }
        }

        return types;
    }

    /**
     * Adds only when the type is absent, so this never creates a duplicate, then rewrites the
     * stored string.
     */
    public final void addType( ServerImageType type ){
        if( mTypeListIncluded == null ){
            mTypeListIncluded = parseTypes( typesIncluded );
        }

        if( !mTypeListIncluded.contains( type ) ) {
            mTypeListIncluded.add( type );
        }

        updateTypesIncluded(mTypeListIncluded);
    }

    /**
     * Even when the type is absent, the string is rewritten, which brings it back to the "1, 2"
     * form.
     */
    public final void removeType( ServerImageType type ){
        if( mTypeListIncluded == null ){
            mTypeListIncluded = parseTypes( typesIncluded );
        }

        if( mTypeListIncluded.contains( type ) ) {
            mTypeListIncluded.remove(type);
        }

        updateTypesIncluded(mTypeListIncluded);
    }

    /**
     * With eager false, ORMLite queries these rows when a collection is iterated, not when the
     * image is loaded.
     */
    @ForeignCollectionField( eager = false )
    public ForeignCollection<Business> businesses;

    @ForeignCollectionField( eager = false )
    public ForeignCollection<Product> items;

    @ForeignCollectionField( eager = false )
    public ForeignCollection<Folder> categories;
    
    @ForeignCollectionField( eager = false )
    public ForeignCollection<Table> orderLocations;

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Writes only the id; the constructor below reads it back and leaves the rest unset.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(id);
    }

    public static final Parcelable.Creator<EntityImage> CREATOR = new Creator<EntityImage>() {  
        @Override  
        public EntityImage createFromParcel(Parcel source)  
        {  
                EntityImage reObj = new EntityImage(source);  
            return reObj;  
        }  
  
        @Override  
        public EntityImage[] newArray(int size)  
        {  
            return new EntityImage[size];  
        }  
    };

    private EntityImage(Parcel in) {
        this.id = in.readInt();
    }

    @Override
    public final boolean isValid() {
        final List<String> validationErrors = getValidationErrors();
        return validationErrors.size() == 0;
    }

    /**
     * Single rule: when the session's device has a user guid, the image must have one too.
     */
    @Override
    public final List<String> getValidationErrors() {
        final List<String> validationErrors = new ArrayList<String>();
        final Context context = AppContext.getApplication();

        if (!TextUtils.isEmpty(AppSession.getInstance().getDevice().userGuid) && TextUtils.isEmpty(userGuid)) {
            validationErrors.add(context.getString( R.string.no_user_is_selected ));
        }

        return validationErrors;
    }

    @Override
    public final Class< ? extends IDto< ? extends BaseEntity >> getDtoClass() {
        return (Class) EntityImageDTO.class;
    }
}
