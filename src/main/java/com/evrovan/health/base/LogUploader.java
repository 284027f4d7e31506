/*
 * Buffers analytics events and crash traces in private app files and posts them over HTTP. Events
 * go through logEventToFile onto a five-thread pool, where writeLogLine appends a URL-encoded
 * record to file "<mid>_1", writing an applog header first when the file is new. Crash traces go
 * to postException and are stored in "<mid>_2" when the send fails or there is no network. Uploads
 * start when the outermost session ends, after createLogFile, and whenever a file grows past
 * 512000 bytes; postLogFile deletes a file only after its post completes. The synchronized static
 * methods share the class monitor, so file writes and uploads run one at a time.
 */
package com.evrovan.health.base;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.evrovan.health.app.DeviceIdentity;
import com.evrovan.health.share.core.WeiXinLoginManager;
import com.evrovan.health.share.core.WeixinUserInfoEntity;
import com.evrovan.health.utils.FileUtils;
import com.evrovan.health.utils.SogouLog;
import com.taltevel.common.async.LocalAsync;
import com.taltevel.common.util.NetworkUtils;
import com.taltevel.common.util.PackageUtils;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Manage Health LogFile and handle data send.
 *
 */
public class LogUploader {
    /**
     * Log file types walked by uploadLogs when asked for -1: type 1 is the event file written by
     * writeLogLine, type 2 the crash file written by appendLog.
     */
    public static final int[] types = {1, 2};
    /**
     * Start time of the outermost open session; set only when the count rises from zero.
     */
    private static long sessionStartTime;
    /**
     * Nesting depth of startSession/endSession calls, read and changed only under lock.
     */
    private static int sessionCount;
    /**
     * Guards only the session fields; the file methods lock on the class instead, so the two locks
     * are independent of each other.
     */
    private static Object lock = new Object();
    /**
     * Shared pool for event writes and crash sends; with five threads, records queued close
     * together may reach the file in a different order than they were logged.
     */
    private static ExecutorService executor = Executors.newFixedThreadPool(5);

    public static void startSession() {
        synchronized (lock) {
            // Only the first of nested starts records the time, so overlapping sessions count as
            // one: start, start, end, end gives one duration measured from the first start.
            if (sessionCount == 0) {
                sessionStartTime = System.currentTimeMillis();
            }
            sessionCount++;
        }
    }


    public static void endSession(Context ctx) {
        synchronized (lock) {
            sessionCount--;
            // The outermost end logs event "-50" with the elapsed milliseconds as its label (a
            // 90-second session logs "90000"), then uploads every file.
            if (sessionCount == 0) {
                LogUploader.logEvent(ctx.getApplicationContext(), "-50", ""
                        + (System.currentTimeMillis() - sessionStartTime));
                uploadAllLogs(ctx);
            }
        }
    }

