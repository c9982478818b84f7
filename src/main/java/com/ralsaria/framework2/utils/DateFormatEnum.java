/*
 * Named SimpleDateFormat patterns that DateFormatUtils.format reads through getPattern.
 */
package com.ralsaria.framework2.utils;

public enum DateFormatEnum {
    ymd("yyyy-MM-dd");

    private final String pattern;

    DateFormatEnum(String pattern) {
        this.pattern = pattern;
    }

    public String getPattern() {
        return pattern;
    }
}
