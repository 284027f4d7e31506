/*
 * Streams a response body into a file. A status of 300 or more fails early without touching the
 * file. Otherwise sendResponseMessage creates missing parent directories, copies the entity in
 * 4096-byte reads, posts a progress callback after each read and finally posts onSuccess. All
 * callbacks go through the same looper handler in posting order, so every onProgress arrives
 * before onSuccess. A read or write error is not posted from here; it propagates as IOException to
 * whoever called sendResponseMessage.
 */
package com.taltevel.common.async.http.handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpResponseException;
import org.apache.http.util.EntityUtils;

/**
 * Writes the body to the given file as it arrives, reporting onProgress after each chunk. The
 * file is overwritten; on failure it may hold a partial body.
 */
public abstract class FileResponseHandler extends ResponseHandler {

    private static final int BUFFER_SIZE = 4096;

    private final File file;

    public FileResponseHandler(File file) {
        super();
        this.file = file;
    }

    public abstract void onSuccess(int statusCode, Header[] headers, File file);

    public abstract void onFailure(int statusCode, Header[] headers, Throwable throwable, File file);

    /**
     * @param bytesWritten bytes written to the file so far
     * @param totalSize    the Content-Length, or -1 when the server sent none
     */
    public void onProgress(int bytesWritten, int totalSize) {
    }

    @Override
    public Throwable sendResponseMessage(HttpResponse response) throws IOException {
        final StatusLine status = response.getStatusLine();
        final Header[] headers = response.getAllHeaders();
        HttpEntity entity = response.getEntity();
        // This check runs before the file is opened, so an error status leaves any existing file
        // as it was.
        if (status.getStatusCode() >= 300) {
            EntityUtils.consume(entity);
            Throwable error = new HttpResponseException(status.getStatusCode(), status.getReasonPhrase());
            sendFailureMessage(status.getStatusCode(), headers, null, error);
            return error;
        }
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        // Opening truncates an existing file here, before any byte has been read.
        OutputStream out = new FileOutputStream(file);
        try {
            // With no entity the file stays empty, and success is still reported.
            if (entity != null) {
                // getContentLength gives -1 when the length is unknown, and the value stays -1
                // after the cast.
                final int total = (int) entity.getContentLength();
                InputStream in = entity.getContent();
                try {
                    byte[] buffer = new byte[BUFFER_SIZE];
                    int written = 0;
                    int count;
                    // read may return fewer bytes than the buffer holds. For a 10000-byte body the
                    // reads might give 4096, 4096 and 1808, posting progress 4096, 8192 and 10000.
                    while ((count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        written += count;
                        sendProgressMessage(written, total);
                    }
                } finally {
                    in.close();
                }
            }
        } finally {
            out.close();
        }
        post(new Runnable() {
            @Override
            public void run() {
                onSuccess(status.getStatusCode(), headers, file);
            }
        });
        return null;
    }

    @Override
    public void sendFailureMessage(final int statusCode, final Header[] headers, byte[] responseBody, final Throwable error) {
        post(new Runnable() {
            @Override
            public void run() {
                onFailure(statusCode, headers, error, file);
            }
        });
    }

    private void sendProgressMessage(final int bytesWritten, final int totalSize) {
        post(new Runnable() {
            @Override
            public void run() {
                onProgress(bytesWritten, totalSize);
            }
        });
    }

}
