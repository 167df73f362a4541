/*
 * Carries out one transfer for a servant on its invoker thread, where BizServant.transfer posts
 * it. It tries to log in, answers NO_SESSION when no valid session results, and otherwise sends
 * through PushDispatcher.transfer. Each response, pushed chunk or error is then turned into a
 * TransferResult bundle for the listener. RemoteExceptions from the listener are logged and not
 * rethrown, and a null listener gets no callbacks at all.
 */
package ralraro.account;

import android.os.RemoteException;

import ralraro.packet.PushMessage;
import ralraro.ipc.BundleMessage;
import ralraro.ipc.RemoteCallback;
import ralraro.session.SessionManager;
import ralraro.log.Logger;
import ralraro.request.RequestCallback;
import ralraro.dispatch.PushDispatcher;

import com.tencent.wns.client.data.WnsError;

class TransferRunnable implements Runnable
{
	final BizServant servant;
    final RemoteCallback listener;
    final BundleMessage.TransferArgs args;

    TransferRunnable(BizServant servant, RemoteCallback listener, BundleMessage.TransferArgs args){
        this.servant = servant;
        this.listener = listener;
        this.args = args;
    }

    public void run()
    {
        // A stopped servant drops the transfer without calling the listener.
        if(servant.stopped)
            return;

        // Must run on the invoker thread, where ensureLoggedIn may block; its result is ignored
        // because the session is checked again just below.
        if(!servant.isExclusive())
            servant.ensureLoggedIn();

        boolean isLogined = SessionManager.isSessionValid(String.valueOf(servant.getUserId()),servant.getUserId());
        
        //用户还没登录，会话未创建，不允许透传
        if(!isLogined)
        {
            if(listener != null)
            {
                try
                {
                    BundleMessage.TransferResult tr = new BundleMessage.TransferResult();
                    tr.setWnsCode(WnsError.NO_SESSION);
                    tr.setWnsErrMsg("尚未建立安全通道");
                    Logger.info(servant.logTag, "END Transfer(V) => " + tr);
                    listener.onCallback(tr.getBundle());
                }
                catch(RemoteException re)
                {
                    Logger.errorWithException(servant.logTag,
                            "透传回调远端异常", re);
                }
            }

            return;
        }

        // Passes the caller's arguments through; the 1 is fixed, and the token is the last
        // argument.
        PushDispatcher.getInstance().transfer(servant.getUserId(),
                args.getBusiData(), args.getCommand(), args.isTlvFlag(),
                args.isNeedCompress(), 1, args.getTimeout(),
                args.getPriority(), new RequestCallback(){
			public void onResponse(long id, int fromFlag, Object receiver, boolean hasNext) {
				if(listener != null)
                {
                    try
                    {
                        PushMessage msg = (PushMessage) receiver;
                        // A response without a message is reported through onError as NO_DATA.
                        if(null != msg)
                        {
                        	BundleMessage.TransferResult tr = new BundleMessage.TransferResult();
                            tr.setWnsCode(msg.wnsCode);
                            tr.setBizBuffer(msg.busiBuff);
                            tr.setBizCode(msg.bizCode);
                            // The message's tlv value is sent as the error-message field.
                            tr.setWnsErrMsg(msg.tlv);
                            tr.setHasNext(hasNext);
                            tr.setTlv(args.isTlvFlag());
                            Logger.info(servant.logTag, "END Transfer(S) => " + tr);
                            listener.onCallback(tr.getBundle());
                        }
                        else
                        {
                        	onError(id, WnsError.NO_DATA, "Success But No Data !?");
                        }
                    }
                    catch(RemoteException re)
                    {
                        Logger.errorWithException(servant.logTag,
                                "透传回调远端异常", re);
                    }
                }
			}

			public void onPushData(long id, boolean hasNext, byte[] data) {
				if(listener != null)
				{
					try
	                {
	                    BundleMessage.TransferResult tr = new BundleMessage.TransferResult();
	                    // Pushed chunks always report code 0, biz code 0 and tlv true, whatever
	                    // the caller's tlv flag was.
	                    tr.setWnsCode(0);
	                    tr.setBizBuffer(data);
	                    tr.setBizCode(0);
	           
	                    tr.setWnsErrMsg(null);
	                    tr.setHasNext(hasNext);
	                    tr.setTlv(true);
	                    Logger.info(servant.logTag, "END Transfer(V) => " + tr);
	                    listener.onCallback(tr.getBundle());
	                }
	                catch(RemoteException re)
	                {
	                    Logger.errorWithException(servant.logTag,
	                            "透传回调远端异常", re);
	                }
				}
			}

			public void onError(long id, int errorCode, String errorMsg) {
				if(listener != null)
                {
                    try
                    {
                        BundleMessage.TransferResult tr = new BundleMessage.TransferResult();
                        tr.setWnsCode(errorCode);
                        tr.setBizBuffer(null);
                        tr.setBizCode(0);
                        tr.setWnsErrMsg(errorMsg);
                        // An error ends the stream: hasNext is false and there is no buffer.
                        tr.setHasNext(false);
                        tr.setTlv(false);
                        Logger.warn(servant.logTag, "END Transfer(F) => " + tr);
                        listener.onCallback(tr.getBundle());
                    }
                    catch(RemoteException re)
                    {
                        Logger.errorWithException(servant.logTag,
                                "透传回调远端异常", re);
                    }
                }
			}}, args.getToken());
    }
}
