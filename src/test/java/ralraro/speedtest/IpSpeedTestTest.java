/*
 * Tests IpSpeedTest's byte-level parsing of probe replies and its rule for when to test again.
 * setUp resets ConfigManager to a default ConfigInfoRsp and clears the speed_test preferences.
 * Those preferences hold speed_test_date and speed_test_date_result, so each new IpSpeedTest
 * starts from a known stored state. The timing tests expect a success to block a retest for longer
 * than a failure does.
 */
package ralraro.speedtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.tencent.base.Global;

import ralraro.config.ConfigManager;
import ralraro.packet.ConfigInfoRsp;
import ralraro.speedtest.IpSpeedTest.TestState;

@RunWith(RobolectricTestRunner.class)
public class IpSpeedTestTest {

    private static final long HOUR = 60 * 60 * 1000L;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        Global.init(RuntimeEnvironment.getApplication());
        ConfigManager.getInstance().update(new ConfigInfoRsp()); // default intervals
        prefs = Global.getContext().getSharedPreferences("speed_test", 0);
        prefs.edit().clear().commit();
    }

    private static byte[] ascii(String s) {
        // ISO-8859-1 maps each char to exactly one byte, so these strings become the raw header
        // bytes.
        return s.getBytes(StandardCharsets.ISO_8859_1);
    }

    @Test
    public void headerChecksMatchTheirTagWithoutRegardToCase() {
        IpSpeedTest t = new IpSpeedTest();
        assertTrue(t.isHttpResponse(ascii("http/1.1 200 OK")));
        assertFalse(t.isHttpResponse(IpSpeedTest.packetHeader));
        assertTrue(t.isWnsHeader(IpSpeedTest.packetHeader));
        // The tag is wns followed by a zero byte: letter case is ignored, but the fourth byte must
        // be 0.
        assertTrue(t.isWnsHeader(ascii("WNS\0....")));
        assertFalse(t.isWnsHeader(ascii("wnsX....")));
        assertFalse(t.isWnsHeader(ascii("HTTP/1.1")));
    }

    @Test
    public void caseInsensitiveMatchOnlyPairsLetters() {
        // findBytes locates "Content-Length:" with this; '-' must not match 'M' (32 apart).
        IpSpeedTest t = new IpSpeedTest();
        assertTrue(t.isSameCharIgnoreCase((byte) 'l', (byte) 'L'));
        assertFalse(t.isSameCharIgnoreCase((byte) 'M', (byte) '-'));
    }

    @Test
    public void parseAsciiIntReadsUpToTheCarriageReturnSkippingSpaces() {
        IpSpeedTest t = new IpSpeedTest();
        // Offset 15 is the length of "Content-Length:", so parsing starts at the space before 216.
        assertEquals(216, t.parseAsciiInt(ascii("Content-Length: 216\r\n"), 15));
        // Only a space comes before the carriage return, so there are no digits and the parse
        // throws rather than returning 0.
        assertThrows(NumberFormatException.class, () -> t.parseAsciiInt(ascii("Content-Length: \r\n"), 15));
    }

    @Test
    public void readPacketLengthRejectsZeroOversizedAndShortBuffers() {
        IpSpeedTest t = new IpSpeedTest();
        ByteBuffer b = ByteBuffer.allocate(224);
        // The length is read as an int 4 bytes past the given offset, here at byte 14.
        b.putInt(10 + 4, 216);
        assertEquals(216, t.readPacketLength(b.array(), 10));
        // A buffer of 223 bytes, one short of the 224 above, gives 0.
        assertEquals(0, t.readPacketLength(new byte[223], 10));
        b.putInt(10 + 4, 0);
        assertEquals(0, t.readPacketLength(b.array(), 10));
        // One byte over 10 MiB is refused, just as 0 is.
        b.putInt(10 + 4, 10 * 1024 * 1024 + 1);
        assertEquals(0, t.readPacketLength(b.array(), 10));
    }

    @Test
    public void aStoredSuccessStopsRetestingWithinTheInterval() {
        IpSpeedTest t = new IpSpeedTest();
        assertTrue(t.shouldTest());
        t.setState(TestState.Done);
        assertFalse(t.shouldTest());
        // A fresh instance reads the Done stored by setState, so the result outlives the object
        // that set it.
        assertFalse(new IpSpeedTest().shouldTest());

        // Past the fail interval, which only a failed test would wait for.
        prefs.edit().putLong("speed_test_date", System.currentTimeMillis() - 2 * HOUR).commit();
        // Two hours after a success is still too early, but 25 hours is not, so the success
        // interval lies between the two.
        assertFalse(new IpSpeedTest().shouldTest());
        prefs.edit().putLong("speed_test_date", System.currentTimeMillis() - 25 * HOUR).commit();
        assertTrue(new IpSpeedTest().shouldTest());
    }

    @Test
    public void aFailureAllowsARetestOnlyAfterTheFailInterval() {
        IpSpeedTest t = new IpSpeedTest();
        t.setState(TestState.NotDone);
        assertFalse(t.shouldTest());

        long now = System.currentTimeMillis();
        prefs.edit().putBoolean("speed_test_date_result", false).putLong("speed_test_date", now - 2 * HOUR).commit();
        // After a failure, two hours allows a retest and half an hour does not.
        assertTrue(new IpSpeedTest().shouldTest());
        prefs.edit().putLong("speed_test_date", now - HOUR / 2).commit();
        assertFalse(new IpSpeedTest().shouldTest());
    }
}
