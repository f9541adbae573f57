/*
 * Implements the async HTTP library's log interface on top of android.util.Log. Every convenience
 * method funnels into log(). log() drops a message when logging is disabled or its level is below
 * minLevel, then calls the Log method that matches the level. Both settings are public fields,
 * reachable directly or through the getters and setters.
 */
package net.jalvovia.async;

import android.os.Build;
import android.util.Log;

import com.loopj.android.http.LogInterface;

public class AndroidLogger implements LogInterface {

    /**
     * The defaults let everything through: logging is enabled, and VERBOSE is the lowest level
     * passed.
     */
    public boolean enabled = true;
    public int minLevel = Log.VERBOSE;

    public void log(int level, String tag, String message, Throwable throwable) {
        // Levels follow android.util.Log's ordering, so a minLevel of WARN passes WARN and ERROR
        // but drops INFO, DEBUG and VERBOSE.
        if(!enabled || level < minLevel) return;
        // A level that matches no case passes the filter but is then discarded without output.
        switch(level) {
            case WTF:
                // Compares the API level, parsed from its string form, with Froyo; only newer
                // platforms reach Log.wtf.
                if(Integer.valueOf(Build.VERSION.SDK) > Build.VERSION_CODES.FROYO) {
                    Log.wtf(tag, message, throwable);
                    break;
                }
                // older platforms without wtf log it as an error
            case Log.ERROR:
                Log.e(tag, message, throwable);
                break;
            case Log.WARN:
                Log.w(tag, message, throwable);
                break;
            case Log.INFO:
                Log.i(tag, message, throwable);
                break;
            case Log.DEBUG:
                Log.d(tag, message, throwable);
                break;
            case Log.VERBOSE:
                Log.v(tag, message, throwable);
                break;
        }
    }

    public void warn(String logTag, String logMsg) {
        log(Log.WARN, logTag, logMsg, null);
    }

    public void verbose(String logTag, String logMsg) {
        log(Log.VERBOSE, logTag, logMsg, null);
    }

    public boolean isLoggingEnabled() {
        return enabled;
    }

    public void setLoggingEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public int getLoggingLevel() {
        return minLevel;
    }

    public void setLoggingLevel(int level) {
        this.minLevel = level;
    }

    /**
     * Checks only the level threshold and ignores enabled, so it can return true while log() would
     * discard the message.
     */
    public boolean shouldLog(int level) {
        return level >= minLevel;
    }

    public void v(String tag, String msg) {
        log(VERBOSE, tag, msg, null);
    }

    public void v(String tag, String msg, Throwable t) {
        log(VERBOSE, tag, msg, t);
    }

    public void d(String tag, String msg) {
        log(DEBUG, tag, msg, null);
    }

    public void d(String tag, String msg, Throwable t) {
        log(DEBUG, tag, msg, t);
    }

    public void i(String tag, String msg) {
        log(INFO, tag, msg, null);
    }

    public void i(String tag, String msg, Throwable t) {
        log(INFO, tag, msg, t);
    }

    public void w(String tag, String msg) {
        log(WARN, tag, msg, null);
    }

    public void w(String tag, String msg, Throwable t) {
        log(WARN, tag, msg, t);
    }

    public void e(String tag, String msg) {
        log(ERROR, tag, msg, null);
    }

    public void e(String tag, String msg, Throwable t) {
        log(ERROR, tag, msg, t);
    }

    public void wtf(String tag, String msg) {
        log(WTF, tag, msg, null);
    }

    public void wtf(String tag, String msg, Throwable t) {
        log(WTF, tag, msg, t);
    }
}
