package com.j256.ormlite.stmt.query;

import com.j256.ormlite.db.DatabaseType;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.stmt.ArgumentHolder;

import java.util.List;

/**
 * Equality comparison that inlines the value straight into the SQL text rather than binding it.
 */
public class EqualsClause extends BaseComparison {

    public EqualsClause(String columnName, FieldType fieldType, String tableName) throws java.sql.SQLException {
        super(columnName, fieldType, tableName, true);
    }

    @Override
    protected void appendArgOrValue(DatabaseType dbType, FieldType fieldType, StringBuilder sb, List<ArgumentHolder> argList, Object value) {
        sb.append(value).append(' ');
    }

    @Override
    public void appendOperation(StringBuilder sb) {
        sb.append("= ");
    }

}
