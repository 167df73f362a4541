/*
 * Keeps one account's login, push-registration and uid-bind state, and runs its work in order on a
 * single invoker thread. The public entry points only post messages or runnables to bizInvoker,
 * whose callback sends each message to ensureLoggedIn, doPushRegister or handleBindCommand. Each
 * handler checks its pending flag, then blocks in ensureLoggedIn, which can wait up to 90 seconds
 * for a B2 login reply signalled through loginLock. It then dispatches a request whose callback
 * clears the flag and reports to the RemoteCallback. toString writes the state as a
 * semicolon-joined string that recover and restore read back.
 */
package ralraro.account;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import ralraro.pushdata.PushItem;
import ralraro.packet.PushMessage;
import ralraro.protocol.PushRegisterResponse;
import ralraro.thread.InvokerThread;
import ralraro.ipc.BundleMessage;
import ralraro.ipc.RemoteCallback;
import ralraro.session.SessionManager;
import ralraro.log.Logger;
import ralraro.config.ConfigManager;
import ralraro.heartbeat.HeartbeatSender;
import ralraro.request.BindUidRequest;
import ralraro.request.GetWidRequest;
import ralraro.request.PushRegisterRequest;
import ralraro.request.RequestCallback;
import ralraro.wup.WupCodec;
import ralraro.dispatch.PushDispatcher;

import com.tencent.wns.client.data.PushData;
import com.tencent.wns.client.data.WnsError;
import com.tencent.wns.data.B2Ticket;
import com.tencent.wns.data.Const;
import com.tencent.wns.service.WnsBinder;
import com.tencent.wns.service.WnsGlobal;
import com.tencent.wns.service.WnsNotify;

import java.util.List;

/**
 * 处理单个StUid业务逻辑的内部数据结构，同时是触发业务逻辑操作对端的对象实体。
 *
 */
public class BizServant {
	
	/**
	 * Progress of push registration; the shown code starts it at NotDone and sets Success after a
	 * registration response.
	 */
	private enum RegisterState {
		NotDone, 
		Doing, 
		Success, 
		Failed
	}
	
