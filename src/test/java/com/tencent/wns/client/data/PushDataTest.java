/*
 * Checks that an array of PushData survives a round trip through an Intent's extras, and that
 * fromIntent bounds the stored count by the extras actually present, giving an empty array for a
 * negative count.
 */
package com.tencent.wns.client.data;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PushDataTest {

    @Test
    public void arrayRoundTripsThroughAnIntent() {
        PushData first = PushData.create();
        first.setData(new byte[] { 1, 2 });
        first.setTime(11L);
        PushData second = PushData.create();
        second.setData(new byte[] { 3 });
        second.setTime(22L);

        Intent intent = new Intent("push");
        // The array leaves and comes back through the same Intent; the last assertion also checks
        // that toIntent sets push.type to 1.
        PushData.toIntent(intent, new PushData[] { first, second });
        PushData[] back = PushData.fromIntent(intent);

        assertEquals(2, back.length);
        assertEquals(11L, back[0].getTime());
        assertArrayEquals(new byte[] { 3 }, back[1].getData());
        assertEquals(1, intent.getIntExtra("push.type", 0));
    }

    @Test
    public void countIsClampedToTheExtras() {
        Intent intent = new Intent("push");
        intent.putExtra("push.count", 5);
        intent.putExtra("push.time0", 7L);
        // Two extras in all, so at most two entries whatever the count says.
        assertEquals(2, PushData.fromIntent(intent).length);

        // A count of -1 gives an empty array rather than an error or a negative-size allocation.
        intent.putExtra("push.count", -1);
        assertEquals(0, PushData.fromIntent(intent).length);
    }
}
