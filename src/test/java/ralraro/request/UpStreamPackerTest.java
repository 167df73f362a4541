/*
 * Pins the exact bytes UpStreamPacker.pack writes and checks that BasePacket.unpack reads them
 * back. The layout is a 22-byte header, then the extra data, then optional length fields whose
 * count depends on encryptType, then the payload. encode is checked for refusing a null body and
 * for the length that pack later writes.
 */
package ralraro.request;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.nio.ByteBuffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.qq.jce.wup.UniAttribute;

@RunWith(RobolectricTestRunner.class)
public class UpStreamPackerTest {

    private static UpStreamPacker packer(int encryptType) {
        // Each field gets a distinct value, so a field written in the wrong place shows up in the
        // byte comparison.
        UpStreamPacker p = new UpStreamPacker();
        p.encryptType = (char) encryptType;
        p.flag = 2;
        p.seq = 0x01020304;
        p.command = 0x0506;
        p.extraData = new byte[] { 9, 8, 7 };
        p.payload = new byte[] { 'a', 'b' };
        p.originalLength = 77;
        return p;
    }

    @Test
    public void packWithoutPayloadGivesNull() {
        UpStreamPacker p = packer(0);
        p.payload = null;
        assertNull(p.pack());
    }

    @Test
    public void headerThenOptionalFieldsByTypeThenPayloadAndUnpackReadsThemBack() {
        // Optional bytes per encryptType: none for 0 and 1, the encoded length (4) for 2, and that
        // plus originalLength (8) for 3 and 4.
        int[] optional = { 0, 0, 4, 8, 8 };
        for (int type = 0; type <= 4; type++) {
            byte[] frame = packer(type).pack();
            // For type 3 the total is 22 + 3 + 8 + 2 = 35 bytes, which is also the total-length
            // int written after the magic.
            ByteBuffer want = ByteBuffer.allocate(22 + 3 + optional[type] + 2);
            // The 22 header bytes are magic 4, total length 4, type 1, flag 1, seq 4, version 4,
            // command 2 and extra-data length 2.
            want.put(new byte[] { 'w', 'n', 's', 0 }).putInt(want.capacity())
                    .put((byte) type).put((byte) 2).putInt(0x01020304).putInt(BasePacket.version)
                    .putShort((short) 0x0506).putShort((short) 3).put(new byte[] { 9, 8, 7 });
            if (optional[type] > 0) {
                want.putInt(0); // encodedLength: encode() was not called
            }
            if (optional[type] > 4) {
                want.putInt(77);
            }
            want.put(new byte[] { 'a', 'b' });
            assertArrayEquals("type " + type, want.array(), frame);

            BasePacket back = BasePacket.unpack(frame);
            assertEquals(0x01020304, back.seq);
            assertEquals(0x0506, back.command);
            assertArrayEquals(new byte[] { 9, 8, 7 }, back.extraData);
            assertArrayEquals("type " + type, new byte[] { 'a', 'b' }, back.payload);
            assertEquals(optional[type] == 8 ? 77 : 0, back.originalLength);
        }
    }

    @Test
    public void encodeRejectsANullBodyAndRecordsTheLengthType2Writes() {
        UpStreamPacker p = packer(2);
        assertNull(p.encode(null, false, new UniAttribute(), "1", 0L, true, null, "dev", "imei"));

        byte[] wire = p.encode(new byte[] { 1, 2, 3 }, false, new UniAttribute(), "1", 0L, true, null, "dev", "imei");
        assertNotNull(wire);
        p.payload = wire;
        byte[] frame = p.pack();
        // The encoded length sits right after the 22-byte header and the 3 extra bytes, at offset
        // 25.
        assertEquals(wire.length, ByteBuffer.wrap(frame).getInt(22 + 3));
        assertArrayEquals(wire, BasePacket.unpack(frame).payload);
    }
}
