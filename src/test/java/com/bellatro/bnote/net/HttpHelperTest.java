/*
 * Drives HttpHelper's response handler directly, with no network: reply builds a handler around a
 * Recorder, feeds it the start, success-with-200 and finish events in that order, and returns the
 * recorder so each test can check which callback fired and what response object it got. The reply
 * tests cover a ret of 1, 0 and 2 and a body without msg. The last test only checks that a sync
 * proxy can be constructed on a plain thread.
 */
package com.bellatro.bnote.net;

import com.bellatro.bnote.net.request.JTSyncHttpProxy;
import com.bellatro.bnote.net.response.HttpResponseBaseInfo;
import com.bellatro.bnote.net.response.HttpResponseStringInfo;
import com.bellatro.bnote.net.response.IHttpResponseHandle;
import com.bellatro.bnote.testing.TestSupport;

import org.apache.http.Header;
import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** How HttpHelper's response handler reads a server reply body and which callback it calls; where a proxy can be made. */
@RunWith(RobolectricTestRunner.class)
public class HttpHelperTest {

	/** The callback as the screens implement it: records what the handler hands on. */
	static class Recorder implements OnHttpCallback {
		/**
		 * Each flag starts false and is set by one callback, so after reply returns a test can
		 * tell success from failure without waiting.
		 */
		boolean success;
		boolean failure;
		boolean finished;
		Throwable error;
		HttpResponseBaseInfo info;

		@Override
		public void onHttpSuccess(int whichRequest, int statusCode, Header[] headers, HttpResponseBaseInfo responseContent) {
			success = true;
			info = responseContent;
		}

		@Override
		public void onHttpFailtrue(int whichRequest, int statusCode, Header[] headers, Throwable error,
				HttpResponseBaseInfo responseContent) {
			failure = true;
			this.error = error;
			info = responseContent;
		}

		@Override
		public int getWhichRequest() {
			// The same id is returned for every request; none of the recorder's callbacks read
			// whichRequest.
			return 1;
		}

		@Override
		public void onFinish(int whichRequest) {
			finished = true;
		}
	}

	/** Hands body to a handler built as the base screens build it, as async-http does for a 200 reply. */
	private static Recorder reply(String body) {
		Recorder callback = new Recorder();
		IHttpResponseHandle handler = new HttpHelper.ResponseHandlerBuilder().setCallback(callback).build();
		// Calls come in async-http's order, start then success then finish; the finished check
		// below shows onFinish reached the callback.
		handler.onStart();
		handler.onSuccess(200, new Header[0], body.getBytes(StandardCharsets.UTF_8));
		handler.onFinish();
		assertTrue(callback.finished);
		return callback;
	}

	@Test
	public void ret1WithDataIsSuccessAndKeepsDataAsText() {
		Recorder r = reply("{\"ret\":1,\"msg\":\"登录成功\",\"data\":{\"uid\":\"u1\",\"token\":\"t1\"}}");
		assertTrue(r.success);
		assertTrue(r.info.isSuccess());
		assertEquals("登录成功", r.info.getMsg());
		// The data object is kept as its JSON text, not parsed, so the caller parses it.
		assertEquals("{\"uid\":\"u1\",\"token\":\"t1\"}", ((HttpResponseStringInfo) r.info).getData());
	}

	@Test
	public void ret0IsDeliveredAsReplyThatFailed() {
		Recorder r = reply("{\"ret\":0,\"msg\":\"密码错误\"}");
		// A ret of 0 still reaches onHttpSuccess; only isSuccess tells the server refused, and
		// data is null when the body has none.
		assertTrue(r.success);
		assertFalse(r.info.isSuccess());
		assertEquals(0, r.info.getRet());
		assertEquals("密码错误", r.info.getMsg());
		assertNull(((HttpResponseStringInfo) r.info).getData());
	}

	@Test
	public void ret2IsDeliveredAsSignedOut() {
		Recorder r = reply("{\"ret\":2,\"msg\":\"token无效\"}");
		assertTrue(r.success);
		assertFalse(r.info.isSuccess());
		assertEquals(2, r.info.getRet());
	}

	@Test
	public void bodyWithoutMsgIsFailure() {
		Recorder r = reply("{\"ret\":1,\"data\":\"x\"}");
		// Without msg, parsing throws JSONException and the reply goes to onHttpFailtrue with an
		// info built as ret 0 and a fixed server-error message, even though the body said ret 1.
		assertFalse(r.success);
		assertTrue(r.failure);
		assertTrue(r.error instanceof JSONException);
		assertEquals(0, r.info.getRet());
		assertFalse(r.info.isSuccess());
		assertEquals("很抱歉，服务器受伤了，正在努力治疗中...", r.info.getMsg());
	}

	@Test
	public void syncProxyIsMadeOnAThreadWithoutLooper() throws Exception {
		TestSupport.server(); // before BaseProxy reads the server's address
		AtomicReference<Throwable> error = new AtomicReference<Throwable>();
		// A new Thread has no Looper, so constructing here shows the proxy needs none; a throwable
		// is carried out through the AtomicReference, because an exception in the worker would not
		// fail the test.
		Thread worker = new Thread(() -> {
			try {
				new JTSyncHttpProxy(RuntimeEnvironment.getApplication());
			} catch (Throwable e) {
				error.set(e);
			}
		});
		worker.start();
		// Joining first means the assertion sees the worker's outcome.
		worker.join();
		assertNull(error.get());
	}
}
