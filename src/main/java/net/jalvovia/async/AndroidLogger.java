package net.jalvovia.async;

import android.os.Build;
import android.util.Log;

import net.jalvovia.async.i;

/**
 * Sends messages to android.util.Log. Every call is filtered first by the enabled flag and then by
 * minLevel.
 */
public class AndroidLogger implements i {

    public boolean enabled = true;
    public int minLevel = Log.VERBOSE;

    public void log(int level, String tag, String message, Throwable throwable) {
        // The default minLevel is Log.VERBOSE, the lowest standard level, so by default every
        // listed level passes.
        if(!enabled || level < minLevel) return;
        switch(level) {
            // Level 8 goes to Log.wtf on platforms newer than SDK 8. Otherwise it falls through to
            // the error case. Levels not listed below are dropped silently, because the switch has
            // no default.
            case 8:
                if(Integer.valueOf(Build.VERSION.SDK) > 8) {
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
}
