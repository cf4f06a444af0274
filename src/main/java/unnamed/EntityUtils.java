package unnamed;

import com.ixlara.ecat.core.data.domainentities.interfaces.IEntity;
import com.ixlara.ecat.core.data.domainentities.interfaces.IEntityWithKey;
import com.ixlara.ecat.core.data.domainentities.interfaces.ISelectable;
import com.ixlara.ecat.core.data.domainentities.interfaces.IValidator;

import java.lang.reflect.Field;
import java.util.List;

/**
 * Utility class that can validate domain entities to ensure they're valid.
 */
public class EntityUtils {

    private static final String TAG = EntityUtils.class.getSimpleName();
    
    /**
     * Validates the entity passed as a parameter when it is an IValidator.
     * 
     * @param entity IEntity to be validated.
     * @throws SyncException If validation fails.
     */
    public static void validateEntity(IEntity entity) throws SyncException {
        // Entities that are not IValidator always pass.
        if (IValidator.class.isInstance(entity) && !entity.isValid()) {
            String errors = joinLines(entity.getValidationErrors());
            throw new SyncException(errors);
        }
    }

    /**
     * Receives a list of string lines as a parameter and returns them in a single, uniquely
     * formatted String containing the string lines received as a parameter.
     */
    public static String joinLines(List<String> stringList) {
        String result = "";
        for (String string : stringList) {
            result += "- " + string + "\n";
        }
        // The list must be non-empty, since an empty one throws here; ["a","b"] gives "- a\n- b".
        // An invalid entity must therefore report at least one error.
        return result.substring(0, result.length() - 1);
    }
    
    /**
     * Copies each of the object fields from the first parameter to the object from the second
     * parameter - allows duplicating of one object into another easily.
     */
    public static void copyFields(Object a, Object b) {
        if (a == null || b == null) {
            return;
        }
        // Walks the hierarchy of a, not b, so b needs a's class or a subclass of it. Otherwise set
        // fails, and each failure is logged and skipped. The copy is shallow, so referenced
        // objects end up shared.
        Class<?> cls = a.getClass();
        while (!cls.equals(Object.class)) {
            Field fields[] = cls.getDeclaredFields();
            for (int i = 0; i < fields.length; i++) {
                fields[i].setAccessible(true);
                try {
                    fields[i].set(b, fields[i].get(a));
                } catch (IllegalArgumentException e) {
                    Logger.logError(TAG, e);
                } catch (IllegalAccessException e) {
                    Logger.logError(TAG, e);
                }
            }
            cls = cls.getSuperclass();
        }
    }
    
    /** Toggles the selected property for each of the items in the list to have true only for
     * the item matching the id of the specified element, false for the others!
     */
    public static <T extends IEntityWithKey & ISelectable, U extends IEntityWithKey & ISelectable> void selectMatchingKey(
            List<T> list, U element) {
        for (T elem : list) {
            // A null element deselects every item.
            elem.setSelected(element != null && elem.getId() == element.getId()); 
        }
    }
    
    /** Toggles the selected property for each of the items in the list to have true only for
     * the item matching the id specified as a parameter.
     */
    public static <T extends IEntityWithKey & ISelectable> void selectById(
            List<T> list, int elementId) {
        for (T elem : list) {
            // Every item whose id matches is selected, duplicates included.
            elem.setSelected(elem.getId() == elementId); 
        }
    }
    
}
