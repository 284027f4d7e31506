package com.evrovan.health.utils;

import android.webkit.MimeTypeMap;

import java.io.File;

public class MimeUtils {

    /**
     * The MIME type of the file's extension, or any type when the extension is unknown.
     */
    public static String getMimeType(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String type = null;
        if (dot >= 0) {
            type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(dot + 1).toLowerCase());
        }
        return type != null ? type : "*/*";
    }
}
