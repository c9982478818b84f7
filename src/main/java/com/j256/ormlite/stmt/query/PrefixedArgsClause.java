/*
 * Writes a keyword followed by a space, then queues every given argument holder into argList in
 * array order, without writing any placeholder text itself.
 */
package com.j256.ormlite.stmt.query;

import com.j256.ormlite.db.DatabaseType;
import com.j256.ormlite.stmt.ArgumentHolder;

import java.util.List;

public class PrefixedArgsClause implements Clause {

    private final String keyword;
    private final ArgumentHolder[] arguments;

    public PrefixedArgsClause(String keyword, ArgumentHolder[] arguments) {
        this.keyword = keyword;
        this.arguments = arguments;
    }

    @Override
    public void appendSql(DatabaseType dbType, String tableName, StringBuilder sb, List<ArgumentHolder> argList) {
        sb.append(keyword).append(' ');
        // An empty array yields just the keyword; a null array throws NullPointerException in this
        // loop.
        for (ArgumentHolder arg : arguments) {
            argList.add(arg);
        }
    }

}
