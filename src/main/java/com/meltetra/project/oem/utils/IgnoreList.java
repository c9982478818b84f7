/*
 * Keeps one process-wide list of jids to ignore, shared through static methods. Adding checks for
 * the jid first, so each jid is stored at most once.
 */
package com.meltetra.project.oem.utils;

import java.util.ArrayList;
import java.util.List;

public class IgnoreList {
    private static List<String> ignoreList = new ArrayList<>();

    public static void addIgnoreFriend(String jid) {
        if (!contains(jid)) {
            ignoreList.add(jid);
        }
    }

    public static void clear() {
        ignoreList.clear();
    }

    public static boolean contains(String jid) {
        return ignoreList.contains(jid);
    }

    public static void removeIgnoreFriend(String jid) {
        if (contains(jid)) {
            ignoreList.remove(jid);
        }
    }
}
