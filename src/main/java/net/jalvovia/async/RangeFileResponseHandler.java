package net.jalvovia.async;

import android.util.Log;

import c.b.a.a.c.l.q;
import net.jalvovia.async.d_2;
import net.jalvovia.async.f;

import net.jalvovia.e_2;
import net.jalvovia.r;
import d.a.a.a.h0.i;
import d.a.a.a.q0.h;
import d.a.a.a.q0.n;

import java.io.File;
import java.io.IOException;

/**
 * Writes a response body to a file. When a usable partial file exists, it asks the server to
 * resume from that file's length.
 */
public abstract class RangeFileResponseHandler extends f {

    public boolean overwrite;
    public File targetFile;
    public File resolvedFile;
    public long bytesWritten;
    public boolean resumed;

    @Override
    public final void a(int statusCode, e_2[] headers, byte[] responseBody, Throwable error) {
        // A failure still reports the resolved file, so callers can find any partial download.
        onFailure(statusCode, headers, error, getResolvedFile());
    }
    public File getTargetFile() {
        q.a(targetFile != null, "Target file is null, fatal!");
        return targetFile;
    }
    /**
     * The result is computed once and cached. Changing targetFile afterwards does not change it. A
     * directory target gets a name taken from the request URI.
     */
    public File getResolvedFile() {
        if(resolvedFile == null) {
            resolvedFile = getTargetFile().isDirectory()? generateFileName() : getTargetFile();
        }
        return resolvedFile;
    }
    public File generateFileName() {
        q.a(getTargetFile().isDirectory(), "Target file is not a directory, cannot proceed");
        q.a(a() != null, "RequestURI is null, cannot proceed");
        String fileSuffix;
        String requestUri = a().toString();
        // The name is everything after the last '/', including any query. For example,
        // ".../b.zip?x=1" gives "b.zip?x=1".
        fileSuffix = requestUri.substring(requestUri.lastIndexOf('/') + 1,requestUri.length());
        File result= new File(getTargetFile(),fileSuffix);
        // A numbered name is tried only when the file exists and overwrite is set. In every other
        // case the first name is returned as is.
        if(result.exists() && overwrite){
            // " (%d)" goes before the last extension. "b.zip" gives "b (0).zip", then "b (1).zip".
            // "b" with no dot gives "b (0)".
            String formatstr=!fileSuffix.contains(".") ? fileSuffix + " (%d)" :  fileSuffix.substring(0, fileSuffix.lastIndexOf('.')) + " (%d)" + fileSuffix.substring(fileSuffix.lastIndexOf('.'), fileSuffix.length());
            // Tries numbers from 0 upward until it finds a name that does not exist. There is no
            // upper limit.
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
    public final void a(int statusCode, e_2[] headers, byte[] responseBody) {
        onSuccess(statusCode, headers, getResolvedFile());
    }

    @Override
    public void a(r httpResponse) throws IOException {
        if (!Thread.currentThread().isInterrupted()) {
            h response = (h)httpResponse;
            n status = (n) response.j();
            // A 416 passes no error object, unlike the other non-2xx statuses.
            if(status.c_4 == 416){//416 indicates to a client that a server is not able to process a request
                //the 'range' sent by it cannot be handled by the server or the range sent is invalid(ex. byte range maybe too large)
                if(!Thread.currentThread().isInterrupted()) b(status.c_4, response.h(), null);
            }
            else if(status.c_4 >= 300) {
                if(!Thread.currentThread().isInterrupted()) b(status.c_4, response.h(), null, new i(status.c_4, status.d_4));
            } else {
                if(!Thread.currentThread().isInterrupted()) {
                    // No Content-Range means the full body was sent. Resume state is cleared so
                    // the file is truncated and rewritten from byte 0.
                    e_2 range = response.b("Content-Range");
                    if (range == null) {
                        resumed=false;
                        bytesWritten=0;
                    } else {
                        ((AndroidLogger) d_2.j).log(Log.VERBOSE, "RangeFileAsyncHttpRH", "Content-Range: " + range.getValue(), null);
                    }
                    // writeEntity always returns null, so success carries no body. The data is
                    // only in the file.
                    b(status.c_4, response.h(), writeEntity(response.h));
                }
            }
        }
    }

    public abstract void onSuccess(int statusCode, e_2[] headers, File file);

    public abstract void onFailure(int statusCode, e_2[] headers, Throwable throwable, File file);

    /**
     * Must run before the request is sent. A writable 1000-byte file sends "Range: bytes=1000-". A
     * missing or unwritable file sends no header.
     */
    public void addRangeHeader(d.a.a.a.h0.o.j uriRequest) {
        if (targetFile.exists() && targetFile.canWrite()) {
            bytesWritten = targetFile.length();
        }

        if(bytesWritten > 0) {
            resumed=true;
            ((d.a.a.a.q0.a_2) uriRequest).b("Range", "bytes=" + bytesWritten + "-");
        }
    }

    public byte[] writeEntity(d.a.a.a.j entity) throws IOException {
        if (entity != null) {
            java.io.InputStream instream = entity.l();
            // Total expected size counts bytes already on disk. For example, 1000 existing plus
            // 500 sent gives 1500, and progress is reported against that.
            long contentLength = entity.m() + bytesWritten;
            // The resumed flag chooses between appending and truncating.
            java.io.FileOutputStream buffer = new java.io.FileOutputStream(getResolvedFile(), resumed);
            if (instream != null) {
                try {
                    byte[] tmp = new byte[4096];
                    int l;
                    // Stops at the expected total, at end of stream, or when the thread is
                    // interrupted. An interrupt leaves a partial file.
                    while (bytesWritten < contentLength && (l = instream.read(tmp)) != -1 && !Thread.currentThread().isInterrupted()) {
                        bytesWritten += l;
                        buffer.write(tmp, 0, l);
                        a(bytesWritten, contentLength);
                    }
                } finally {
                    instream.close();
                    buffer.flush();
                    buffer.close();
                }
            }
        }
        return null;
    }
}
