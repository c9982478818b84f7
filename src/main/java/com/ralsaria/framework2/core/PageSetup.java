/*
 * Lists the methods an activity implements to give its title and set up its views and data.
 */
package com.ralsaria.framework2.core;

public interface PageSetup {

    int getTitleName();

    void initData();
    void initView();
}
