/*
 * Typed views over an Android Bundle for request arguments and results. Every getter and setter
 * reads or writes one fixed string key in the shared bundle field. A missing key therefore yields
 * the Bundle default: 0, false or null. Argument classes carry request inputs. ResultBase and its
 * subclasses carry the raw wnsCode, biz code and error message, and the subclasses expose them
 * through the IWnsResult interfaces, using the converted main code for getWnsCode.
 */
package ralraro.ipc;

import android.os.Bundle;
import android.text.TextUtils;

import com.tencent.wns.client.data.WnsError;
import com.tencent.wns.client.inte.IWnsResult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Bundle 的封装，相当于关联java对象和Bundle的映射。
 */
public abstract class BundleMessage {

	/**
	 * The single backing store for all fields. Subclasses read and write it by key, and getBundle
	 * returns this same instance.
	 */
	protected Bundle bundle;

	public BundleMessage() {
		// The bundle is created with this class's loader, so parcelled custom values inside it
		// resolve against the same classes.
		bundle = new Bundle(getClass().getClassLoader());
	}

	public BundleMessage(Bundle data) {
		this();
		// The incoming bundle's class loader is set before merging so its contents can be
		// unparcelled. putAll then copies every mapping into the freshly created, empty bundle.
		data.setClassLoader(getClass().getClassLoader());
		mergeBundle(data);
	}

	public void mergeBundle(Bundle data) {
		// putAll overwrites existing keys with the incoming values, so the most recent merge wins.
		bundle.putAll(data);
	}

	public Bundle getBundle() {
		return bundle;
	}

	public void setSeqNo(int seqNo) {
		bundle.putInt("seqNo", seqNo);
	}

	public int getSeqNo() {
		// Returns 0 when no sequence number has been stored.
		return bundle.getInt("seqNo");
	}

	@Override
	public String toString() {
		// TransferArgs, ReportLogArgs and the result classes override this with field-level
		// output.
		return getClass().getSimpleName() + "." + bundle.toString();
	}

	/*******************************************************************************
	 *******************************************************************************
	 * 具体的输入参数定义
	 *******************************************************************************
	 ******************************************************************************/

	/** TransferArgs */
	static public final class TransferArgs extends BundleMessage {
		public TransferArgs() {
			super();
		}

		public TransferArgs(Bundle bundle) {
			super(bundle);
		}
		
		/**
		 * Shows only whether business data is present, never the bytes. The uid and token are not
		 * included.
		 */
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("TransferArgs [");
			sb.append("uin=").append(getAccountUin());
			sb.append(", command=").append(getCommand());
			sb.append(", needCompress=").append(isNeedCompress());
			sb.append(", timeout=").append(getTimeout());
			sb.append(", retryFlag=").append(getRetryFlag());
			sb.append(", retryCount=").append(getRetryCount());
			sb.append(", retryPkgId=").append(getRetryPkgId());
			sb.append(", isTlv=").append(isTlvFlag());
			sb.append(",priority=").append(getPriority());
			sb.append(", bizData=").append(getBusiData()!=null);
			sb.append("]");
			return sb.toString();
		}

		/**
		 * This getter and the retryFlag, retryCount, retryPkgId, tlvFlag, needCompress and
		 * priority getters have no setter in this class. They return defaults unless a merged
		 * bundle supplied the keys.
		 */
		public long getAccountUin() {
			return bundle.getLong("accountUin");
		}

		public String getCommand() {
			return bundle.getString("command");
		}

		public void setCommand(String cmd) {
			bundle.putString("command", cmd);
		}

		public boolean isNeedCompress() {
			return bundle.getBoolean("needCompress");
		}

		public int getTimeout() {
			return bundle.getInt("timeout");
		}

		public void setTimeout(int timeout) {
			bundle.putInt("timeout", timeout);
		}

		public int getRetryFlag() {
			return bundle.getInt("retryFlag");
		}

		public int getRetryCount() {
			return bundle.getInt("retryCount");
		}

		public long getRetryPkgId() {
			return bundle.getLong("retryPkgId");
		}

		public boolean isTlvFlag() {
			return bundle.getBoolean("tlvFlag");
		}
		
