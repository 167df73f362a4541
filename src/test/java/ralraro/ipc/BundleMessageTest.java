/*
 * Checks how ReportLogArgs carries its extern map through an Android Bundle, with Robolectric
 * supplying Bundle on a plain JVM. The tests expect three things: entries with an empty key or
 * value are dropped; a null or empty map leaves the entries set before it in place; key and value
 * lists of different lengths read back as an empty map.
 */
package ralraro.ipc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ralraro.ipc.BundleMessage.ReportLogArgs;

@RunWith(RobolectricTestRunner.class)
public class BundleMessageTest {

    @Test
    public void externMapDropsEmptyEntriesAndCrossesABundle() {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("a", "1");
        map.put("b", "");
        map.put("", "2");
        ReportLogArgs args = new ReportLogArgs();
        args.setExternMap(map);

        // A new ReportLogArgs is built from getBundle(), so the map reaches it only through the
        // Bundle and not through the first object.
        HashMap<String, String> back = new ReportLogArgs(args.getBundle()).getExternMap();
        assertEquals(1, back.size());
        assertEquals("1", back.get("a"));
    }

    @Test
    public void emptyOrNullMapKeepsEarlierEntries() {
        ReportLogArgs args = new ReportLogArgs();
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("k", "v");
        args.setExternMap(map);
        args.setExternMap(null);
        args.setExternMap(new HashMap<String, String>());
        assertEquals("v", args.getExternMap().get("k"));
    }

    @Test
    public void mismatchedListsGiveAnEmptyMap() {
        ReportLogArgs args = new ReportLogArgs();
        // Two keys are stored against one value, and the expected result is an empty map rather
        // than a partial pairing.
        args.getBundle().putStringArrayList("externMapKey", new ArrayList<String>(Arrays.asList("a", "b")));
        args.getBundle().putStringArrayList("externMapValue", new ArrayList<String>(Arrays.asList("1")));
        assertTrue(args.getExternMap().isEmpty());
        assertNull(args.getTitle());
    }
}
