package net.jalvovia.async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.util.Log;

import com.loopj.android.http.AsyncHttpClient;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AndroidLoggerTest {

    private static List<String> logged() {
        return ShadowLog.getLogsForTag("Http").stream().map(l -> l.type + " " + l.msg + " " + l.throwable)
                .collect(Collectors.toList());
    }

    @Test
    public void theClientsLoggerLogsAtOrAboveItsLevel() {
        AsyncHttpClient client = new AsyncHttpClient();
        client.setLogInterface(new AndroidLogger());
        client.setLoggingLevel(Log.INFO);
        IllegalStateException error = new IllegalStateException("boom");

        AsyncHttpClient.log.d("Http", "request headers");
        AsyncHttpClient.log.w("Http", "slow reply", error);

        assertEquals(List.of(Log.WARN + " slow reply " + error), logged());
    }

    @Test
    public void eachLevelGoesToItsLogCallUnlessDisabled() {
        AndroidLogger logger = new AndroidLogger();
        logger.v("Http", "v");
        logger.d("Http", "d");
        logger.i("Http", "i");
        logger.warn("Http", "w");
        logger.e("Http", "e");
        logger.wtf("Http", "wtf");
        logger.log(42, "Http", "unknown level", null);
        assertEquals(List.of(Log.VERBOSE + " v null", Log.DEBUG + " d null", Log.INFO + " i null",
                Log.WARN + " w null", Log.ERROR + " e null", Log.ASSERT + " wtf null"), logged());

        ShadowLog.clear();
        AsyncHttpClient client = new AsyncHttpClient();
        client.setLogInterface(logger);
        client.setLoggingEnabled(false);
        AsyncHttpClient.log.e("Http", "e");
        assertEquals(List.of(), logged());
        assertSame(false, client.isLoggingEnabled());
    }
}
