/*
 * Static helpers for an IPv4 private-range check and for Wi-Fi and connectivity state on Android.
 * checkIpValid resolves a host with InetAddress, converts the dotted address to a number with
 * ipToLong, and tests it in isPrivateAddress against the three private blocks and loopback. The
 * other methods each fetch a system service from the given Context and read or change state on the
 * spot, so nothing is kept between calls.
 */
package com.meltetra.project.oem.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * 网络辅助工具类
 */
public class NetworkUtils {
	/**
	 * Both bounds are inclusive, so the first and last address of a block count as inside.
	 */
	private static boolean inRange(long value, long start, long end) {
		return value >= start && value <= end;
	}

	// 判断是否为内网地址（A/B/C类私有网段或本机回环地址）
	private static boolean isPrivateAddress(String addr) {
		long value = ipToLong(addr);

		long class_a_s = ipToLong("10.0.0.0");
		long class_a_e = ipToLong("10.255.255.255");
		long class_b_s = ipToLong("172.16.0.0");
		long class_b_e = ipToLong("172.31.255.255");
		long class_c_s = ipToLong("192.168.0.0");
		long class_c_e = ipToLong("192.168.255.255");

		return inRange(value, class_a_s, class_a_e)
				|| inRange(value, class_b_s, class_b_e)
				|| inRange(value, class_c_s, class_c_e) || addr.equals("127.0.0.1");
	}

	private static long ipToLong(String addr) {
		String[] addrArray = addr.split("\\.");

		long value = 0;

		for (int i = 0; i < addrArray.length; i++) {
			int power = 3 - i;
			int ip = Integer.parseInt(addrArray[i]);
			// Math.pow yields a double, and the compound assignment narrows the sum back to long,
			// which stays exact for four-octet values.
			value += ip * Math.pow(256, power);
		}
		return value;
	}

	/**
	 * 切换WIFI状态
	 * 
	 * @param enable
	 *            [true:开启, false:关闭]
	 */
	public static void changeWIFIStatus(Context context, boolean enable) {
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		wifiManager.setWifiEnabled(enable);
	}

	/**
	 * 检查指定IP是否有效
	 * 
	 * @param ip
	 *            [IP host or address]
	 * @return 1: 内网IP<br>
	 *         0: 非内网IP<br>
	 *         -1: 未检测
	 */
	public static int checkIpValid(String ip) {
		// Stays -1 when the host cannot be resolved or is no IPv4 address, which callers must tell
		// apart from 0.
		int valid = -1;
		try {
			// A hostname triggers a name lookup that can block on the network, while a literal
			// address is parsed directly.
			String addr = InetAddress.getByName(ip).getHostAddress();
			valid = isPrivateAddress(addr) ? 1 : 0;
		} catch (UnknownHostException | NumberFormatException e) {
		}
		return valid;
	}

	/**
	 * 获取本机的IP地址
	 * 
	 * @return IP地址
	 */
	public static String getLocalIp(Context context) {
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		// The int holds the address with its first octet in the lowest byte.
		int ipAddress = wifiInfo.getIpAddress();
		if (ipAddress == 0)
			return "0.0.0.0";
		return ((ipAddress & 0xff) + "." + ((ipAddress >> 8) & 0xff) + "."
				+ ((ipAddress >> 16) & 0xff) + "." + (ipAddress >> 24 & 0xff));
	}

	/**
	 * 判断网络是否可用（移动网络 or WIFI）
	 */
	public static boolean isAvailable(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null result means there is no active network, which is reported as unavailable.
		NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		if (info != null)
			return info.isAvailable();
		return false;
	}

	public static boolean isWIFIActivate(Context context) {
		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// This reports whether the Wi-Fi radio is switched on, not whether it is connected.
		return wifiManager.isWifiEnabled();
	}


}
