/*
 * Runs a file transfer as an AsyncTask and turns byte counts into a percentage string for display.
 * TransferProgressListener is attached to the FTP copy and calls publishProgress from the worker
 * thread. AsyncTask then runs onProgressUpdate on the main thread, which formats the percent and
 * passes it to displayProgress. The FileStatus that the subclass's doInBackground returns reaches
 * onResult through onPostExecute and handleResult.
 */
package com.meltetra.project.oem.utils;

import android.os.AsyncTask;

import com.meltetra.project.oem.database.table.MessageTable;
import com.meltetra.project.oem.model.MessageModel;

import java.util.Locale;

import org.apache.commons.net.io.CopyStreamEvent;
import org.apache.commons.net.io.CopyStreamListener;

public abstract class FileTransferTask extends AsyncTask<Void, Long, FileStatus> {
	protected final MessageTable messageTable;
	protected final MessageModel messageModel;

	public FileTransferTask(MessageTable messageTable, MessageModel messageModel) {
		super();
		this.messageTable = messageTable;
		this.messageModel = messageModel;
	}

	protected abstract void displayProgress(String progress);

	protected void handleResult(FileStatus status) {
		onResult(status);
	}

	protected abstract void onResult(FileStatus status);

	@Override
	protected void onPostExecute(FileStatus status) {
		handleResult(status);
	}

	@Override
	protected void onProgressUpdate(Long... values) {
		// 计算百分比
		reportProgress(values);
	}

	/**
	 * values[0] is the byte count so far and values[1] the total, so 512 of 2048 gives 25.0 and
	 * displays "25.0%".
	 */
	protected void reportProgress(Long... values) {
		double percent = (double) values[0] / (double) values[1] * 100.0;
		displayProgress(String.format(Locale.CHINA, "%.1f%%", percent));
	}

	public class TransferProgressListener implements CopyStreamListener {
		@Override
		public void bytesTransferred(long totalBytesTransferred, int bytesTransferred, long streamSize) {
			// The denominator is the message's recorded total size, not streamSize from the copy
			// event, so the percentage is measured against the size stored with the message.
			publishProgress(totalBytesTransferred, messageModel.getTotalSize());
		}

		@Override
		public void bytesTransferred(CopyStreamEvent event) {
			bytesTransferred(event.getTotalBytesTransferred(), event.getBytesTransferred(), event.getStreamSize());
		}
	}
}
