/*
 * Streams an HTTP response body into a file and can resume a partial download. The caller sets
 * targetFile, which may be a file or a directory, and calls addRangeHeader before sending, which
 * asks only for the bytes after those already on disk. sendResponseMessage then checks the status,
 * and writeEntity writes the body to the resolved file, appending when resuming. The base class's
 * byte-array callbacks are final here and forward to abstract variants that receive the resolved
 * File instead.
 */
package net.jalvovia.async;

import android.util.Log;

import cz.msebera.android.httpclient.util.Args;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpEntity;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.HttpStatus;
import cz.msebera.android.httpclient.client.HttpResponseException;
import cz.msebera.android.httpclient.client.methods.HttpUriRequest;
import cz.msebera.android.httpclient.StatusLine;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public abstract class RangeFileResponseHandler extends AsyncHttpResponseHandler {

    public boolean renameIfExists;
    public File targetFile;
    /**
     * Cached by getResolvedFile; once set, the same file is used for writing and for both
     * callbacks.
     */
    public File resolvedFile;
    /**
     * Starts from the size already on disk when resuming, grows with each chunk, and is reset to 0
     * when the server sends no Content-Range.
     */
    public long bytesWritten;
    public boolean resumed;

    @Override
    public final void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
        onFailure(statusCode, headers, error, getResolvedFile());
    }
    public File getTargetFile() {
        Args.check(targetFile != null, "Target file is null, fatal!");
        return targetFile;
    }
    public File getResolvedFile() {
        if(resolvedFile == null) {
            resolvedFile = getTargetFile().isDirectory()? generateFileName() : getTargetFile();
        }
        return resolvedFile;
    }
    public File generateFileName() {
        Args.check(getTargetFile().isDirectory(), "Target file is not a directory, cannot proceed");
        Args.check(getRequestURI() != null, "RequestURI is null, cannot proceed");
        String fileSuffix;
        String requestUri = getRequestURI().toString();
        // The name is the text after the last slash of the request URI; a URI ending in
        // /files/report.pdf gives report.pdf.
        fileSuffix = requestUri.substring(requestUri.lastIndexOf('/') + 1,requestUri.length());
        File result= new File(getTargetFile(),fileSuffix);
        // A numbered name is tried only when the file exists and renameIfExists is set. In every other
        // case the first name is returned as is.
        if(result.exists() && renameIfExists){
            // Puts the counter before the last dot, so report.pdf becomes report (%d).pdf and data
            // becomes data (%d).
            String formatstr=!fileSuffix.contains(".") ? fileSuffix + " (%d)" :  fileSuffix.substring(0, fileSuffix.lastIndexOf('.')) + " (%d)" + fileSuffix.substring(fileSuffix.lastIndexOf('.'), fileSuffix.length());
            // Counting starts at 0, so the first free name among report (0).pdf, report (1).pdf
            // and so on is used.
            for(int i=0;true;i++){
                result= new File(getTargetFile(),String.format(formatstr, i));
                if(result.exists()){
                    continue;
                }
                break;
            }
        }
        return result;
    }
    @Override
    public final void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
        onSuccess(statusCode, headers, getResolvedFile());
    }

    @Override
    public void sendResponseMessage(HttpResponse response) throws IOException {
        if (!Thread.currentThread().isInterrupted()) {
            StatusLine status = response.getStatusLine();
            if(status.getStatusCode() == HttpStatus.SC_REQUESTED_RANGE_NOT_SATISFIABLE){//416 indicates to a client that a server is not able to process a request
                //the 'range' sent by it cannot be handled by the server or the range sent is invalid(ex. byte range maybe too large)
                if(!Thread.currentThread().isInterrupted()) sendFailureMessage(status.getStatusCode(), response.getAllHeaders(), null, null);
            }
            else if(status.getStatusCode() >= HttpStatus.SC_MULTIPLE_CHOICES) {
                // Any other status of 300 or above fails with an HttpResponseException carrying
                // the code and reason phrase; only 416 is reported with no throwable.
                if(!Thread.currentThread().isInterrupted()) sendFailureMessage(status.getStatusCode(), response.getAllHeaders(), null, new HttpResponseException(status.getStatusCode(), status.getReasonPhrase()));
            } else {
                if(!Thread.currentThread().isInterrupted()) {
                    Header range = response.getFirstHeader("Content-Range");
                    // With no Content-Range the whole body is coming, so the count is reset and
                    // resumed is cleared, which makes writeEntity overwrite the file instead of
                    // appending.
                    if (range == null) {
                        resumed=false;
                        bytesWritten=0;
                    } else {
                        ((AndroidLogger) AsyncHttpClient.log).log(Log.VERBOSE, "RangeFileAsyncHttpRH", "Content-Range: " + range.getValue(), null);
                    }
                    // writeEntity returns null, so the byte-array success callback gets null and
                    // forwards only the file.
                    sendSuccessMessage(status.getStatusCode(), response.getAllHeaders(), writeEntity(response.getEntity()));
                }
            }
        }
    }

    public abstract void onSuccess(int statusCode, Header[] headers, File file);

    public abstract void onFailure(int statusCode, Header[] headers, Throwable throwable, File file);

    /**
     * Must run before the request is sent. It reads targetFile's length: a 1000-byte file sets
     * bytesWritten to 1000 and sends Range: bytes=1000-. An empty file adds no header.
     */
    public void addRangeHeader(HttpUriRequest uriRequest) {
        if (targetFile.exists() && targetFile.canWrite()) {
            bytesWritten = targetFile.length();
        }

        if(bytesWritten > 0) {
            resumed=true;
            uriRequest.setHeader("Range", "bytes=" + bytesWritten + "-");
        }
    }

    public byte[] writeEntity(HttpEntity entity) throws IOException {
        if (entity != null) {
            InputStream instream = entity.getContent();
            // Total expected size counts bytes already on disk. For example, 1000 existing plus
            // 500 sent gives 1500, and progress is reported against that. An unknown length (-1,
            // e.g. a chunked body) stays -1 and the copy runs to the end of the stream.
            long contentLength = entity.getContentLength() < 0 ? -1 : entity.getContentLength() + bytesWritten;
            FileOutputStream buffer = new FileOutputStream(getResolvedFile(), resumed);
            if (instream != null) {
                try {
                    byte[] tmp = new byte[BUFFER_SIZE];
                    int l;
                    // Stops at the expected total, at the end of the stream, or on interruption,
                    // reporting bytes so far against the total after each chunk.
                    while ((contentLength < 0 || bytesWritten < contentLength) && (l = instream.read(tmp)) != -1 && !Thread.currentThread().isInterrupted()) {
                        bytesWritten += l;
                        buffer.write(tmp, 0, l);
                        sendProgressMessage(bytesWritten, contentLength);
                    }
                } finally {
                    // Both streams are closed even when a read or write throws, and the exception
                    // still reaches the caller.
                    AsyncHttpClient.silentCloseInputStream(instream);
                    buffer.flush();
                    buffer.close();
                }
            } else {
                buffer.close();
            }
        }
        return null;
    }
}
