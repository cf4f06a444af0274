package unnamed;

import com.ixlara.ecat.core.data.domainentities.Table;
import com.ixlara.ecat.core.data.domainentities.dtos.SettingsDTO;

import java.util.ArrayList;
import java.util.List;

/**
 * Order locations (tables) as the lists and filters need them. The entry "no location" is a table
 * that is never stored: id -1, named "not assigned". An order saved with it gets no table, and a
 * search with it finds the orders that have none.
 */
public final class TableQueries {

    /** The id of the "no location" entry. */
    public static final int NO_TABLE_ID = -1;

    private TableQueries() {
    }

    /** The stored tables that are not deleted, plus the given conditions; a new list the caller may change. */
    public static List<Table> queryTables(List<QueryParam> params) {
        return new ArrayList<>(EntityRepository.queryActive(Table.class, params == null ? new ArrayList<QueryParam>() : params));
    }

    /** The stored tables whose status the filter keeps (ALL keeps every one). */
    public static List<Table> findTables(SettingsDTO.OrderLocationListFilter filter) {
        List<Table> result = new ArrayList<>();
        for (Table table : queryTables(null)) {
            if (matches(filter, Table.OrderLocationStatus.fromCode(table.status))) {
                result.add(table);
            }
        }
        return result;
    }

    /** Same as findTables. */
    public static List<Table> findByFilter(SettingsDTO.OrderLocationListFilter filter) {
        return findTables(filter);
    }

    private static boolean matches(SettingsDTO.OrderLocationListFilter filter, Table.OrderLocationStatus status) {
        if (filter == null || filter == SettingsDTO.OrderLocationListFilter.ALL) {
            return true;
        }
        if (status == null) {
            return false;
        }
        switch (filter) {
            case TAKEN:
                return status == Table.OrderLocationStatus.TAKEN_WAITING || status == Table.OrderLocationStatus.TAKEN_SERVED;
            default:
                return status.name().equals(filter.name());
        }
    }

    /** A new "no location" entry. */
    public static Table createEmptyTable() {
        Table table = new Table();
        table.id = NO_TABLE_ID;
        table.name = AppInitializer.getApplication().getString(R.string.not_assigned);
        return table;
    }

    /** The "no location" entry, for searches of orders without a table. */
    public static Table getNoTable() {
        return createEmptyTable();
    }

    /** The "no location" entry, listed after the stored tables so orders without one show too. */
    public static Table getAllTablesItem() {
        return createEmptyTable();
    }

    /** The location used when none is chosen: the "no location" entry. */
    public static Table getDefaultTable() {
        return createEmptyTable();
    }
}