	public static volatile boolean debugEnabled = false;
    protected String logTag;
    protected volatile boolean ready;
    protected long userId;
    protected volatile boolean supportsPush;
    protected WnsBinder service;
    protected volatile boolean b2LoginDone;
    protected volatile RegisterState registerState;
    /**
     * Monitor that ensureLoggedIn waits on and onB2LoginEnd notifies, paired with the b2LoginDone
     * flag.
     */
    protected final Object loginLock;
    /**
     * The one thread that every handler runs on; checkInvokerThread throws IllegalStateException
     * for calls from any other thread.
     */
    protected InvokerThread bizInvoker;
    protected String bindUid;
    /**
     * Set while a push registration is in flight; a second request gets TOO_FREQUENT until the
     * first one's callback or dispatch failure clears it.
     */
    private volatile boolean registerPending;
    /**
     * Same guard as registerPending, for bind and unbind commands.
     */
    private volatile boolean bindPending;
	/**
	 * Starts at -60000 so the first login is never throttled: now minus -60000 is always above the
	 * 60000 ms gap.
	 */
	private volatile long lastLoginFailTime = -60000L;
	protected Handler.Callback messageCallback;
    {
        logTag = "Biz.X";
        ready = false;
        userId = 0L;
        supportsPush = false;
        b2LoginDone = false;
        registerState = RegisterState.NotDone;
        loginLock = new Object();
        messageCallback = new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				// what 0 means login, 1 means push register with "push_enable" in the data, 2
				// means bind with "cmd" and "uid"; obj carries the listener.
				switch (msg.what) {
				case 0:
					ensureLoggedIn();
					break;
				case 1:
					doPushRegister(msg.getData().getBoolean("push_enable"),
							(RemoteCallback)msg.obj);
					break;
				case 2:
					handleBindCommand(msg.getData().getString("cmd"), msg.getData().getString("uid"),
							(RemoteCallback)msg.obj);
					break;
				}
					
				// Returning false lets the Handler's own handleMessage run as well, as
				// Handler.Callback defines.
				return false;
			}
		};
		bizInvoker = new InvokerThread("Wns.Account.Invoker", false, 0, messageCallback);
		bindUid = "";
		// Initializers run in textual order, so the later field initializer of stopped assigns
		// false again after this block.
		stopped = false;
    }

    /**
     * Rebuilds from a split session string; supportsPush takes restore's result, which is true
     * only when a positive userId was parsed.
     */
    public BizServant(WnsBinder service, String[] data)
    {
        setService(service);
        supportsPush = restore(data);
        // init queues a login, so every servant starts a login attempt as soon as it is built.
        init();
    }

    public BizServant(WnsBinder service, long userId, boolean ready) {
        this(service, userId, ready, false);
    }

    private BizServant(WnsBinder service, long userId, boolean ready, boolean supportsPush)
    {
        setService(service);
        setUserId(userId);
        this.ready = ready;
        this.supportsPush = supportsPush;
        init();
    }

    private void init()
    {
    	triggerLogin();
    }

    /**
     * Picks "wnscloud.bind" or "wnscloud.unbind" from isBind and queues it as what 2, so the
     * request runs on the invoker thread.
     */
    public void sendBindCommand(String uid, boolean isBind, RemoteCallback listener)
    {
        Bundle bd = new Bundle();
        bd.putString("cmd", isBind ? "wnscloud.bind" : "wnscloud.unbind");
        bd.putString("uid", uid);

        Message msg = bizInvoker.getHandler().obtainMessage(
        		2, listener);
        msg.setData(bd);
        msg.sendToTarget();
    }

    private void handleBindCommand(final String command, final String uid, final RemoteCallback listener)
    {
        checkInvokerThread();

        // Only one bind or unbind may be in flight; an overlapping call is refused without
        // touching the network.
        if(bindPending)
        {
            BundleMessage.BindResult br = new BundleMessage.BindResult();
            WnsBinder.notifyResult(br, WnsError.TOO_FREQUENT,
            		0, WnsError.getErrorMessage(WnsError.TOO_FREQUENT), listener);

            return ;
        }

        bindPending = true;

        // May block the invoker thread for the login throttle sleep plus up to 90 s of waiting; on
        // failure the flag is released before reporting NO_SESSION.
        if(!ensureLoggedIn())
        {
            bindPending = false;

            BundleMessage.BindResult br = new BundleMessage.BindResult();
            WnsBinder.notifyResult(br,
            		WnsError.NO_SESSION, 0,
            		WnsError.getErrorMessage(WnsError.NO_SESSION), listener);

            return ;
        }
    	// Timeout comes from config, default 60000 ms, narrowed to int.
    	int rto = (int)ConfigManager.getInstance().getConfig().getLong("RequestTimeout", 60000L);
        BindUidRequest req = new BindUidRequest(getUserId(), uid, command);
        req.setTimeout(rto);
        req.setPriority((byte) 5);
        req.setCallback(new RequestCallback(){
        	public void onResponse(long id, int fromFlag,
					Object receiver, boolean hasNext) {
				try {
					// For a bind, bindUid and AccountState.uid both become uid; for an unbind,
					// both end up as "". For any other command only bindUid changes.
					bindUid = uid;

					if("wnscloud.bind".equals(command))
						AccountState.uid = uid;
					else if("wnscloud.unbind".equals(command))
						AccountState.uid = bindUid = "";

					service.onServantChanged();
				}
				finally {
					// Cleared in finally so a failing servant change cannot leave binds locked, and
					// before the listener is told, so that its next bind or unbind is not refused.
					bindPending = false;
				}

				BundleMessage.BindResult br = new BundleMessage.BindResult();
	            // Success reports fromFlag as the code with an empty message.
	            WnsBinder.notifyResult(br, fromFlag, 0, "", listener);
			}
        	public void onError(long id, int errorCode, String errorMsg) {
				bindPending = false;

				BundleMessage.BindResult br = new BundleMessage.BindResult();
	            WnsBinder.notifyResult(br, errorCode, 0, errorMsg, listener);
			}

			public void onPushData(long id, boolean hasNext, byte[] data) {
			}});
        
        // When the dispatcher refuses the request, no callback will come, so the flag is released
        // here and TOO_FREQUENT reported.
        boolean dispatched = PushDispatcher.getInstance().dispatch(req);
        if(!dispatched)
        {
            bindPending = false;
            BundleMessage.BindResult br = new BundleMessage.BindResult();
            WnsBinder.notifyResult(br, WnsError.TOO_FREQUENT,
            		0, WnsError.getErrorMessage(WnsError.TOO_FREQUENT), listener);
        }
    }

    /**
     * Queues a push-registration request as what 1 on the invoker thread.
     */
    public void setPushEnable(boolean isPushEnable, RemoteCallback listener)
    {
        Bundle bd = new Bundle();
        bd.putBoolean("push_enable", isPushEnable);

        Message msg = bizInvoker.getHandler().obtainMessage(
        		1, listener);
        msg.setData(bd);
        msg.sendToTarget();
    }

    private void doPushRegister(final boolean isPushEnable, final RemoteCallback listener)
    {
        // Same pending-flag, login, dispatch sequence as handleBindCommand, for push registration.
        checkInvokerThread();

        if(registerPending) {

            //##给出一个特定错误错，告诉调用者调用过于频繁
            BundleMessage.RegPushResult rpr = new BundleMessage.RegPushResult();
            WnsBinder.notifyResult(rpr, WnsError.TOO_FREQUENT,
            		0, WnsError.getErrorMessage(WnsError.TOO_FREQUENT), listener);

            return;
        }

        registerPending = true;

        if(!ensureLoggedIn()) {
            registerPending = false;

            BundleMessage.RegPushResult rpr = new BundleMessage.RegPushResult();
            WnsBinder.notifyResult(rpr,
            		WnsError.NO_SESSION, 0,
            		WnsError.getErrorMessage(WnsError.NO_SESSION), listener);

            return;
        }
   
        int rto = (int)ConfigManager.getInstance().getConfig().getLong("RequestTimeout", 60000L);
        // Sends the current userId and bindUid; the remaining arguments are fixed.
        PushRegisterRequest reg = new PushRegisterRequest(getUserId(), isPushEnable, 0, null, (short)0, bindUid);
        reg.setTimeout(rto);
        reg.setPriority((byte) 5);
        reg.setCallback(new RequestCallback(){
			public void onResponse(long id, int fromFlag, Object receiver, boolean hasNext) {
				// Cleared before any other work so that a later registration is accepted even if
				// the code below throws.
				registerPending = false;

				PushMessage msg = (PushMessage) receiver;
				// A token is kept only when enabling push with a non-empty buffer and bizCode 0; a
				// decode failure, or no receiver at all, still counts as success.
				if(isPushEnable && msg != null && msg.busiBuff != null &&
						msg.busiBuff.length != 0 && 0 == msg.bizCode) {
					PushRegisterResponse rsp = (PushRegisterResponse) WupCodec.decode(PushRegisterResponse.class, msg.busiBuff);
					if(null != rsp && !TextUtils.isEmpty(rsp.token))
						AccountState.token = rsp.token;
					else
						Logger.error(logTag, "decode push register rsp error.");
				}

				// ready follows isPushEnable, so after disabling push pushDataList returns false
				// until push is enabled again.
				registerState = RegisterState.Success;
				BizServant.this.setReady(isPushEnable, 0);
				service.onServantChanged();

				//##对上层返回最终响应报文
				BundleMessage.RegPushResult rpr = new BundleMessage.RegPushResult();
				WnsBinder.notifyResult(rpr, fromFlag, 0, "", listener);
			}

			public void onError(long id, int errorCode, String msg) {
				registerPending = false;
				
				BundleMessage.RegPushResult rpr = new BundleMessage.RegPushResult();
				WnsBinder.notifyResult(rpr, errorCode, 0, msg, listener);
			}

			public void onPushData(long id, boolean hasNext, byte[] data) {
			}});
        
        boolean dispatched = PushDispatcher.getInstance().dispatch(reg);
        if(!dispatched) {
        	registerPending = false;
            BundleMessage.RegPushResult rpr = new BundleMessage.RegPushResult();
            WnsBinder.notifyResult(rpr,
            		WnsError.TOO_FREQUENT, 0,
            		WnsError.getErrorMessage(WnsError.TOO_FREQUENT), listener);
        }
    }

    /**
     * Posted to the same handler as the other messages, so a transfer runs only after earlier
     * queued logins and registrations finish.
     */
    public void transfer(BundleMessage.TransferArgs args, RemoteCallback listener)
    {
        bizInvoker.getHandler().post(new TransferRunnable(this, listener, args));
    }

    /**
     * Checked by heartbeats, logins, login callbacks, push delivery and transfers, which all stop
     * early once it is true.
     */
    protected volatile boolean stopped = false;

    /**
     * Returns false without sending when stopped; otherwise returns HeartbeatSender's result,
     * passing the invoker handler and this servant.
     */
    public boolean sendHeartbeat(byte msgTag)
    {
        if(stopped)
            return false;

        return HeartbeatSender.getInstance().send(msgTag,
        		bizInvoker.getHandler(), this);
    }

    public void logout(boolean isRealLogout)
    {
    	// Both known business types close the session the same way; a null type throws
    	// RuntimeException before anything is logged out, and any other type is only logged.
    	Const.BusinessType businessType = WnsGlobal.getInstance().getBusinessType();
    	Logger.info(logTag,
                "Logout of " + getUserId() + ", tellServer = " + isRealLogout + ", businessType="+businessType);
    	
    	if(businessType!=null){
    		switch(businessType)
            {
                case IM:
                    PushDispatcher.getInstance().logoutSession(getUserId(), isRealLogout,true);
                    break;
                case SIMPLE:
                    PushDispatcher.getInstance().logoutSession(getUserId(), isRealLogout,true);
                    break;
                default:
                    Logger.error(logTag, "unknown business type");
                    break;
            
            }	
    	}else{
    		throw new RuntimeException("must set businessType");
    	}

    }

    public void triggerLogin()
    {
        // Fire-and-forget: the login result is discarded, and callers learn of it only through
        // later requests.
        bizInvoker.getHandler().sendEmptyMessage(0);
    }

    public boolean ensureLoggedIn()
    {
        // Returns false without opening any session when stopped; must otherwise run on the
        // invoker thread.
        if(stopped)
            return false;
        
        checkInvokerThread();

        // notify PushDispatcher
        if(!PushDispatcher.getInstance().isSessionOpen())
        {
            Logger.info(logTag, "BEGIN OpenSession For It's not opened");
            // Opens a dispatcher session first if none is open, before the login check below.
            PushDispatcher.getInstance().openSession(getUserId());
        }

        boolean sessionValid = SessionManager.isSessionValid(String.valueOf(getUserId()), getUserId());
        if(!sessionValid)
        {
            Logger.warn(logTag, "BEGIN B2Login for <" + userId + "> ...");

            //B2登录
            b2LoginDone = false;
            requestB2Login(getUserId());

            //##本调用拥有Invoker线程所有权，不能长期等候，必须设定相应的超时时间
            if(!b2LoginDone)
            {
                synchronized(loginLock)
                {
                    try
                    {
                        // Bounded wait; an interrupt or timeout just falls through to the session
                        // check below. Checked again under the lock, which onB2LoginEnd notifies in.
                        if(!b2LoginDone)
                            loginLock.wait(90000L);
                    }
                    catch(InterruptedException ite)
                    {
                    }
                }
            }
            else
            {
                Logger.warn(logTag, "B2Login Lock Detected, Callback got before Call");
            }
        }

        //##最后看是否建立起登录通道，间接反应登录结果的成功与否
        return SessionManager.isSessionValid(String.valueOf(getUserId()), getUserId());
    }

    /**
     * Runs on the invoker thread and may sleep there: after a LOGIN_FAIL at time t, a call at
     * t+20000 sleeps 40000 ms before sending.
     */
    private void requestB2Login(long uin)
    {
        checkInvokerThread();

        // 登陆失败速度限制, 间隔必须超过1分钟以上
        if(System.currentTimeMillis() - lastLoginFailTime < 60000L)
        {
            long delta = 60000L - (System.currentTimeMillis() - lastLoginFailTime);
            try {
				Thread.sleep(delta);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
        }
        
        int rto = (int)ConfigManager.getInstance().getConfig().getLong("RequestTimeout", 60000L);
        GetWidRequest gwr = new GetWidRequest(uin, null);
        gwr.setTimeout(rto);
    
        gwr.setCallback(new RequestCallback(){
			public void onResponse(long id, int fromFlag, Object receiver, boolean hasNext)
			{
				// The response id becomes the userId and log tag, and the ticket is saved before
				// onB2LoginEnd wakes ensureLoggedIn, so its final session check runs after the
				// save.
				setUserId(id);
				
				SessionManager.saveTicket(id, (B2Ticket)receiver, true);
				onB2LoginEnd(fromFlag);
				service.onServantChanged();
			}

			public void onPushData(long id, boolean hasNext, byte[] data) {}

			public void onError(long id, int errorCode, String errorMsg) {
				// Only LOGIN_FAIL starts the one-minute throttle; other errors allow an immediate
				// retry.
				if (errorCode == WnsError.LOGIN_FAIL) {
					lastLoginFailTime = System.currentTimeMillis();
					Logger.error(logTag, "set " + lastLoginFailTime);
				}
				onB2LoginEnd(errorCode);
			}});
        
        
        PushDispatcher.getInstance().dispatch(gwr);
    }

    private void checkInvokerThread()
    {
        if(Thread.currentThread() != bizInvoker.getThread())
        {
            IllegalStateException ex = new IllegalStateException("must run on bizInvoker thread");
            Logger.errorWithException(logTag, "", ex);

            throw ex;
        }
    }

    public void onStatus(int beatIdentity, byte dataFlag)
    {
        if(stopped)
            return;
    }

    /**
     * The three heartbeat helpers differ only in the tag they pass, and each ignores
     * sendHeartbeat's result.
     */
    public void updateLoginState()
    {
        Logger.info(logTag, "heartbeat to update login state");
        sendHeartbeat((byte) 7);
    }
    
    public void notifyForeground()
    {
        Logger.info(logTag, "heartbeat to notify entering foreground");
        sendHeartbeat((byte) 5);
    }
    
    public void notifyBackground()
    {
        Logger.info(logTag, "heartbeat to notify entering background");
        sendHeartbeat((byte) 6);
    }

    /**
     * When stopped it returns without setting the flag or notifying, so a waiting ensureLoggedIn
     * resumes only on its 90 s timeout.
     */
    public boolean onB2LoginEnd(int wnsCode)
    {
        if(stopped)
            return true;

        Logger.info(logTag,
                "END B2Login of " + getUserId() + ", ret = " + wnsCode);

        // Set before notifying; the waiter checks it again under loginLock, so a notify that comes
        // before the wait is not lost.
        b2LoginDone = true;

        synchronized(loginLock)
        {
            loginLock.notifyAll();
        }

        return true;
    }

    /**
     * Returns false when stopped, not ready, or given a null or empty list; otherwise each
     * PushItem's data is wrapped in one PushData, so 3 items give an array of 3, and all are
     * broadcast at once.
     */
    public boolean pushDataList(List list)
    {
        if(stopped)
            return false;

        if(!isReady())
            return false;
        int curSize = 0;
        if(list == null){
            curSize = 0;
        }else {
            curSize = list.size();
        }

        if(curSize < 1)
            return false;
        PushData[] pushDatas = new PushData[curSize];

        PushItem item;
        for(int i = 0;  i < curSize; ++i)
        {
            item = (PushItem) list.get(i);
            pushDatas[i] = PushData.create();
            pushDatas[i].setData(item.data);
        }

        WnsNotify.broadcastPushData(pushDatas);

        return true;
    }

    @Override
    public String toString()
    {
        // Format is "userId;bindUid;ready;token;". For example, "123;;true;;" splits to three
        // parts because split drops trailing empty strings, so restore leaves the token unset.
        return "" + userId + ";" + (bindUid == null ? "" : bindUid) + ";" + ready + ";"
        		+ AccountState.token + ";";
    }

    public static boolean checkSessionString(String sd)
    {
        // Accepts any string.
        return true;
    }

    /**
     * Returns null when building fails, for example when sd is null and split throws; a restore
     * failure is handled inside restore.
     */
    public static BizServant recover(WnsBinder service, String sd)
    {
        BizServant ret = null;

        try
        {
            String[] seps = sd.split(";");
            ret = new BizServant(service, seps);
        }
        catch(Exception e)
        {
            Logger.errorWithException("AbstractBizServant",
                    "BizServant Recovery Failed", e);
        }

        return ret;
    }

    public static BizServant create(WnsBinder service, long userId, boolean ready)
    {
        return new BizServant(service, userId, ready);
    }

    /**
     * Writes the shared static AccountState.token when a fourth field exists; a bad number or too
     * few fields is logged and gives false, as does a userId of 0 or less.
     */
    public boolean restore(String[] data)
    {
        boolean ret = true;

        try
        {
            setUserId(Long.valueOf(data[0]));
            bindUid = data[1];
            ready = Boolean.valueOf(data[2]);
            if(data.length > 3)
            	AccountState.token = data[3];
            ret = getUserId() > 0;
        }
        catch(Exception ex)
        {
            ret = false;
            Logger.errorWithException(logTag,
                    "BizServant Recovery Failed", ex);
        }

        return ret;
    }

    public void setService(WnsBinder service)
    {
        this.service = service;
    }

    public boolean isReady()
    {
        return ready;
    }

    public void setReady(boolean ready, int supportsPush)
    {
        // The write is synchronized on this; isReady reads the volatile field without the lock.
        synchronized(this)
        {
            this.ready = ready;
        }
    }

    public boolean isExclusive()
    {
        // Always false, so TransferRunnable always attempts a login before it sends.
        return false;
    }

    public long getUserId()
    {
        return userId;
    }

    public void setUserId(long userId)
    {
    	this.userId = userId;
    	// Keeps the log tag in step with the id, for example 123 gives "Biz.123".
    	logTag = "Biz." + getUserId();
    }
}
