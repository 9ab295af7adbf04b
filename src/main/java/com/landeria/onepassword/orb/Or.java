/*
 * Joins expressions under the keyword "OR" by handing both to CompoundExpression.
 */
package com.landeria.onepassword.orb;

class Or extends CompoundExpression {
    Or(Expression expr) {
        super("OR", expr);
    }

    Or(Expression... expression) {
        super("OR", expression);
    }
}
