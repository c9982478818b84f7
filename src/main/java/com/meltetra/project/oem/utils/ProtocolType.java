package com.meltetra.project.oem.utils;

/**
 * 传输文件所用的类型
 * 
 *  http_download:http下载
 *  http_upload:http上传
 *  ftp：ftp方式上传下载
 */
public enum ProtocolType {
	
	/**
	 * ftp.toString() is what sets a group file's offline file type.
	 */
	http_download,http_upload,ftp;
}
