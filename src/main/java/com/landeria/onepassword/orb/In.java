/*
 * Builds an in-list test: each constructor renders the values once into mValuesExpr, and
 * toSelection prefixes that text with the field's column.
 */
package com.landeria.onepassword.orb;

public class In implements Expression {
    String mValuesExpr = " in (";
    private final String field;
    In(String field, int[] values) {
        this.field = field;
        for(int i = 0; i < values.length; i++){
            mValuesExpr += values[i];
            // Each value but the last is followed by a comma, and the last closes the list, so {1,
            // 2} gives " in (1, 2)".
            mValuesExpr += i < values.length-1 ? ", " : ")";
        }
        // With no values the loop never runs, so the list is closed here, giving " in ()".
        if (values.length == 0) mValuesExpr += ")";
    }
    In(String field, String[] values) {
        this.field = field;
        for(int i = 0; i < values.length; i++){
            // embedded quotes are doubled so a value cannot end the literal
            mValuesExpr += "\"" + String.valueOf(values[i]).replace("\"", "\"\"") + "\"";
            mValuesExpr += i < values.length-1 ? ", " : ")";
        }
        if (values.length == 0) mValuesExpr += ")";
    }
    @Override
    public Selection toSelection(EntityDefinition entityDefinition) {
        return new Selection(entityDefinition.getColumnForField(field) + mValuesExpr, null);
    }
}
