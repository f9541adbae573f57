/*
 * Checks that AndroidLogger.log sends a message to android.util.Log only when the logger is
 * enabled and the level is at least minLevel, reading the entries back from ShadowLog under the
 * tag.
 */
package net.jalvovia.async;

import static org.junit.Assert.assertEquals;

import android.util.Log;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AndroidLoggerTest {

    @Test
    public void logPassesLevelsFromTheMinimumToTheirLogCallUnlessDisabled() {
        AndroidLogger logger = new AndroidLogger();
        logger.minLevel = Log.INFO;
        IllegalStateException error = new IllegalStateException("boom");
        // DEBUG is below the INFO minimum, so it is dropped.
        logger.log(Log.DEBUG, "Http", "request headers", null);
        logger.log(Log.WARN, "Http", "slow reply", error);
        // Level 8 lies above ASSERT (7) yet is expected to be logged as ASSERT; level 42 is
        // expected to produce nothing.
        logger.log(8, "Http", "wtf", null);
        logger.log(42, "Http", "unknown level", null);
        logger.enabled = false;
        // Disabled, even ERROR is dropped.
        logger.log(Log.ERROR, "Http", "e", null);

        List<String> logged = ShadowLog.getLogsForTag("Http").stream()
                .map(l -> l.type + " " + l.msg + " " + l.throwable).collect(Collectors.toList());
        assertEquals(List.of(Log.WARN + " slow reply " + error, Log.ASSERT + " wtf null"), logged);
    }
}
