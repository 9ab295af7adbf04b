/*
 * Joins expressions under the keyword "AND" by handing both to CompoundExpression.
 */
package com.landeria.onepassword.orb;

class And extends CompoundExpression {
    And(Expression expr) {
        super("AND", expr);
    }

    And(Expression... expression) {
        super("AND", expression);
    }
}
