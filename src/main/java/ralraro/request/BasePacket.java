package ralraro.request;

import ralraro.util.ByteUtil;

/**
 * The fields of a frame. UpStreamPacker writes them; unpack reads a whole frame back. Frames go
 * both ways with the same layout:
 * "wns\0" | int totalLen | byte encryptType | byte flag | int seq | int version | short command |
 * short extraLen | extraData | [type 2: int encodedLength; 3, 4: int encodedLength, int
 * originalLength] | payload.
 */
public abstract class BasePacket
{
    /**
     * Kind of session key a request carries (SessionData.keyType).
     */
    public enum SessionKeyType
    {
        EMPTY(0), B2(1);

        private final int value;

        SessionKeyType(int value)
        {
            this.value = value;
        }

        public int getValue()
        {
            return value;
        }
    }

    // header length up to and including the extra data length
    private static final int FIXED_LENGTH = 22;

    public static int version = 1;

    public byte[] head = { 'w', 'n', 's', 0 };
    public char encryptType;
    // bit 1: the business body is zip-compressed
    public byte flag;
    public int seq;
    public short command;
    public byte[] extraData;
    public byte[] payload;
    public String userUin = "";
    public int appId;
    public int originalLength;

    public int getOriginalLength()
    {
        return originalLength;
    }

    /**
     * Parses one whole frame; null when it is short, malformed or does not start with "wns\0".
     * Bytes past totalLen are ignored. Uses no Android or logging classes.
     */
    public static BasePacket unpack(byte[] frame)
    {
        if (frame == null || frame.length < FIXED_LENGTH)
        {
            return null;
        }
        if (frame[0] != 'w' || frame[1] != 'n' || frame[2] != 's' || frame[3] != 0)
        {
            return null;
        }
        int totalLen = ByteUtil.readInt(frame, 4);
        if (totalLen < FIXED_LENGTH || totalLen > frame.length)
        {
            return null;
        }

        BasePacket packet = new BasePacket()
        {
        };
        packet.encryptType = (char) (frame[8] & 0xFF);
        packet.flag = frame[9];
        packet.seq = ByteUtil.readInt(frame, 10);
        // bytes 14 to 17 hold the sender's version, which is not kept
        packet.command = ByteUtil.readShort(frame, 18);
        int extraLen = ByteUtil.readShort(frame, 20) & 0xFFFF;
        int pos = FIXED_LENGTH;
        if (pos + extraLen > totalLen)
        {
            return null;
        }
        packet.extraData = new byte[extraLen];
        System.arraycopy(frame, pos, packet.extraData, 0, extraLen);
        pos += extraLen;

        // encodedLength is only checked for room; the payload runs to the end of the frame
        switch (packet.encryptType)
        {
            case 2:
                pos += 4;
                break;
            case 3:
            case 4:
                if (pos + 8 > totalLen)
                {
                    return null;
                }
                packet.originalLength = ByteUtil.readInt(frame, pos + 4);
                pos += 8;
                break;
            default:
                break;
        }
        if (pos > totalLen)
        {
            return null;
        }

        packet.payload = new byte[totalLen - pos];
        System.arraycopy(frame, pos, packet.payload, 0, totalLen - pos);
        return packet;
    }
}
