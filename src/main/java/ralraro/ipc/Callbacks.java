/*
 * Turns the result of a call, which arrives as a Bundle or as an error code, into typed callbacks.
 * SimpleCallback merges the Bundle into one ResultBase supplied by the caller and reports through
 * onFinished. ResultCallback wraps the Bundle in a TransferResult and passes it to onResult. In
 * both classes the handlers are final, so a subclass can change only the final callback.
 */
package ralraro.ipc;

import android.os.Bundle;

import ralraro.ipc.BundleMessage.ResultBase;
import ralraro.ipc.BundleMessage.TransferArgs;
import ralraro.ipc.BundleMessage.TransferResult;

import com.tencent.wns.client.data.WnsError;

public class Callbacks {
	public static abstract class Callback {
		public abstract boolean handleBundle(BundleMessage arg, Bundle result);
		public abstract void handleError(BundleMessage arg, int wnsCode);
	}

	public static abstract class EmptyCallback extends Callback {
	}
	
	public static abstract class DefaultCallback extends Callback {
	}

	public abstract static class SimpleCallback extends Callback {
		private ResultBase listener;

		public SimpleCallback(ResultBase listener) {
			this.listener = listener;
		}
		
		@Override
		public final boolean handleBundle(BundleMessage arg, Bundle result) {
			// An OutOfMemoryError while merging is caught and recorded on the listener as an
			// OUT_OF_MEMORY code and message, so onFinished still runs and the error does not
			// propagate.
			try {
				listener.mergeWithClassLoader(result);
			} catch (OutOfMemoryError e) {
				listener.setWnsErrMsg(WnsError.getErrorMessage(WnsError.OUT_OF_MEMORY));
				listener.setWnsCode(WnsError.OUT_OF_MEMORY);
			}
			onFinished(listener);
			return true;
		}

		public abstract void onFinished(ResultBase result);

		@Override
		public final void handleError(BundleMessage arg, int wnsCode) {
			listener.setWnsErrMsg(WnsError.getErrorMessage(wnsCode));
			listener.setWnsCode(wnsCode);
			onFinished(listener);
		}
	}
	

	public abstract static class ResultCallback extends Callback {
		@Override
		public final boolean handleBundle(BundleMessage arg, Bundle result) {
			TransferResult tr = null;
			try {
				tr = new TransferResult(result);
			} catch (OutOfMemoryError e) {
			}
			// tr is still null only if the constructor threw OutOfMemoryError, so a fallback with
			// tlv set to false and an OUT_OF_MEMORY code is built instead.
			if (tr == null) {
				tr = new TransferResult();
				tr.setTlv(false);
				tr.setWnsCode(WnsError.OUT_OF_MEMORY);
			}
			onResult((TransferArgs) arg, tr);
			// Returns false only for a TLV result whose hasNext() is true; a non-TLV result,
			// including the fallback above, always returns true.
			return tr.isTlv() ? !tr.hasNext() : true;
		}

		public abstract void onResult(TransferArgs arg, TransferResult result);

		@Override
		public final void handleError(BundleMessage arg, int wnsCode) {
			TransferResult tr = new TransferResult();
			tr.setWnsCode(wnsCode);
			// arg is cast to TransferArgs, so any other BundleMessage throws ClassCastException
			// here.
			onResult((TransferArgs) arg, tr);
		}
	}
}
