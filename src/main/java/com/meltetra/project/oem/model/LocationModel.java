/*
 * Describes a place by name and address, together with its longitude and latitude.
 */
package com.meltetra.project.oem.model;

public class LocationModel
{
    private String address;
    
    private String name;
    
    /**
     * Boxed Double, so a location without coordinates holds null, and unboxing that null into a
     * double throws NullPointerException.
     */
    private Double longitude;
    
    private Double latitude;
    
    public String getAddress()
    {
        return address;
    }
    
    /**
     * Returns null until setLatitude is called.
     */
    public Double getLatitude()
    {
        return latitude;
    }
    
    public Double getLongitude()
    {
        return longitude;
    }
    
    public String getName()
    {
        return name;
    }
    
    public void setAddress(String address)
    {
        this.address = address;
    }
    
    public void setLatitude(Double latitude)
    {
        this.latitude = latitude;
    }
    
    public void setLongitude(Double longitude)
    {
        this.longitude = longitude;
    }
    
    public void setName(String name)
    {
        this.name = name;
    }
    
}
