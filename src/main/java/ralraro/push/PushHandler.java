/*
 * Common entry point for handlers that consume a whole raw push message.
 */
package ralraro.push;

import ralraro.packet.PushMessage;

public interface PushHandler
{
    boolean handlePush(PushMessage push);    // 返回值固定为false
}
