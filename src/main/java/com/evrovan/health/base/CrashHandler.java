/*
 * Process-wide handler for uncaught exceptions. init records the context, keeps the default
 * handler that was installed before, and installs this singleton in its place. On a crash, the
 * stack trace is turned into a string, and an event with id "-100" plus the trace are queued on
 * LogUploader's background pool. After a five-second pause the process is killed.
 */
package com.evrovan.health.base;

import android.content.Context;

import com.evrovan.health.utils.SogouLog;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Properties;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static CrashHandler instance;

    private Context context;

    private Thread.UncaughtExceptionHandler defaultHandler;

    @SuppressWarnings("unused")
    private Properties properties = new Properties();

    private CrashHandler() {}

    /**
     * 获取CrashHandler实例
     */
    public static CrashHandler getInstance() {
        // Creates the singleton on first request; later calls return the same object.
        if (instance == null)
            instance = new CrashHandler();
        return instance;
    }

    public void init(Context context) {
        this.context = context;
        // The previous default handler is captured before it is replaced, so it can still be
        // reached through defaultHandler.
        this.defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(this);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        if (saveCrashLog(ex) || defaultHandler == null) {
            try {
                // The pause gives the crash event write and the trace send, both queued on
                // LogUploader's pool, time to run before the process dies.
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                SogouLog.errorWithTag("CrashHandler", "Error : " + e);
            }
            // Kills the process first, then calls System.exit(1) as a second way out.
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(1);
        } else {
            defaultHandler.uncaughtException(thread, ex);
            SogouLog.errorWithTag("CrashHandler", "Error : " + ex);
        }
    }


    /**
     * Returns true for every input, including null, so uncaughtException always takes the
     * pause-and-kill path.
     */
    private boolean saveCrashLog(Throwable ex) {
        if (ex != null) {
            StringWriter writer = new StringWriter();
            PrintWriter printWriter = new PrintWriter(writer);
            ex.printStackTrace(printWriter);
            String exceptionMsg = writer.toString();
            // The crash is also written as an ordinary event record with id "-100", label "-1" and
            // extra "-1".
            LogUploader.logEventWithExtra(context, "-100", "-1", "-1");
            LogUploader.sendException(context, exceptionMsg);
            ex.printStackTrace();
        }
        return true;
    }

}
