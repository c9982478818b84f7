package com.meltetra.project.oem.utils;

/**
 * The numeric codes are what getType returns and what is set as a message's send type; none uses
 * 100.
 */
public enum MessageType {
	/**
	 * 文字
	 */
	text(0),
	/**
	 * 图片
	 */
	face_image(1),
	/**
	 * 文件
	 */
	file(2),
	/**
	 * 语音
	 */
	voice(3),
	/**
	 * 视频
	 */
	video(4),
	/**
	 * 地理位置
	 */
	location(5),
	/**
	 * 求救信息
	 */
	sos(6),

	/**
	 * 未设置类型
	 */
	none(100);

	/**
	 * 消息类型
	 */
	private int type;

	private MessageType(int type) {
		this.type = type;
	}
	
	public int getType(){
		return type;
	}
}
