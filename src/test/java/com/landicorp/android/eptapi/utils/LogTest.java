/*
 * Checks two things about Logger output, as seen through Robolectric's ShadowLog. First, Log's
 * level drops messages below it. Second, a handler set with Log.setMessageHandler receives
 * messages instead of android.util.Log. The level is put back to verbose right after logging, so
 * the rest of the run logs at every level.
 */
package com.landicorp.android.eptapi.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.landicorp.android.eptapi.log.Logger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LogTest {

    @Test
    public void levelFiltersDefaultOutputAndHandlerReplacesIt() {
        Logger logger = Logger.getLogger(LogTest.class);
        Log.setLogLevel(Log.LEVEL_WARN);
        logger.info("dropped");
        logger.warn("kept");
        Log.setLogLevel(Log.LEVEL_VERBOSE);
        // Only the warning arrived, and for a logger made from LogTest.class it carries the tag
        // LogTest.
        assertEquals(1, ShadowLog.getLogsForTag("LogTest").size());
        assertEquals("kept", ShadowLog.getLogsForTag("LogTest").get(0).msg);

        final StringBuilder seen = new StringBuilder();
        Log.setMessageHandler(new Log.MessageHandler() {
            @Override
            public int onOutput(int level, String tag, String msg, Throwable tr) {
                if ("LogTest".equals(tag)) {
                    seen.append(level).append(':').append(msg);
                }
                return 1;
            }
        });
        logger.error("to handler");
        assertEquals(Log.LEVEL_ERROR + ":to handler", seen.toString());
        // Still one entry: with a handler set, the error did not also reach android.util.Log.
        assertTrue(ShadowLog.getLogsForTag("LogTest").size() == 1);
    }
}
