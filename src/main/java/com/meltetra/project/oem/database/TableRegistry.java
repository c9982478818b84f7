/*
 * Holds the ordered list of ORMLite table classes that OrmDatabaseHelper creates on first open and
 * recreates on a default upgrade. The static block fills the list once, when the class loads.
 */
package com.meltetra.project.oem.database;

import com.meltetra.project.oem.database.table.AddFriendTable;
import com.meltetra.project.oem.database.table.AvatarTable;
import com.meltetra.project.oem.database.table.MessageTable;
import com.meltetra.project.oem.database.table.RecentMessageTable;
import com.meltetra.project.oem.database.table.ReqJoinTable;
import com.meltetra.project.oem.database.table.RoomSubjectTable;

import java.util.ArrayList;

public class TableRegistry {

	private static final ArrayList<Class<?>> tableClasses = new ArrayList<Class<?>>();

    static {
        // Tables created and recreated by OrmDatabaseHelper
    	tableClasses.add(RecentMessageTable.class);
    	// Tables are created and recreated in the order they are added here.
    	tableClasses.add(MessageTable.class);
    	tableClasses.add(RoomSubjectTable.class);
    	tableClasses.add(AddFriendTable.class);
    	tableClasses.add(ReqJoinTable.class);
    	tableClasses.add(AvatarTable.class);
    }

    public static final ArrayList<Class<?>> getTableClassList() {
        // Returns the live list, not a copy, so any change a caller makes affects later creates
        // and upgrades.
        return tableClasses;
    }

}
