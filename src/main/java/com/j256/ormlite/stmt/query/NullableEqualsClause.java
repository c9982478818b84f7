/*
 * Equality test that accepts a null value: the constructor swaps null for one shared
 * NullArgHolder, so the comparison always receives an argument object, and appendOperation writes
 * "= ".
 */
package com.j256.ormlite.stmt.query;

import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.stmt.ArgumentHolder;
import com.j256.ormlite.stmt.NullArgHolder;

public class NullableEqualsClause extends BaseComparison {

    private static final ArgumentHolder nullArgument = new NullArgHolder();

    public NullableEqualsClause(String columnName, FieldType fieldType, Object value) throws java.sql.SQLException {
        super(columnName, fieldType,
                (value == null ? nullArgument : value),
                false);
    }

    @Override
    public void appendOperation(StringBuilder sb) {
        sb.append("= ");
    }

}
