/*
 * Builds one Selection from the child expressions against the same entity definition, keeping
 * their args in child order so they match the placeholders in the joined where text.
 */
package com.landeria.onepassword.orb;

import java.util.ArrayList;
import java.util.List;

/**
 * Joins its parts with an operator (AND, OR) in one parenthesised clause and merges their
 * arguments in the same order.
 */
public class CompoundExpression implements Expression {
    private final String mOperator;
    private final Expression[] mExpressions;

    CompoundExpression(String operator, Expression... expressions) {
        mOperator = operator;
        mExpressions = expressions;
    }

    @Override
    public Selection toSelection(EntityDefinition entityDefinition) {
        StringBuilder where = new StringBuilder("(");
        List<String> args = new ArrayList<>();
        for (int i = 0; i < mExpressions.length; i++) {
            Selection selection = mExpressions[i].toSelection(entityDefinition);
            // The operator goes only between parts, so three parts with AND give (a AND b AND c).
            if (i > 0) {
                where.append(' ').append(mOperator).append(' ');
            }
            where.append(selection.getWhere());
            // Children that report null args add nothing here.
            if (selection.getArgs() != null) {
                for (String arg : selection.getArgs()) {
                    args.add(arg);
                }
            }
        }
        where.append(')');
        // No collected args gives null rather than an empty array, and zero parts give "()".
        return new Selection(where.toString(), args.isEmpty() ? null : args.toArray(new String[0]));
    }
}
