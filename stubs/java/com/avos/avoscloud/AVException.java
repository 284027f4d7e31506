// Stand-in for the AVOS Cloud IM SDK (com.avos.avoscloud), which no registry serves: an error of the SDK.
package com.avos.avoscloud;

public class AVException extends Exception {

    public AVException(Throwable cause) {
        super(cause);
    }
}
