/*
 * Deletes a path through Apache Commons IO without throwing.
 */
package com.taltevel.common.util;

import org.apache.commons.io.FileUtils;

import java.io.File;

public class FileHelper {

    /**
     * 删除文件，或连同其中内容删除整个目录；不存在或删除失败时返回 false
     */
    public static boolean delete(String path) {
        return FileUtils.deleteQuietly(new File(path));
    }
}
