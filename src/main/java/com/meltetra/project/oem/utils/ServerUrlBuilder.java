package com.meltetra.project.oem.utils;

/**
 * Addresses on the company server's HTTP port 14132: uploads, and downloads of uploaded pictures
 * and voice notes by name.
 */
public class ServerUrlBuilder {

	public static String getURLBy14132() {
		return "http://" + UserConfig.getHost() + ":14132";
	}

	public static String getServerImageURL() {
		return getURLBy14132() + "/upload/image";
	}

	public static String getServerImageURL(String name) {
		// The name is appended as given, without encoding.
		return getServerImageURL() + "/" + name;
	}

	public static String getServerAudioURL() {
		return getURLBy14132() + "/upload/audio";
	}

	public static String getServerAudioURL(String name) {
		return getServerAudioURL() + "/" + name;
	}

	public static String getServerFileURL() {
		return getURLBy14132() + "/upload/file";
	}

	public static String getServerHeadImageURL() {
		return getURLBy14132() + "/upload/head";
	}
}
