/*
 * Tests WnsClient's resend rule without any service: a recording subclass replaces execute, and
 * each test answers the recorded requests by hand through the callback WnsClient passed along. A
 * bind or transfer answered with a retryable code is executed once more with the same
 * BundleMessage and seq number. The answer to that resend reaches the user whatever its code. A
 * cancelled resend's answer is dropped.
 */
package ralraro.callback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.tencent.wns.client.data.WnsError;

import ralraro.ipc.BundleMessage;
import ralraro.ipc.BundleMessage.ResultBase;
import ralraro.ipc.Callbacks;

@RunWith(RobolectricTestRunner.class)
public class ResendHostsTest {

    /** Records each request instead of reaching a service; numbers it like WnsCoreBase does. */
    static class RecordingClient extends WnsClient {
        /**
         * args and cbs grow together, so index i pairs a request with its own callback for
         * answer(i).
         */
        final List<BundleMessage> args = new ArrayList<BundleMessage>();
        final List<Callbacks.Callback> cbs = new ArrayList<Callbacks.Callback>();
        int nextSeq = 40;

        @Override
        public int execute(BundleMessage a, Callbacks.Callback cb) {
            // A zero seq marks a fresh request and gets the next number, 41 for the first; a
            // resent request keeps its seq, so it returns the same number.
            if (a.getSeqNo() == 0) {
                a.setSeqNo(++nextSeq);
            }
            args.add(a);
            cbs.add(cb);
            return a.getSeqNo();
        }

        /** Answers the i-th recorded request with wnsCode code. */
        void answer(int i, int code) {
            ResultBase r = new ResultBase();
            r.setWnsCode(code);
            // The callback is given the result only in its Bundle form, the form handleBundle
            // takes.
            Bundle b = r.getBundle();
            cbs.get(i).handleBundle(args.get(i), b);
        }
    }

    @Test
    public void bindResendsTheSameArgsOnceOnARetryableCode() {
        RecordingClient c = new RecordingClient();
        List<Integer> got = new ArrayList<Integer>();
        c.bind("u1", r -> got.add(r.getWnsSubCode()));

        // TIMEOUT triggers one resend: the very same args object is executed again, and the user
        // callback is not called yet, so got stays empty.
        c.answer(0, WnsError.TIMEOUT);
        assertEquals(2, c.args.size());
        assertSame(c.args.get(0), c.args.get(1));
        assertEquals("[]", got.toString());

        // The resend's result reaches the user even when it is retryable again.
        c.answer(1, WnsError.NETWORK_ERROR);
        assertEquals(2, c.args.size());
        assertEquals("[516]", got.toString());
    }

    @Test
    public void bindReportsSuccessAndNonRetryableCodesWithoutResend() {
        RecordingClient c = new RecordingClient();
        List<Integer> got = new ArrayList<Integer>();
        c.bind("u1", r -> got.add(r.getWnsSubCode()));
        c.answer(0, WnsError.OK);
        c.bind("u2", r -> got.add(r.getWnsSubCode()));
        // Neither OK nor ARGS_ILLEGAL triggers a resend, so each bind adds exactly one request and
        // its code reaches the user at once.
        c.answer(1, WnsError.ARGS_ILLEGAL);

        assertEquals(2, c.args.size());
        assertEquals("[0, 536]", got.toString());
    }

    @Test
    public void transferResendsUnderTheSameSeqAndDropsACancelledResult() {
        RecordingClient c = new RecordingClient();
        List<Integer> got = new ArrayList<Integer>();
        int seq = c.sendRequest("app.cmd", 1000, new byte[] { 1 }, r -> got.add(r.getWnsSubCode()));

        c.answer(0, WnsError.NO_SESSION);
        assertEquals(2, c.args.size());
        assertEquals(seq, c.args.get(1).getSeqNo());
        c.answer(1, WnsError.TIMEOUT);
        assertEquals(2, c.args.size());
        assertEquals("[515]", got.toString());

        int seq2 = c.sendRequest("app.cmd", 1000, null, r -> got.add(r.getWnsSubCode()));
        // The NO_SERVICE answer resends as args index 3 under seq2; after cancelRequest(seq2), the
        // OK answer to that resend never reaches the user, so got keeps only the earlier 515.
        c.answer(2, WnsError.NO_SERVICE);
        assertEquals(seq2, c.args.get(3).getSeqNo());
        c.cancelRequest(seq2);
        c.answer(3, WnsError.OK);
        assertEquals("[515]", got.toString());
    }
}
