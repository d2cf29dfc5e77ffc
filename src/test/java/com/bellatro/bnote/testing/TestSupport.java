package com.bellatro.bnote.testing;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;

import com.bellatro.bnote.Account;
import com.bellatro.bnote.BnoteApplication;
import com.bellatro.bnote.MainActivity;
import com.bellatro.bnote.R;
import com.bellatro.bnote.sign.bl.SignBL;
import com.google.gson.JsonObject;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.squareup.otto.Bus;
import com.google.gson.JsonParser;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import stubserver.StubServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Test support: the server stand-in in-process, a signed-in account, and waiting on the main looper. */
public final class TestSupport {
	public static final String PASSWORD = "abc123";
	private static StubServer server;
	private static final AtomicInteger phones = new AtomicInteger();

	private TestSupport() {
	}

	/** Starts the server stand-in once and points the app at it (the settings BaseProxy and RestClient read). */
	public static synchronized StubServer server() {
		if (server == null) {
			try {
				server = StubServer.start(0);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
			System.setProperty("bnote.server.url", "http://127.0.0.1:" + server.getPort() + "/bnote-phone/");
			System.setProperty("bnote.ocr.url", "http://127.0.0.1:" + server.getPort());
		}
		return server;
	}

	/** A phone number not used before in this run. */
	public static String newPhone() {
		return String.format("139%08d", (System.nanoTime() / 1000 + phones.incrementAndGet()) % 100000000L);
	}

	/** Registers phone at the server stand-in, as the sign-up screen does; returns {uid, token}. */
	public static String[] register(String phone, String password) {
		server();
		call("/outside/v1/register/apply", "{\"account\":\"" + phone + "\",\"channelNo\":\"1\"}", null);
		JsonObject data = call("/outside/v1/register/confirm", "{\"account\":\"" + phone + "\",\"password\":\""
				+ password + "\",\"verifyCode\":\"" + server.smsCode(phone) + "\"}", null);
		return new String[] { data.get("uid").getAsString(), data.get("token").getAsString() };
	}

	/** A new user, registered at the server and signed in on this install as after sign-in. */
	public static String[] signIn(Context context) {
		String phone = newPhone();
		String[] user = register(phone, PASSWORD);
		resetAccount();
		Account.getAccount(context).setAndSaveAccount(user[0], phone, user[1]);
		new SignBL().initBizStateData(context, user[0]);
		return new String[] { user[0], user[1], phone };
	}

	/**
	 * Forgets the process-wide account, database helper and event bus of an earlier test, as a new
	 * process would (screens left by earlier tests must not get this test's events).
	 */
	public static void resetAccount() {
		OpenHelperManager.setHelper(null);
		BnoteApplication.bus = new Bus();
		try {
			Field f = Account.class.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs the main looper until condition holds (async-http delivers its callbacks there). */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (!condition.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			shadowOf(Looper.getMainLooper()).idle();
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		ShadowLooper.idleMainLooper();
	}

	/** A form post to the server stand-in, as another install of the app makes it; returns data. */
	public static JsonObject call(String path, String json, String token) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server().getPort()
					+ "/bnote-phone" + path).openConnection();
			c.setDoOutput(true);
			c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			String body = "data=" + URLEncoder.encode(json, "UTF-8")
					+ (token == null ? "" : "&token=" + URLEncoder.encode(token, "UTF-8"));
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
			String reply;
			try (InputStream in = c.getInputStream()) {
				reply = new String(in.readAllBytes(), StandardCharsets.UTF_8);
			}
			JsonObject o = JsonParser.parseString(reply).getAsJsonObject();
			assertTrue(reply, o.get("ret").getAsInt() == 1);
			return o.has("data") && o.get("data").isJsonObject() ? o.getAsJsonObject("data") : new JsonObject();
		} catch (java.io.IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The screen from started for a result, checked to be of type, built and shown. */
	public static <A extends Activity> A next(Activity from, Class<A> type) {
		Intent started = shadowOf(from).getNextStartedActivityForResult().intent;
		assertEquals(type.getName(), started.getComponent().getClassName());
		return Robolectric.buildActivity(type, started).setup().get();
	}

	/** Saves the sub-screen through its title button and hands its result back. */
	public static void finishSub(Activity from, Activity sub) {
		sub.findViewById(R.id.right_button).performClick();
		assertTrue(sub.isFinishing());
		shadowOf(from).receiveResult(sub.getIntent(), shadowOf(sub).getResultCode(), shadowOf(sub).getResultIntent());
	}

	/** Opens the main screen, as after sign-in, and returns once the sync it starts has ended. */
	public static MainActivity startMain() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		AsyncTask<?, ?, ?> sync;
		try {
			Field f = MainActivity.class.getDeclaredField("syncService");
			f.setAccessible(true);
			sync = (AsyncTask<?, ?, ?>) f.get(main);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
		waitFor(() -> sync.getStatus() == AsyncTask.Status.FINISHED);
		return main;
	}
}