		public byte[] getBusiData() {
			return bundle.getByteArray("busiData");
		}
		
		public void setBusiData(byte[] data) {
			bundle.putByteArray("busiData", data);
		}
		
		public byte getPriority() {
			return bundle.getByte("priority");
		}
		
		/**
		 * The uid can be written here but has no getter in this class.
		 */
		public void setUid(String uid) {
			bundle.putString("uid", uid);
		}
		
		public byte[] getToken() {
			return bundle.getByteArray("token");
		}
		
		public void setToken(byte[] token) {
			bundle.putByteArray("token", token);
		}

	}
	
	/** ResetArgs */
	static public final class ResetArgs extends BundleMessage {
		public ResetArgs() {
			super();
		}

		public ResetArgs(Bundle bundle) {
			super(bundle);
		}
		
		/**
		 * There is no explicit this() call, but the implicit super() still runs BundleMessage(),
		 * so the bundle exists before the setters write to it.
		 */
		public ResetArgs(long uin, String account,
				boolean tellserver,boolean keepconnected) {
			setUin(uin);
			setNameAccount(account);
			setTellServer(tellserver);
			setExceptMode(keepconnected);
		}

		public void setUin(long uin) {
			bundle.putLong("uin", uin);
		}
		
		public void setNameAccount(String account) {
			bundle.putString("nameAccount", account);
		}
		
		public boolean isTellServer() {
			return bundle.getBoolean("tellServer");
		}
		public void setTellServer(boolean tell) {
			bundle.putBoolean("tellServer", tell);
		}
		
		public void setExceptMode(boolean except) {
			bundle.putBoolean("exceptMode", except);
		}
	}
	
	/** LoginTypeArgs */
	static public final class LoginTypeArgs extends BundleMessage {
		public LoginTypeArgs() {
			super();
		}

		public LoginTypeArgs(Bundle bundle) {
			super(bundle);
		}
		
		/**
		 * Uses the dotted key login.type, unlike the camel-case keys elsewhere.
		 */
		public int getLoginType() {
			return bundle.getInt("login.type");
		}
	}

	/** ReportLogArgs */
	static public final class ReportLogArgs extends BundleMessage {
		public ReportLogArgs() {
			super();
		}

		public ReportLogArgs(Bundle bundle) {
			super(bundle);
		}

		@Override
		public String toString() {
			StringBuilder sb = new StringBuilder();
			sb.append("ReportLogArgs [");
			sb.append("uin=").append(getAccountUin());
			sb.append(", title=").append(getTitle());
			sb.append(", content=").append(getContent());
			sb.append(", starttime=").append(getStartTime());
			sb.append(", endtime=").append(getEndTime());
			sb.append("]");
			return sb.toString();
		}

		public long getAccountUin() {
			return bundle.getLong("accountUin");
		}

		public String getTitle() {
			return bundle.getString("title");
		}

		public String getContent() {
			return bundle.getString("content");
		}

		public long getStartTime() {
			return bundle.getLong("starttime");
		}

		public void setStartTime(long time) {
			bundle.putLong("starttime", time);
		}

		public long getEndTime() {
			return bundle.getLong("endtime");
		}

		public void setEndTime(long time) {
			bundle.putLong("endtime", time);
		}
		
		public String getUid() {
			return bundle.getString("uid");
		}
		
		public String getCategory() {
			return bundle.getString("category");
		}
		
		public String getInfo() {
			return bundle.getString("info");
		}
		
		/**
		 * Stores the map as two parallel string lists. Entries whose key or value is null or empty
		 * are dropped. A null or empty map, or one left empty after filtering, writes nothing and
		 * leaves any earlier lists in place. Example: {a=1, b=""} stores keys [a] and values [1].
		 */
		public void setExternMap(HashMap<String, String> map) {
			if (map == null || map.isEmpty()) {
				return;
			}
			
			ArrayList<String> keys = new ArrayList<String>();
			ArrayList<String> values = new ArrayList<String>();
			Set<Map.Entry<String, String>> entrys = map.entrySet();
			for (Map.Entry<String, String> entry : entrys) {
				String key = entry.getKey();
				String value = entry.getValue();
				if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
					keys.add(key);
					values.add(value);
				}
			}
			
			if (!keys.isEmpty() && keys.size() == values.size()) {
				bundle.putStringArrayList("externMapKey", keys);
				bundle.putStringArrayList("externMapValue", values);
			}
		}
		
		/**
		 * Rebuilds the map index by index. If either list is missing or their sizes differ, an
		 * empty map is returned. A repeated key keeps its last value.
		 */
		public HashMap<String, String> getExternMap() {
			HashMap<String, String> map = new HashMap<String, String>();
			ArrayList<String> keys = bundle.getStringArrayList("externMapKey");
			ArrayList<String> values = bundle.getStringArrayList("externMapValue");
			if (keys != null && values != null && keys.size() == values.size()) {
				for (int i=0; i<keys.size(); i++) {
					map.put(keys.get(i), values.get(i));
				}
			}
			return map;
		}
	}

	/** BindArgs */
	static public final class BindArgs extends BundleMessage {
		public BindArgs() {
			super();
		}

		public BindArgs(Bundle bundle) {
			super(bundle);
		}
		
		/**
		 * Unbind is encoded as bind false in this same message type.
		 */
		public boolean isBind() {
			return bundle.getBoolean("bind");
		}
		
		public void setBind(boolean bind) {
			bundle.putBoolean("bind", bind);
		}
		
		public void setUid(String uid) {
			bundle.putString("uid", uid);
		}
		
		public String getUid() {
			return bundle.getString("uid");
		}
	}
	
	/** PushSwitchArgs */
	static public final class PushSwitchArgs extends BundleMessage {
		public PushSwitchArgs() {
			super();
		}

		public PushSwitchArgs(Bundle bundle) {
			super(bundle);
		}
		
		public boolean isPushEnable() {
			return bundle.getBoolean("push_enable");
		}
		
		public void setPushEnable(boolean enable) {
			bundle.putBoolean("push_enable", enable);
		}
	}

	/**
	 * 空的输入参数
	 */
	static public final class PlainArgs extends BundleMessage {
		public PlainArgs() {
			super();
		}

		public PlainArgs(Bundle bundle) {
			super(bundle);
		}
	}
	static public final class StubArgs extends BundleMessage {
		public StubArgs() {
			super();
		}

		public StubArgs(Bundle bundle) {
			super(bundle);
		}
	}
	static public final class NoopArgs extends BundleMessage {
		public NoopArgs() {
			super();
		}

		public NoopArgs(Bundle bundle) {
			super(bundle);
		}
	}
	/**
	 * Has only the implicit constructor, so unlike its siblings it cannot be built from an
	 * existing bundle.
	 */
	static public final class BareArgs extends BundleMessage {}

	/**
	 * Holds a result code and a byte-array message. Its errMsg key holds a byte array, whereas
	 * ResultBase stores errMsg as a String.
	 */
	static public final class ErrorInfo extends BundleMessage {
		public void setResultCode(int rc) {
			bundle.putInt("resultCode", rc);
		}
		public void setErrMsg(byte[] bs) {
			bundle.putByteArray("errMsg", bs);
		}
	}

	/*******************************************************************************
	 *******************************************************************************
	 * 具体的输出参数定义 
	 *******************************************************************************
	 ******************************************************************************/

	static public class ResultBase extends BundleMessage {
		public ResultBase() {
			super();
		}

		public ResultBase(Bundle bundle) {
			super(bundle);
		}

		/**
		 * Uses the same class loader handling as the bundle constructor, but merges a reply into
		 * an existing result. Incoming keys overwrite current ones.
		 */
		public void mergeWithClassLoader(Bundle data) {
			data.setClassLoader(getClass().getClassLoader());
			mergeBundle(data);
		}
		
		public String getErrorMessage() {
			return bundle.getString("errMsg");
		}
		
		public void setWnsErrMsg(String msg){
			bundle.putString("errMsg", msg);
		}

		/*******************************************************************************
		 * 涉及 wnscode 的几个值 */

		/** 返回主wnscode(已转换) */
		public int getMainErrorCode() {
			// Only the raw code is stored. WnsError converts it on every call.
			return WnsError.convertToMainErrorCode(getRawWnsCode());
		}

		/** 返回原始的wnscode */
		public int getRawWnsCode() {
			// Returns 0 when no code was set. The retry hosts never resend on a sub code of 0.
			return bundle.getInt("wnsCode");
		}
		
		public void setWnsCode(int wnsCode) {
			bundle.putInt("wnsCode", wnsCode);
		}

		/** 返回业务返回码 */
		public int getBizErrorCode() {
			return bundle.getInt("bizCode");
		}
		
		public void setBizCode(int bizCode){
			bundle.putInt("bizCode", bizCode);
		}

		@Override
		public String toString() {
			// Prints the converted main code next to the raw code, so both views of wnsCode appear
			// in logs.
			return "WnsCode=" + getMainErrorCode() + ", wnsSubCode="
					+ getRawWnsCode() + ", bizCode=" + getBizErrorCode()
					+ ", errMsg=" + getErrorMessage();
		}
	}

	/** TransferResult */
	static public final class TransferResult extends ResultBase implements IWnsResult.IWnsTransferResult {
		public TransferResult() {
			super();
		}

		public TransferResult(Bundle bundle) {
			super(bundle);
		}

		@Override
		public String toString() {
			// Reports only the buffer length, or 0 when no buffer is present.
			return getClass().getSimpleName() + "[" + super.toString()
					+ ", bizBuff.len=" 
					+ ((getBizBuffer()==null) ? 0 : getBizBuffer().length)
					+ "]";
		}
		
		
		public byte[] getBizBuffer() {
			return bundle.getByteArray("bizBuffer");
		}
		
		public void setBizBuffer(byte[] data){
			bundle.putByteArray("bizBuffer", data);
		}

		
		public boolean isTlv() {
			return bundle.getBoolean("tlv");
		}
		
		public void setTlv(boolean b) {
			bundle.putBoolean("tlv", b);
		}

		public boolean hasNext() {
			return bundle.getBoolean("hasNext");
		}
		
		public void setHasNext(boolean b) {
			bundle.putBoolean("hasNext", b);
		}

		// from IWnsTransferResult
		public byte[] getBusiBuffer() {
			// These interface methods are aliases: getWnsSubCode is the raw wnsCode, and
			// getWnsCode is the converted main code.
			return getBizBuffer();
		}

		public int getWnsSubCode() {
			return getRawWnsCode();
		}
		
		public int getBizCode() {
			return getBizErrorCode();
		}
		
		public String getErrMsg() {
			return getErrorMessage();
		}
		
		public int getWnsCode()
		{
			return getMainErrorCode();
		}
		
	}

	/** RegPushResult */
	static public final class RegPushResult extends ResultBase implements IWnsResult.IWnsRegPushResult {
		@Override
		public String toString() {
			return getClass().getSimpleName() + "[" + super.toString()
					+ ", wid=" + getWid() + "]";
		}

		/**
		 * wid has no setter and this class declares no Bundle constructor, so wid can only arrive
		 * through mergeBundle or mergeWithClassLoader.
		 */
		public long getWid() {
			return bundle.getLong("wid");
		}
		
		// from IWnsRegPushResult
		public long getWnsId() {
			return getWid();
		}
		
		public int getWnsSubCode() {
			return getRawWnsCode();
		}
		
		public int getBizCode() {
			return getBizErrorCode();
		}
		
		public String getErrMsg() {
			return getErrorMessage();
		}
		
		public int getWnsCode()
		{
			return getMainErrorCode();
		}
	}

	/** BindResult */
	static public final class BindResult extends ResultBase implements IWnsResult.IWnsBindResult, IWnsResult.IWnsUnbindResult {
		/**
		 * One result type serves both bind and unbind callbacks by implementing both interfaces.
		 */
		@Override
		public String toString() {
			return getClass().getSimpleName() + "[" + super.toString() + "]";
		}

		// from IWnsBindResult, IWnsUnbindResult
		public int getWnsSubCode() {
			return getRawWnsCode();
		}
		
		public int getBizCode() {
			return getBizErrorCode();
		}
		
		public String getErrMsg() {
			return getErrorMessage();
		}
		
		public int getWnsCode()
		{
			return getMainErrorCode();
		}
	}
}
