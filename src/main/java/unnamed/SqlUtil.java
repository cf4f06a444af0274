/*
 * Builds a backtick-quoted, table-qualified column name, such as `t`.`c`.
 */
package unnamed;

/**
 * SQL helper class.
 */
public final class SqlUtil {

    public static String quoteTableColumn(String table, String column) {
        return "`" + table + "`.`" + column + "`";
    }

}
