/*
 * Callback through which PushManager hands over the selected push items for one uin and learns
 * whether to acknowledge.
 */
package ralraro.push;

import ralraro.pushdata.PushItem;

import java.util.ArrayList;

public interface PushCallback
{
    // 返回true表示立即发送PushResponseAck
    boolean onPushItems(long uin, ArrayList<PushItem> items);
}