    public static void initLogFileAsync(final Context ctx) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                LogUploader.createLogFile(ctx.getApplicationContext());
            }
        });
    }

    public static void logEvent(final Context ctx, String eventID, String eventValue) {
        // Switches to the application context so the queued task holds no activity reference; the
        // null extra is written by writeLogLine as "-1".
        logEventWithExtra(ctx.getApplicationContext(), eventID, eventValue, null);
    }

    public static void logEventWithExtra(final Context ctx, String eventID, String eventValue,
            String extraInfo) {
        // Always the event file, type 1.
        logEventToFile(ctx, eventID, eventValue, extraInfo, 1);
    }

    public static void logEventToFile(final Context ctx, final String eventID,
            final String eventValue, final String extraInfo, final int logType) {
        // Returns at once; the record is written later on a pool thread.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                writeLogLine(ctx.getApplicationContext(), eventID, eventValue, extraInfo, logType);
            }
        });
    }

    public static void sendException(final Context ctx, final String exceptionMsg) {
        executor.execute(new Runnable() {
            @Override
            public void run() {
                // Catches RuntimeException from the send on the pool thread; IOExceptions are
                // handled inside postException.
                try {
                    postException(ctx, exceptionMsg);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public static void uploadAllLogs(Context ctx) {
        uploadLogs(ctx, -1);
    }

    public static void uploadLogs(final Context ctx, final int logType) {
        // Offline calls return without queuing anything, and the files stay on disk until a later
        // trigger.
        if (NetworkUtils.isConnected(ctx)) {
            LocalAsync.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // -1 uploads every log type
                        if (logType == -1) {
                            // A type whose file does not exist is skipped, so a device without
                            // crash entries uploads only type 1.
                            for (int currentLogType : types) {
                                String log_file = getLogFileName(ctx, currentLogType);

                                if (FileUtils.fileExists(ctx, log_file)) {
                                    postLogFile(ctx.getApplicationContext(), log_file,
                                            currentLogType);
                                }
                            }
                        } else {
                            String log_file = getLogFileName(ctx, logType);

                            if (FileUtils.fileExists(ctx, log_file)) {
                                postLogFile(ctx.getApplicationContext(), log_file, logType);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Synchronized on the class, so a send waits for any file write or upload already running.
     */
    private synchronized static void postException(Context ctx, String exceptionMsg) {
        SogouLog.debugWithTag("DataSend", "doSendException exception = " + exceptionMsg);
        // A null trace is dropped without being stored.
        if (exceptionMsg == null) {
            return;
        }
        if (NetworkUtils.isConnected(ctx)) {
            DataOutputStream out = null;
            InputStream inputStream = null;
            // The body is "crashlog=" plus the encoded crash header, followed directly by the
            // encoded trace.
            String findStr = buildInfoHeader(ctx, true);
            findStr += urlEncode(exceptionMsg);

            try {
                URL url = new URL("https://stats.example/pv.gif?uigs_productid=healthapp");

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // 允许输入输出流
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                // 使用POST方式
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Connection", "Kepp-Alive");
                conn.setRequestProperty("Charset", "UTF-8");
                conn.setRequestProperty("Content-type", "application/x-www-form-urlencode");

                out = new DataOutputStream(conn.getOutputStream());

                // The body is already URL-encoded ASCII, so the platform charset used by getBytes
                // does not change the bytes.
                out.write(findStr.getBytes());

                out.flush();

                // Opening the response stream completes the request; a failure here also reaches
                // the catch block, which stores the trace.
                inputStream = conn.getInputStream();
            } catch (IOException e) {
                // keep the crash log for a later upload
                appendLog(ctx, exceptionMsg, 2);
            } finally {
                try {
                    if (out != null) {
                        out.close();
                    }
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException e) {
                }

            }
        } else {
            // Without a network the trace goes straight to the crash file for a later upload.
            appendLog(ctx, exceptionMsg, 2);
        }
    }

    /**
     * Run once through initLogFileAsync: makes sure the event file exists with its applog header,
     * appends a record whose fields are all 0, then starts an upload.
     */
    private synchronized static void createLogFile(Context ctx) {
        String file_name = getLogFileName(ctx, 1);

        String find_str;
        OutputStream outStream = null;
        try {
            if (!FileUtils.fileExists(ctx, file_name)) {
                outStream = ctx.openFileOutput(file_name, Context.MODE_PRIVATE);
                outStream.write(getHeader(ctx).getBytes());
            } else {
                outStream = ctx.openFileOutput(file_name, Context.MODE_APPEND);
            }
            find_str = "log:" + "0" // release_flag
                    + ";" + "0" // event_id
                    + ";" + "0" // event_label
                    + ";" + "0" // time
                    + ";" + "0"; // extra_infos
            // Encodes to "log%3A0%3B0%3B0%3B0%3B0"; the line break is encoded separately as
            // "%0D%0A".
            find_str = urlEncode(find_str);
            outStream.write(find_str.getBytes());
            find_str = "\r\n";
            find_str = urlEncode(find_str);
            outStream.write(find_str.getBytes());
            // The upload is handed to LocalAsync while this thread still holds the class monitor;
            // its postLogFile waits until this method has closed the stream and returned.
            uploadAllLogs(ctx);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Stores one crash trace: each entry gets its own crashlog header, and no separator is written
     * between entries.
     */
    private synchronized static void appendLog(Context ctx, String find_str, int logType) {
        String file_name = getLogFileName(ctx, logType);

        OutputStream outStream = null;
        try {
            if (!FileUtils.fileExists(ctx, file_name)) {
                outStream = ctx.openFileOutput(file_name, Context.MODE_PRIVATE);
            } else {
                outStream = ctx.openFileOutput(file_name, Context.MODE_APPEND);
            }
            String infoStr = buildInfoHeader(ctx, true);
            find_str = infoStr + urlEncode(find_str);
            outStream.write(find_str.getBytes());
            // Once the file passes 512000 bytes, all files are uploaded without waiting for a
            // session to end.
            if (FileUtils.getFileSize(ctx, file_name) > 512000L) {
                uploadAllLogs(ctx);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }


    private synchronized static void writeLogLine(Context ctx, String event, String label,
                                                  String extra, int logType) {
        String file_name = getLogFileName(ctx, logType);

        String find_str;
        OutputStream outStream = null;
        try {
            if (!FileUtils.fileExists(ctx, file_name)) {
                outStream = ctx.openFileOutput(file_name, Context.MODE_PRIVATE);
                outStream.write(getHeader(ctx).getBytes());
            } else {
                outStream = ctx.openFileOutput(file_name, Context.MODE_APPEND);
            }

            // Record layout is log:1;<event>;<label>;<epoch ms>;<extra> followed by CRLF; a null
            // event or label is written as the text "null" because StringBuilder appends it that
            // way.
            StringBuilder sb = new StringBuilder();
            sb.append("log:");
            sb.append("1"); // release_flag
            sb.append(";");
            sb.append(event); // event_id
            sb.append(";");
            sb.append(label); // event_label
            sb.append(";");
            sb.append(System.currentTimeMillis()); // time
            sb.append(";");
            sb.append(extra == null ? "-1" : extra); // extra_infos
            sb.append("\r\n");
            find_str = sb.toString();
            // The whole record, line break included, is URL-encoded, so after the applog= header
            // the file holds one long form value: event 12 with label 3 at time 1000 becomes
            // "log%3A1%3B12%3B3%3B1000%3B-1%0D%0A".
            find_str = urlEncode(find_str);
            outStream.write(find_str.getBytes());

            if (FileUtils.getFileSize(ctx, file_name) > 512000L) {
                uploadAllLogs(ctx);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (outStream != null) {
                try {
                    outStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * ctx is not used; the name depends only on the device id and the type, for example "<mid>_2"
     * for the crash file.
     */
    private static String getLogFileName(Context ctx, int logType) {
        return DeviceIdentity.getMid() + "_" + logType;
    }

    private synchronized static void postLogFile(Context ctx, String fileName, int type) {
        try {
            String sendUrl = null;
            // Types other than 1 and 2 leave sendUrl null, and nothing is sent.
            if (type == 1) {
                sendUrl = "https://stats.example/pv.gif?uigs_productid=healthapp";
            } else if (type == 2) {
                sendUrl = "https://stats.example/pv.gif?uigs_productid=healthapp";
            }
            if (!TextUtils.isEmpty(sendUrl)) {
                URL url;
                url = new URL(sendUrl);

                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                // 允许输入输出流
                conn.setDoInput(true);
                conn.setDoOutput(true);
                conn.setUseCaches(false);
                // 使用POST方式
                conn.setRequestMethod("POST");
                conn.setRequestProperty("Connection", "Kepp-Alive");
                conn.setRequestProperty("Charset", "UTF-8");
                conn.setRequestProperty("Content-type", "application/x-www-form-urlencoded");

                DataOutputStream out = new DataOutputStream(conn.getOutputStream());

                // The file's bytes already form a form-encoded body (applog=... or crashlog=...),
                // so they are streamed unchanged in 4 KB chunks.
                if (FileUtils.fileExists(ctx, fileName)) {
                    InputStream in = ctx.openFileInput(fileName);

                    byte[] buffer = new byte[1024 * 4];
                    int len = -1;
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                    in.close();

                    out.flush();
                    conn.getInputStream().close();

                    // The file is deleted only after the response stream opens. An exception or
                    // OutOfMemoryError before that point is caught, and the file stays for the
                    // next upload. The next writeLogLine then finds no file and starts a new one
                    // with a fresh header.
                    ctx.deleteFile(fileName);
                }
            }
        } catch (Exception e) {
        } catch (OutOfMemoryError oom) {
        }
    }

    /**
     * Get Health logfile header.
     */
    private static String getHeader(Context ctx) {
        // The applog variant, whose network field holds the current network type.
        return buildInfoHeader(ctx, false);
    }

    /**
     * Builds one semicolon-separated line with these fields: app version, Build fields, device id,
     * network type (or "exception.log" for crashes), channel, screen width and height, last
     * location, source channel, user openid, and four "reservation" fillers. Without a logged-in
     * user the openid field reads "null". Only the line is URL-encoded; the applog= or crashlog=
     * prefix stays literal so that it works as the form field name.
     */
    private static String buildInfoHeader(Context ctx, boolean crash) {
        StringBuilder sb = new StringBuilder();
        String mid = DeviceIdentity.getMid();
        String network = NetworkUtils.getNetworkType(ctx);

        DisplayMetrics mDisplayMetrics = ctx.getResources().getDisplayMetrics();
        int SCR_WIDTH = mDisplayMetrics.widthPixels;
        int SCR_HEIGHT = mDisplayMetrics.heightPixels;

        String pgv_pvi = DeviceIdentity.getChannel();

        String lastLocation = DeviceIdentity.getLastLocation();
        String sourceChannel = DeviceIdentity.getSourceChannel();
        String reservation0 = "reservation";
        String reservation1 = "reservation";
        String reservation2 = "reservation";
        String reservation3 = "reservation";
        WeixinUserInfoEntity weixinUserInfoEntity = WeiXinLoginManager.getInstance().getUserInfo();
        String userId = weixinUserInfoEntity != null ? weixinUserInfoEntity.getOpenid() : null;

        sb.append("info:" + "app_android_healthapp" + ";")
                .append(PackageUtils.getVersion(ctx)).append(";").append(Build.BRAND).append(";")
                .append(Build.MODEL).append(";").append(Build.DEVICE).append(";")
                .append(Build.PRODUCT).append(";").append(Build.VERSION.SDK).append(";")
                .append(Build.VERSION.RELEASE).append(";").append(mid).append(";")
                .append(crash ? "exception.log" : network).append(";").append(pgv_pvi).append(";")
                .append(SCR_WIDTH).append(";").append(SCR_HEIGHT).append(";")
                .append(lastLocation).append(";").append(sourceChannel).append(";").append(userId)
                .append(";").append(reservation0).append(";").append(reservation1).append(";")
                .append(reservation2).append(";").append(reservation3).append("\r\n");

        return (crash ? "crashlog=" : "applog=") + urlEncode(sb.toString());
    }

    /**
     * Null and empty input both map to "". UTF-8 form encoding turns spaces into "+". Every Java
     * platform supports UTF-8, so the raw-string fallback is not expected to run.
     */
    private static String urlEncode(String str) {
        try {
            if (TextUtils.isEmpty(str)) {
                return "";
            } else {
                return URLEncoder.encode(str, "utf-8");
            }
        } catch (UnsupportedEncodingException e) {
            return str;
        }
    }
}
