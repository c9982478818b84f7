/*
 * Maps a two-digit avatar key to a drawable resource path through a linear scan of its ten
 * constants.
 */
package com.meltetra.project.oem.utils;

public enum AvatarEnum {

    male11("11","drawable/male11"),
    female51("51","drawable/female51"),
    male12("12","drawable/male12"),
    female52("52","drawable/female52"),
    male13("13","drawable/male13"),
    female53("53","drawable/female53"),
    male14("14","drawable/male14"),
    female54("54","drawable/female54"),
    male15("15","drawable/male15"),
    female55("55","drawable/female55");

    private String key;

    private String drawable;

    private AvatarEnum(String key, String drawable) {
        this.key = key;
        this.drawable = drawable;
    }

    /**
     * An unknown or null key yields null; for example "52" returns "drawable/female52".
     */
    public static String getValueByKey(String key) {
        for (AvatarEnum ae : AvatarEnum.values()) {
            if (ae.key.equals(key)) {
                return ae.drawable;
            }
        }
        return null;
    }

}
