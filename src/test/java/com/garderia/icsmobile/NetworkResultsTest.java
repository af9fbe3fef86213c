/*
 * Checks NetworkResults' pass rules and the name of the failure it reports, building each case
 * from setKbDownloaded, setKbUploaded and setLatencyMs values.
 */
package com.garderia.icsmobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkResultsTest {

    private static NetworkResults results(int down, int up, long latency) {
        NetworkResults results = new NetworkResults();
        results.setKbDownloaded(down);
        results.setKbUploaded(up);
        results.setLatencyMs(latency);
        return results;
    }

    @Test
    public void passRulesAndTheFirstFailureNamed() {
        // By these cases, 192 down, 193 up and latency 1 pass. 191 down fails as download, 192 up
        // fails as upload, and latency 0 or 500000 fails as latency.
        assertTrue(results(192, 193, 1).success());
        assertEquals("", results(192, 193, 1).failureReason());
        assertEquals("download", results(191, 0, 0).failureReason());
        assertEquals("upload", results(192, 192, 1).failureReason());
        assertEquals("latency", results(192, 193, 0).failureReason());
        assertFalse(results(192, 193, 500000).latencyPass());
        // With only latency failing, the query string ends with the given ip followed by
        // failure_reason=latency.
        assertTrue(results(192, 193, 0).toQueryString("10.0.0.1").endsWith("&ip=10.0.0.1&failure_reason=latency"));
    }
}
