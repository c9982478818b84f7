/*
 * Wraps one shared Apache Commons Net FTPClient behind a lazily created singleton. initFTPSetting
 * connects, logs in and sets up passive binary transfers, and it also stores the host, port and
 * credentials. uploadFile and downLoadFile reuse those stored values to reconnect whenever the
 * client is not connected. Each transfer ends by logging out and disconnecting, so the next
 * transfer connects again. The listener from setStreamListener is attached before each transfer to
 * report byte progress.
 */
package com.meltetra.project.oem.utils;

import com.apkfuns.logutils.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.SocketException;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.io.CopyStreamListener;

public class FtpClient {

	private static FtpClient instance = null;
	private FTPClient ftpClient = null;
	private String host;
	private int port;
	private String username;
	private String password;
	/**
	 * 15000 milliseconds, used for both the data timeout and the connect timeout.
	 */
	private final int connectTimeout = 15000;
	private String remotePath;
	private CopyStreamListener streamListener;

	private FtpClient() {
		ftpClient = new FTPClient();
	}

	public static FtpClient getInstance() {
		if (instance == null) {
			instance = new FtpClient();
		}
		return instance;
	}

	public boolean downLoadFile(String localPath, String remote) {
		boolean success = false;
		// When the client is not connected, this reconnects with the values saved by the last
		// initFTPSetting call.
		if (ftpClient.isConnected() || initFTPSetting(host, port, username, password)) {
			try {
				// 指定被监听对象
				if (streamListener != null) {
					ftpClient.setCopyStreamListener(streamListener);
				}
				File file = new File(localPath);
				FileOutputStream outputStream = new FileOutputStream(file);
				success = ftpClient.retrieveFile(remote, outputStream);
				outputStream.close();
				// A failed retrieval deletes the partly written local file.
				if (!success) {
					file.delete();
				}
				ftpClient.logout();
			} catch (IOException e) {
				LogUtils.d("DownLoad failed");
			} finally {
				if (ftpClient.isConnected()) {
					try {
						ftpClient.disconnect();
					} catch (IOException ignored) {

					}
				}
			}
		}
		return success;
	}

	public String getRemotePath() {
		return remotePath;
	}

	public boolean initFTPSetting(String host, int port, String username, String password) {
		boolean success = false;
		this.host = host;
		this.port = port;
		this.username = username;
		this.password = password;
		try {
			// 连接 FTP
			ftpClient.setControlEncoding("UTF-8");
			ftpClient.connect(host, port);
			ftpClient.login(username, password);
			// The reply code checked here is the one left by login, so a refused login, like a
			// refused connection, leads to disconnect and a false result.
			int reply = ftpClient.getReplyCode();
			// 判断是否连接成功
			if (!FTPReply.isPositiveCompletion(reply)) {
				// 失败
				ftpClient.disconnect();
			} else {
				// 设置为保持连接
				ftpClient.setKeepAlive(true);
				// 控制会话保持时间
				ftpClient.setControlKeepAliveTimeout(300);
				// 设置传输超时
				ftpClient.setDataTimeout(connectTimeout);
				// 设置连接超时
				ftpClient.setConnectTimeout(connectTimeout);
				// 设置缓冲区大小
				ftpClient.setBufferSize(1024);
				// 进入PASV模式
				ftpClient.enterLocalPassiveMode();
				// 设置传输类型为二进制
				ftpClient.setFileType(FTPClient.BINARY_FILE_TYPE);
				// The connect timeout set above only affects later connect calls, and those happen
				// on each reconnect after a transfer disconnects.
				success = true;
			}
		} catch (SocketException e) {
			LogUtils.e(e);
		} catch (IOException e) {
			LogUtils.e(e);
		}

		return success;
	}

	public void setStreamListener(CopyStreamListener streamListener) {
		this.streamListener = streamListener;
	}

	public boolean uploadFile(String localPath, String remote) {
		boolean success = false;
		if (ftpClient.isConnected() || initFTPSetting(host, port, username, password)) {
			try {
				// 创建以 UUID 为名称的文件夹
				remotePath = "/" + UuidUtils.getUUID();
				ftpClient.makeDirectory(remotePath);
				// 转移到FTP服务器目录
				ftpClient.changeWorkingDirectory(remotePath);
				// 指定被监听对象
				if (streamListener != null) {
					ftpClient.setCopyStreamListener(streamListener);
				}
				FileInputStream fis = new FileInputStream(localPath);
				success = ftpClient.storeFile(remote, fis);
				fis.close();
				ftpClient.logout();
			} catch (IOException e) {
				LogUtils.d("UpLoad failed");
			} finally {
				if (ftpClient.isConnected()) {
					try {
						ftpClient.disconnect();
					} catch (IOException ignored) {

					}
				}
			}

		}
		return success;
	}
}
