package com.landeria.onepassword.orb;

/**
 * Builders for query conditions. Field arguments are the Java field names of the entity (mapped to
 * their @Column names by EntityDefinition); values are passed as selection arguments.
 */
public class Expressions {

    public static Expression and(Expression... expressions) {
        return new And(expressions);
    }

    public static Expression or(Expression... expressions) {
        return new Or(expressions);
    }

    /**
     * A null value matches rows whose column is null.
     */
    public static Expression eq(String field, Object value) {
        return value == null ? new Null(field) : new Comparison(field, "=", value);
    }

    /**
     * A null value matches rows whose column is not null.
     */
    public static Expression neq(String field, Object value) {
        return value == null ? new NotNull(field) : new Comparison(field, "!=", value);
    }

    public static Expression gt(String field, Object value) {
        return new Comparison(field, ">", value);
    }

    public static Expression isNull(String field) {
        return new Null(field);
    }

    public static Expression isNotNull(String field) {
        return new NotNull(field);
    }

    public static Expression in(String field, int[] values) {
        return new In(field, values);
    }

    /**
     * "column op ?" with the value as its argument.
     */
    private static class Comparison implements Expression {
        private final String mField;
        private final String mOperator;
        private final Object mValue;

        Comparison(String field, String operator, Object value) {
            mField = field;
            mOperator = operator;
            mValue = value;
        }

        @Override
        public Selection toSelection(EntityDefinition entityDefinition) {
            return new Selection("(" + entityDefinition.getColumnForField(mField) + " " + mOperator + " ?)",
                    new String[]{String.valueOf(mValue)});
        }
    }
}
