/*
 * Decodes a raw push message into a payload of items, saves the payload's push time in memory and
 * in the "wns_data" shared preferences, then routes each item. An item whose cmd has a registered
 * StMessageHandler goes only to that handler. Every other item reaches the PushCallback only if
 * its addTime is later than the push time stored before this message. An acknowledgement with the
 * payload's push time and ack data goes out through PushDispatcher when no item was passed to the
 * callback or when the callback returns true. handlePush is synchronized, so one message's time
 * update and routing finish before the next starts.
 */
package ralraro.push;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import ralraro.pushdata.PushItem;
import ralraro.pushdata.PushPayload;
import ralraro.wup.WupCodec;
import ralraro.packet.PushMessage;
import ralraro.log.Logger;
import ralraro.request.PushResponseAck;
import ralraro.dispatch.PushDispatcher;

import com.tencent.base.Global;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

public class PushManager implements PushHandler  // : 服务器推送的消息的解析和转发
{
    PushCallback listener = null;
    private long pushTime = 0L;
    private static PushManager instance = new PushManager();
    /**
     * Keyed by the exact cmd string of a push item; items with an empty or unregistered cmd fall
     * through to the time check.
     */
    private ConcurrentHashMap<String, StMessageHandler> handlers = new ConcurrentHashMap<String, StMessageHandler>();

    PushManager()
    {
        // 注册业务处理器
        handlers.put("wns.logupload", LogUploadHandler.getInstance());
    }

    public static PushManager getInstance()
    {
        return instance;
    }

    public synchronized boolean handlePush(PushMessage msg)
    {
        // 服务器推送过来的消息体可以是多个 PushItem 项
        try
        {
            if (null == msg)
            {
                Logger.info("BusinessPush", "Push's content is null");
                return false;
            }

            if (null == msg.busiBuff)
            {
                return false;
            }

            PushPayload pkg = (PushPayload) WupCodec.decode(PushPayload.class, msg.busiBuff);
            if (null == pkg)
            {
                Logger.error("BusinessPush", "Push null");
                return false;
            }

            pushTime = pkg.pushTime;
            final SharedPreferences prefs = Global.getContext().getSharedPreferences("wns_data", Context.MODE_PRIVATE);
            // The previous value is read before it is overwritten, so items are compared with the
            // time of the earlier push, not this one.
            long lastPushTime = prefs.getLong("pushTime", 0L);
            SharedPreferences.Editor prefsPrivateEditor = prefs.edit();
            prefsPrivateEditor.putLong("pushTime", pushTime);
            // commit writes synchronously, so the new time is on disk before any item is routed.
            prefsPrivateEditor.commit();

            // Without a listener the method stops here: the time is already saved, but no item
            // reaches a handler and no ack is sent.
            if (listener == null)
            {
                return false;
            }

            // Stays true when every item went to a handler or was too old.
            boolean dispatched = true;  // 没有PushItem交给监听器处理时为true
            ArrayList<PushItem> payload = new ArrayList<PushItem>();  // 要处理的PushItem列表
            Iterator<PushItem> iterator = pkg.items.iterator();
            while (iterator.hasNext())
            {
                PushItem item = iterator.next();

                if (!TextUtils.isEmpty(item.cmd)) // 如果PushItem有cmd值，则要根据cmd值找到合适的handler处理
                {
                    StMessageHandler handler = handlers.get(item.cmd);
                    if (handler != null)
                    {
                        // 一旦找到了合适的handler，则不再分发给监听器处理
                        handler.handleStMessage(item, Long.valueOf(msg.uin));
                        continue; // 继续处理下一个push item
                    }
                }

                // Example: stored time 100, this payload's pushTime 150; an item with addTime 120
                // is delivered, while one with addTime 90 or 100 is skipped.
                if (lastPushTime < item.addTime) // 当前pushitem的addTime大于本地记录的addTime才会处理
                {
                    Logger.info("BusinessPush", "AddTime = " + item.addTime);
                    payload.add(item);
                    dispatched = false; // 只要有一个PushItem分发给监听器处理，则dispatched = false，以便后续发ACK的判断
                }
            }

            // onPushItems回调返回true表示要立即发送客户端PushResponseAck
            if (dispatched || listener.onPushItems(msg.uin, payload))
            {
                // Because of the short-circuit, the listener is not called at all when dispatched
                // is true, for example for a payload holding only a "wns.logupload" item.
                PushResponseAck.AckInfo ackInfo = new PushResponseAck.AckInfo(pkg.pushTime, pkg.ackData);
                PushDispatcher.getInstance().sendAck(msg.uin, ackInfo, pkg.ackExtra);
            }

            // The result is false on every path, including after a successful dispatch.
            return false;
        }
        catch (Exception e)
        {
            // Exceptions from decoding, preferences, handlers or the listener are logged and
            // swallowed. When one happens after commit, the new push time stays saved and no ack
            // is sent.
            Logger.errorWithException("BusinessPush", "handlePush fail", e);
            return false;
        }
    }

    public void setListener(PushCallback listener)
    {
        this.listener = listener;
    }

    public long getPushTime()
    {
        Logger.info("BusinessPush", "getPushTime pushTime = " + pushTime);
        // Zero means no push has been handled in this process, so the value saved in preferences
        // is loaded and cached.
        if (0L == pushTime)
            pushTime = Global.getContext().getSharedPreferences("wns_data", Context.MODE_PRIVATE).getLong("pushTime", 0L);
        return pushTime;
    }

}
