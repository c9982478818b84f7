package com.meltetra.project.oem.utils;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import com.meltetra.project.oem.R;

public class DialogUtils {

	/**
	 * 显示一个普通窗口
	 *
	 * @param context
	 *            上下文
	 * @param title
	 *            标题资源ID
	 * @param message
	 *            消息内容资源ID
	 * @param negText
	 *            取消按钮文字资源ID
	 * @param posText
	 *            确定按钮文字资源ID
	 * @param oklistener
	 *            确定按钮点击监听器
	 */
	public static void showDialog(Context context, int title, int message,
			int negText, int posText, DialogInterface.OnClickListener oklistener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		// The negative button gets a null listener, so tapping it only dismisses the dialog. Only
		// the positive button runs oklistener.
		builder.setTitle(title).setMessage(message).setNegativeButton(negText, null)
				.setPositiveButton(posText, oklistener);
		builder.show();
	}

	/**
	 * 创建一个不可取消的 Dialog
	 * @param context 获取 Context
	 * @param title 标题
	 * @param message 对话框内容
	 * @param onClickListener OK按钮点击事件
	 */
	public static void showForceDialog(Context context, String title, String message,
			final DialogInterface.OnClickListener onClickListener){
		 // Because cancelable is false, the back key and taps outside do not dismiss this dialog.
		 // Only the positive button closes it.
		 new AlertDialog.Builder(context)
		.setTitle(title)
		.setMessage(message)
		.setCancelable(false)
		.setPositiveButton(R.string.sure, onClickListener)
		.show();
	}
}
