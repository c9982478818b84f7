/*
 * Twelve transfer states in send, download and generic loading groups, each holding a Chinese
 * label that getStatus returns.
 */
package com.meltetra.project.oem.utils;

public enum FileStatus {
	
	send("未发送"),
	sending("正在发送"),
	sended("已发送"),
	send_failed("发送失败"),
	
	download("未下载"),
	downloading("正在下载"),
	downloaded("已下载"),
	download_failed("下载失败"),
	
	start("开始"),
	loading("正在加载"),
	finish("完成"),
	failed("失败");
	
	private String text;
	
	private FileStatus(String text){
		this.text = text;
	}
	
	public String getStatus(){
		return text;
	}
}
