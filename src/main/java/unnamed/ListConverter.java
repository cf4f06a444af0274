package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class ListConverter {

    private ListConverter() {
    }

    /**
     * Turns the items of a list read from storage into constants of the enum: constants stay,
     * names are looked up, numbers are taken as ordinals. Items that match no constant are left
     * out.
     */
    public static <E extends Enum<E>> List<E> convertList(Class<E> enumClass, List<?> items) {
        List<E> result = new ArrayList<E>();
        E[] constants = enumClass.getEnumConstants();
        for (Object item : items) {
            if (enumClass.isInstance(item)) {
                result.add(enumClass.cast(item));
            } else if (item instanceof String) {
                for (E constant : constants) {
                    if (constant.name().equals(item)) {
                        result.add(constant);
                    }
                }
            } else if (item instanceof Number) {
                int ordinal = ((Number) item).intValue();
                if (ordinal >= 0 && ordinal < constants.length) {
                    result.add(constants[ordinal]);
                }
            }
        }
        return result;
    }
}
