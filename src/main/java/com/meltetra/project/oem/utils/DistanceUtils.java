/*
 * Computes the great-circle distance between two points given in degrees, using the haversine
 * formula.
 */
package com.meltetra.project.oem.utils;

/** 
 * 地理位置工具类
 */ 
public class DistanceUtils { 
	
	/**
	 * Radius in metres; the result is divided by 1000 to give kilometres.
	 */
	private static final double EARTH_RADIUS = 6378137.0;   
	
	/** 
	 * 计算两点间距离
	 *
	 * @param lng1
	 * @param lat1
	 * @param lng2
	 * @param lat2
	 * @return Distance 单位：千米
	 */  
	public static double GetDistance(double lng1, double lat1, double lng2, double lat2) {
		// Each point is given longitude first, then latitude.
		double radLat1 = toRadians(lat1);
		double radLat2 = toRadians(lat2);
		
		double latDiff = radLat1 - radLat2;
		double lngDiff = toRadians(lng1) - toRadians(lng2);
		
		double haversine = Math.pow(Math.sin(latDiff / 2), 2)
				+ Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(lngDiff / 2), 2);
		double distance = 2 * Math.asin(Math.sqrt(haversine)) * EARTH_RADIUS;
		
		return distance / 1000;
	} 
	
	private static double toRadians(double degrees) {
		return degrees * Math.PI / 180;
	}
}
