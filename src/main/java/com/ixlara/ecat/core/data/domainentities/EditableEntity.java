/*
 * Gives entities an edit session. beginEdit takes a field-by-field copy of a saved entity plus a
 * JSON snapshot of its default DTO. hasChanges compares that snapshot with the current state,
 * cancelEdit copies the saved fields back, and commitEdit drops the snapshot. Copies come from
 * reflective construction plus EntityUtils.copyFields, which clone reuses. Entities whose id is
 * zero or less get no snapshot.
 */
package com.ixlara.ecat.core.data.domainentities;

import com.ixlara.ecat.core.data.domainentities.interfaces.IDto;
import com.ixlara.ecat.core.data.domainentities.interfaces.IEditableEntity;
import com.ixlara.ecat.core.data.domainentities.interfaces.IEntity;

import unnamed.AnnotationMatchers.AnnotatedWithMatcher;
import unnamed.AnnotationMatchers.Expose;
import unnamed.AnnotationMatchers.Include;
import unnamed.EntitySync;
import unnamed.EntityUtils;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import unnamed.Logger;

public abstract class EditableEntity implements IEditableEntity, IEntity
{

    @Override
    public Object clone()
        throws CloneNotSupportedException
    {
        // Delegates to createCopy rather than to Object.clone.
        return createCopy();
    }

    private static final String LOG_TAG = EditableEntity.class.getSimpleName();
    public abstract Class< ? extends IDto< ? extends IEntity > > getDtoClass();

    @Expose
    private EditableEntity mOriginalInstance = null;
    @Expose
    private String mOriginalState = null;
    @Expose
    public boolean mBeingEdited = false;


    /**
     * Built lazily once and shared by all entities. The exclusion strategies are keyed on the Expose
     * annotation that marks the edit-tracking fields here, and on Include, which marks the DTO's
     * local-only source entity, so the snapshot holds the DTO's own fields.
     */
    @Expose
    private static Gson gson = null;

    private static Gson getGson(){
        if( gson == null ) {
            GsonBuilder gsonBuilder = new GsonBuilder();
            gson = gsonBuilder.setExclusionStrategies( new AnnotatedWithMatcher(Expose.class), new AnnotatedWithMatcher(Include.class) ).create();
        }

        return gson;
    }

    /**
     * Needs the concrete subclass to have an accessible no-argument constructor. If construction
     * fails, the exception is logged, not rethrown.
     */
    public final EditableEntity createCopy(){
        EditableEntity result = null;

        try {
            result = ( EditableEntity )this.getClass().newInstance();
        } catch( IllegalAccessException exc1 ) {
            Logger.logError( LOG_TAG, exc1 );
        } catch( InstantiationException exc2 ) {
            Logger.logError( LOG_TAG, exc2 );
        }

        EntityUtils.copyFields( this, result );

        return result;
    }

    /**
     * Does nothing if an edit is already open, so a second call keeps the first snapshot. For a
     * new entity with id 0, only the flag is set and there is no copy to restore.
     */
    @Override
    public final void beginEdit(){
        if( !this.mBeingEdited ) {
            this.mBeingEdited = true;
            if( this.getId() > 0 ) {
                this.mOriginalInstance = createCopy();

                this.mOriginalState = getGson().toJson( (Object) EntitySync.toDefaultDto( this.mOriginalInstance ) );
            }
        }
    }

    public final EditableEntity getOriginal(){
        return this.mOriginalInstance != null ?
                this.mOriginalInstance :
                this;
    }

    /**
     * Throws unless an edit is open. Without a snapshot the answer is always true. With one, JSON
     * strings are compared, so setting a field back to its old value reports no change, and fields
     * absent from the DTO are never compared.
     */
    public final boolean hasChanges()
        throws Exception
    {
        if( !mBeingEdited ) {
            throw new Exception( "beginEdit() must be called before calling this method" );
        }

        boolean result = true;
        if( this.mOriginalInstance != null && this.mOriginalInstance.getId() > 0 ) {
            String currentState = getGson().toJson( (Object) EntitySync.toDefaultDto( this ) );
            result = !this.mOriginalState.equals( currentState );
        }
        return result;
    }

    /**
     * Restores fields only when a snapshot exists, then ends the edit. On an entity not being
     * edited it does nothing.
     */
    @Override
    public void cancelEdit(){
        if( mBeingEdited ) {
            if( mOriginalInstance != null ) {
                EntityUtils.copyFields( this.mOriginalInstance, this );
            }

            commitEdit();
        }
    }

    @Override
    public final void commitEdit(){
        this.mOriginalInstance = null;
        this.mOriginalState = null;
        this.mBeingEdited = false;
    }

}
