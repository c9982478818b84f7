/*
 * Carries on-duty and off-duty time windows as strings and one Integer flag for each of the two,
 * all as public fields with no accessors.
 */
package com.meltetra.project.oem.model;

import java.io.Serializable;

public class CwaModel implements Serializable
{
    public String WorkonBeginTime;
    public String WorkonEndTime;
    public String WorkoffBeginTime;
    public String WorkoffEndTime;

    /**
     * Integer rather than int, so an unset flag reads as null, not 0.
     */
    public Integer WorkonIsPost;
    public Integer WorkoffIsPost;

}
