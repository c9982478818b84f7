package com.meltetra.project.oem.utils;

/** 
 * 地理位置工具类
 */ 
public class DistanceUtils { 
	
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
		double radLat1 = toRadians(lat1);
		double radLat2 = toRadians(lat2);
		
		double a = radLat1 - radLat2;
		double b = toRadians(lng1) - toRadians(lng2);
		
		double localDistance = Math.pow(Math.sin(a / 2), 2)
				+ Math.cos(radLat1) * Math.cos(radLat2) * Math.pow(Math.sin(b / 2), 2);
		double distance = 2 * Math.asin(Math.sqrt(localDistance)) * EARTH_RADIUS;
		
		return distance / 1000;
	} 
	
	private static double toRadians(double degrees) {
		return degrees * Math.PI / 180;
	}
}
