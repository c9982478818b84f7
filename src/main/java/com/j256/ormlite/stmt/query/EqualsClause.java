/*
 * Builds an SQL equality test whose right-hand side is always a bound placeholder:
 * appendArgOrValue writes "? " and queues a SelectArg holding the value, and appendOperation
 * supplies the "= " operator.
 */
package com.j256.ormlite.stmt.query;

import com.j256.ormlite.db.DatabaseType;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.stmt.ArgumentHolder;
import com.j256.ormlite.stmt.SelectArg;

import java.util.List;

/**
 * Equality comparison whose value is bound as an argument, never written into the SQL text.
 */
public class EqualsClause extends BaseComparison {

    public EqualsClause(String columnName, FieldType fieldType, String value) throws java.sql.SQLException {
        super(columnName, fieldType, value, true);
    }

    @Override
    protected void appendArgOrValue(DatabaseType dbType, FieldType fieldType, StringBuilder sb, List<ArgumentHolder> argList, Object value) {
        // The placeholder and its SelectArg are added together, so argList gains exactly one entry
        // for each "?" this clause writes.
        sb.append('?').append(' ');
        SelectArg arg = new SelectArg(value);
        arg.setMetaInfo(columnName, fieldType);
        argList.add(arg);
    }

    @Override
    public void appendOperation(StringBuilder sb) {
        sb.append("= ");
    }

}
