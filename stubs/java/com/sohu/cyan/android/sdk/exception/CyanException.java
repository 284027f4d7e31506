// Stand-in for the Sohu Changyan comments SDK (com.sohu.cyan.android.sdk), which no registry serves: an error of the
// comments service. The app reads the code as i and the message as j, the SDK's field names.
package com.sohu.cyan.android.sdk.exception;

public class CyanException extends Exception {
    public int i;
    public String j;

    public CyanException(int code, String message) {
        super(code + ": " + message);
        this.i = code;
        this.j = message;
    }
}
