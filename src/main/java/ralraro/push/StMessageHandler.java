/*
 * Handler for a single push item chosen by its cmd string, given the uin the push was sent to.
 */
package ralraro.push;

import ralraro.pushdata.PushItem;

public interface StMessageHandler
{
    // 当push对应的cmd有合适的handler则业务推送消息全权交由handler来处理
    boolean handleStMessage(PushItem message, Long uin);
}
