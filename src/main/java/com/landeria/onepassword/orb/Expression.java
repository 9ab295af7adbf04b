package com.landeria.onepassword.orb;

/**
 * Top interface for any expression in ORB
 */
public interface Expression {
    /**
     * Builds this expression's selection, mapping fields through entityDefinition.
     */
    Selection toSelection(EntityDefinition entityDefinition);
}
