/*
 * Passes only if HeartBeatRequest.onReply returns without throwing when given a reply whose
 * extraBuff carries a ConfigInfoRsp under conf_info_rsp; nothing else is asserted.
 */
package ralraro.request;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.qq.jce.wup.UniAttribute;

import ralraro.packet.ConfigInfoRsp;
import ralraro.packet.PushMessage;

@RunWith(RobolectricTestRunner.class)
public class HeartBeatRequestTest {

    @Test
    public void aReplyWithAConfigNeedsNoCallback() {
        UniAttribute ua = new UniAttribute();
        ua.put("conf_info_rsp", new ConfigInfoRsp(new HashMap<String, String>(), "d1", 0));
        PushMessage msg = new PushMessage();
        msg.extraBuff = ua.encode();
        new HeartBeatRequest(1, (byte) 4, (byte) 0, (byte) 0, false, (byte) 5).onReply(msg);
    }
}
