/*
 * Renders a parenthesised "is not null" test on the column that getColumnForField gives for the
 * field.
 */
package com.landeria.onepassword.orb;

public class NotNull implements Expression {
    private final String field;
    NotNull(String field) {
        this.field = field;
    }
    @Override
    public Selection toSelection(EntityDefinition entityDefinition) {
        return new Selection("(" + entityDefinition.getColumnForField(field) + " is not null)", null);
    }
}
