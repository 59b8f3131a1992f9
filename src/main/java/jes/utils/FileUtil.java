/*
 * Lists the direct entries of a directory as path strings.
 */
package jes.utils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 文件工具
 */
public class FileUtil {

	/** 目录下各项的完整路径；文件、不存在的路径或 "" 得到空列表 */
	public static List<String> listFiles(String path) {
		List<String> paths = new ArrayList<String>();
		// listFiles returns null for a file or a missing path, which the check turns into an empty
		// list; the order is whatever the file system gives.
		File[] files = new File(path).listFiles();
		if (files != null) {
			for (File file : files) {
				paths.add(file.getPath());
			}
		}
		return paths;
	}
}
