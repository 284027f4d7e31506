package com.evrovan.health.utils;

import android.content.Context;

import java.io.File;

/**
 * 该类便于管理文件操作。
 * */
public class FileUtils2 {
	/**
	 * 判断是否存在文件
	 * @param filename : 相对路径
	 * @return
	 */
	public static boolean fileExists(Context context, String filename) {
		try {
			// fileList() lists only plain names in the app's files directory, so a filename that
			// contains a path separator never matches.
			String[] filelis = context.fileList();
			if (filelis != null) {
				for (int i = 0; i < filelis.length; i++) {
					if (filelis[i].equals(filename)) {
						return true;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	// 获取一个文件的大小
	/**
	 * @param relaPath
	 *            相对路径
	 * @return
	 */
	public static long getFileSize(Context context, String relaPath) {
		if (fileExists(context, relaPath)) {
			return new File(context.getFilesDir().getAbsolutePath() + "/" + relaPath).length();
		}
		// -1 means "not found", which keeps it apart from an existing empty file of length 0.
		return -1;
	}
}
