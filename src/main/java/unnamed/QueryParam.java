package unnamed;

/**
 * One condition of an entity query (EntityRepository.query and its variants): a column, a value
 * and the comparison between them. Without an operator the column must equal the value.
 */
public class QueryParam {

    public enum Operator {
        EQUAL, LIKE, GREATER_EQUAL, GREATER, LESS_EQUAL, LESS, NOT_EQUAL, IS_NULL, IS_NOT_NULL
    }

    public final String columnName;
    public final Object value;
    public final Operator operator;

    public QueryParam(String columnName, Object value, Operator operator) {
        this.columnName = columnName;
        this.value = value;
        this.operator = operator;
    }

    public QueryParam(String columnName, Object value) {
        this(columnName, value, Operator.EQUAL);
    }

    /** For the operators that take no value (IS_NULL, IS_NOT_NULL). */
    public QueryParam(String columnName, Operator operator) {
        this(columnName, null, operator);
    }
}
