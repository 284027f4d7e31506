/*
 * Copies files and reads streams as text on top of Apache Commons IO.
 */
package com.taltevel.common.util;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class FileUtil {

    /**
     * 复制文件，需要时创建目标目录。目标已存在且 overwrite 为 false 时不复制。
     * @return 目标文件是否由这次复制写成
     */
    public static boolean copyFile(String srcPath, String destPath, boolean overwrite) {
        File dest = new File(destPath);
        // This check runs before the copy, so an existing target is left untouched; when overwrite
        // is true, FileUtils.copyFile replaces the target.
        if (dest.exists() && !overwrite) {
            return false;
        }
        try {
            FileUtils.copyFile(new File(srcPath), dest);
            return true;
        } catch (IOException e) {
            // IO failures are printed and turned into false, so callers learn only whether the
            // copy succeeded.
            e.printStackTrace();
            return false;
        }
    }

    /**
     * 按 UTF-8 读完整个流，不关闭流
     */
    public static String readToString(InputStream in) throws IOException {
        return IOUtils.toString(in, "UTF-8");
    }
}
