/*
 * Comparison with a caller-chosen operator string, stored once and written verbatim with a
 * trailing space; for example ">=" produces ">= " ahead of the value.
 */
package com.j256.ormlite.stmt.query;

import com.j256.ormlite.field.FieldType;

public class OperatorClause extends BaseComparison {

    private final String operator;

    public OperatorClause(String columnName, FieldType fieldType, Object value, String operator) throws java.sql.SQLException {
        super(columnName, fieldType, value, true);
        this.operator = operator;
    }

    @Override
    public void appendOperation(StringBuilder sb) {
        sb.append(operator).append(' ');
    }

}
