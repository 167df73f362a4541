/*
 * Builds an upstream packet in two steps. encode wraps the business body, ZIP-compressed if asked,
 * together with session, device and uin data into a WUP-encoded request and records the encoded
 * length. pack then writes a binary frame from the header fields inherited from BasePacket,
 * followed by the payload. For encryptType 2, 3 and 4 the frame includes encodedLength, so pack
 * reflects the last successful encode, or 0 if none ran. The frame's total length is first written
 * as four zero bytes and patched once the buffer is complete.
 */
package ralraro.request;

import com.qq.jce.wup.UniAttribute;
import com.tencent.wns.data.Client;
import com.tencent.wns.data.UinEncoder;
import com.tencent.wns.service.ClientHolder;

import ralraro.wup.WupCodec;
import ralraro.compress.Compressor;
import ralraro.compress.CompressorFactory;
import ralraro.protocol.PacketHead;
import ralraro.protocol.RequestExtra;
import ralraro.protocol.SessionData;
import ralraro.protocol.WupRequest;
import ralraro.util.ByteUtil;
import ralraro.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;

public class UpStreamPacker extends BasePacket
{
    private static String logTag = "UpStream";

    /**
     * Set only after a WUP encode returns without throwing; 0 when that encode gave null.
     */
    private int encodedLength = 0;

    byte[] pack()
    {
        try
        {
            // A missing payload returns null before anything is written.
            if (null == payload)
            {
                Logger.info(logTag, "null == upstream || null == crt");
                return null;
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            baos.write(head);
            // placeholder for the total length, filled in below
            baos.write(new byte[] { 0, 0, 0, 0, });
            // ByteArrayOutputStream.write(int) keeps only the low byte of encryptType and of flag.
            baos.write(encryptType);
            baos.write(flag);
            baos.write(ByteUtil.intToBytes(seq));
            baos.write(ByteUtil.intToBytes(BasePacket.version));
            baos.write(ByteUtil.shortToBytes(command));

            if (extraData != null)
            {
                // The length prefix is 16 bits, so the cast keeps only the low 16 bits of
                // extraData.length; a null extraData is written as length 0 with no bytes after
                // it.
                baos.write(ByteUtil.shortToBytes((short) extraData.length));
                baos.write(extraData);
            }
            else
            {
                baos.write(ByteUtil.shortToBytes((short) 0));
            }

            writeOptionalFields(encryptType, baos);

            if (payload != null)
            {
                baos.write(payload);
            }

            byte[] buffer = baos.toByteArray();

            // The total counts the whole frame, header included: a 40-byte buffer stores 40.
            byte[] bytes = ByteUtil.intToBytes(buffer.length);

            // Patching offsets 4 to 7 assumes head took exactly the first four bytes.
            buffer[4] = bytes[0];
            buffer[5] = bytes[1];
            buffer[6] = bytes[2];
            buffer[7] = bytes[3];

            return buffer;
        }
        catch (IOException e)
        {
            Logger.errorWithException(logTag, "pack : pack failed", e);
        }

        return null;
    }

    private void writeOptionalFields(char encryptionType, ByteArrayOutputStream baos) throws IOException
    {
        // Type 2 adds 4 bytes and types 3 and 4 add 8, the encoded length followed by
        // getOriginalLength(). Types 0 and 1, and any other value, add nothing.
        switch (encryptionType)
        {
            case 2:
                baos.write(ByteUtil.intToBytes(encodedLength));
                break;
            case 3:
            case 4:
                baos.write(ByteUtil.intToBytes(encodedLength));
                baos.write(ByteUtil.intToBytes(getOriginalLength()));
                break;

            case 0:
            case 1:
                break;
        }
    }

    public byte[] encode(byte[] body, boolean needCompress, UniAttribute uniAttribute, String uin, long ssoSeq, boolean bEncrypt, SessionData sessionData, String sDevName, String imei)
    {
        if (null == body)
        {
            Logger.error(logTag, "NO BUSI DATA BYE!");
            return null;
        }

        // uniAttribute must be non-null; its own encoded bytes also go into the request.
        uniAttribute.setEncodeName("UTF-8");

        String sessionCookie = "";
        RequestExtra requestExtra = new RequestExtra();
        // When encryption is off and ssoSeq is non-zero, the uin parameter is blanked and a new
        // SessionData of type EMPTY replaces the given one. Otherwise client build, version and
        // platform 2 are attached when a client exists, along with the session cookie.
        if (!bEncrypt && ssoSeq != 0L)
        {
            uin = "";
            sessionData = new SessionData(SessionKeyType.EMPTY.getValue(), new byte[] { 0x0, 0x0 }, new HashMap(0));
        }
        else
        {
            Logger.warn(logTag, "sessionIdChanged=" + bEncrypt + ", sessionId=" + ssoSeq);

            Client client = ClientHolder.getClient();
            if (null != client)
            {
                requestExtra.build = client.getBuild();
                requestExtra.version = client.getVersion();
                requestExtra.platform = 2;
            }

            sessionCookie = BaseRequest.getSessionCookie();
        }

        // The field userUin, not the uin parameter, is what gets encoded; both are passed to
        // WupRequest.
        String encodeUin = userUin;
        if (UinEncoder.getInstance().isEnabled())
        {
            encodeUin = UinEncoder.getInstance().encode(userUin);
        }

        // compress
        byte[] encodeBuffer = body;
        // Compression replaces the body sent. A missing compressor or a null result returns null
        // and leaves encodedLength at its previous value.
        if (needCompress)
        {
            Compressor zipper = CompressorFactory.getCompressor(CompressorFactory.CompressType.ZIP);
            if (null == zipper)
            {
                Logger.error(logTag, "NO COMPRESS METHOD!");
                return null;
            }

            byte[] compressBuffer = zipper.compress(body);
            if (null == compressBuffer)
            {
                Logger.error(logTag, "I AM SO SORRY,MAY BE NO MEMORY!");
                return null;
            }

            encodeBuffer = compressBuffer;
        }

        WupRequest wupRequest = new WupRequest(appId, BaseRequest.getDeviceInfo(), command, sessionCookie, encodeUin, uin, sessionData, new PacketHead((byte) 0, (short) 0, 0, null), encodeBuffer, uniAttribute.encode(), ssoSeq, sDevName, requestExtra);

        try
        {
            // If encoding throws, encodedLength keeps its earlier value and the request's fields
            // are written into the error log.
            byte[] wupBody = WupCodec.encode(wupRequest);
            encodedLength = wupBody != null ? wupBody.length : 0;
            return wupBody;
        }
        catch (Exception e)
        {
            StringBuilder sb = new StringBuilder();
            wupRequest.display(sb, 1);
            Logger.errorWithException(logTag, "encode wup fail = " + sb.toString(), e);

            return null;
        }
    }
}
