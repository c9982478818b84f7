/*
 * Stand-in for LogUtils' settings class, under the name the project uses: the switch "a" turns the log on or off.
 */
package com.apkfuns.logutils;

public final class a_2 {
    public static boolean a = true;

    private a_2() {
    }
}
