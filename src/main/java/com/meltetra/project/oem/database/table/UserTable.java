/*
 * Maps tb_user, which stores one row per user_id holding the login name, password, and server host
 * and port. All of these values are strings.
 */
package com.meltetra.project.oem.database.table;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "tb_user")
public class UserTable {
	/**
	 * A caller-supplied primary key, so each user id has at most one row.
	 */
	@DatabaseField(id = true, columnName = "user_id")
	private String userId; // 用户id
	@DatabaseField(columnName = "login_name")
	private String loginName; // 用户账号
	@DatabaseField(columnName = "password")
	private String password; // 用户密码
	@DatabaseField(columnName = "host")
	private String host; // 服务器地址
	/**
	 * The port is kept as a String, so callers must parse it before using it as a number.
	 */
	@DatabaseField(columnName = "port")
	private String port; // 服务器端口号
	
	public UserTable() {
		
	}
	/**
	 * The argument passWord is stored in the password field.
	 */
	public UserTable(String userId, String loginName, String passWord, String host, String port) {
		this.userId = userId;
		this.loginName = loginName;
		this.password = passWord;
		this.host = host;
		this.port = port;
	}
	public String getHost() {
		return host;
	}

	public String getLoginName() {
		return loginName;
	}

	public String getPassword() {
		return password;
	}

	public String getPort() {
		return port;
	}

	public String getUserId() {
		return userId;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public void setPassword(String passWord) {
		this.password = passWord;
	}

	public void setPort(String port) {
		this.port = port;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}
}
