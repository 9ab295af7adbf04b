/*
 * Renders a parenthesised "is null" test on the column that getColumnForField gives for the field.
 */
package com.landeria.onepassword.orb;

public class Null implements Expression {
    private final String field;
    Null(String field) {
        this.field = field;
    }
    @Override
    public Selection toSelection(EntityDefinition entityDefinition) {
        return new Selection("(" + entityDefinition.getColumnForField(field) + " is null)", null);
    }
}
