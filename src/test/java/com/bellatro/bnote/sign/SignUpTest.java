/*
 * Tests registration from Home against the TestSupport server. Each test opens RegisterActivity
 * from the intent Home started, keeping its controller so a test can drive the screen's lifecycle.
 * askCode fills phone and password, may tick the agreement, and asks for a code; the code form
 * becoming visible shows the request was accepted, and the code itself is read back from the
 * server. The refusal tests check the toast and that the server recorded no code for the phone.
 */
package com.bellatro.bnote.sign;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bellatro.bnote.Account;
import com.bellatro.bnote.HomeActivity;
import com.bellatro.bnote.MainActivity;
import com.bellatro.bnote.R;
import com.bellatro.bnote.WebContentActivity;
import com.bellatro.bnote.biz.bl.BizBL;
import com.bellatro.bnote.testing.TestSupport;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import cn.jpush.android.api.JPushInterface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 2: sign-up from Home, and its rules (password length, agreement, wrong code). */
@RunWith(RobolectricTestRunner.class)
public class SignUpTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private String phone;
	private HomeActivity home;
	private Intent toRegister;
	private ActivityController<RegisterActivity> regScreen;
	private RegisterActivity reg;

	@Before
	public void openRegister() {
		TestSupport.server();
		TestSupport.resetAccount();
		phone = TestSupport.newPhone();
		home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.to_register_btn).performClick();
		toRegister = shadowOf(home).getNextStartedActivity();
		assertEquals(RegisterActivity.class.getName(), toRegister.getComponent().getClassName());
		regScreen = Robolectric.buildActivity(RegisterActivity.class, toRegister).setup();
		reg = regScreen.get();
	}

	/**
	 * Shared with LoginTest through a static import; the text is set directly, with no key events.
	 */
	static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/** Fills the account form and asks for a code. */
	private void askCode(String password, boolean agree) {
		type(reg, R.id.register_account_input, phone);
		type(reg, R.id.register_password_input, password);
		if (agree) {
			// One click ticks the agreement; left alone it stays unticked, which
			// agreementMustBeTicked relies on.
			reg.findViewById(R.id.agreement).performClick();
		}
		reg.findViewById(R.id.register_btn).performClick();
	}

	private boolean codeFormShown() {
		return reg.findViewById(R.id.token_container).getVisibility() == View.VISIBLE;
	}

	@Test
	public void signUpOpensMainScreen() {
		reg.findViewById(R.id.service_agreement).performClick();
		Intent agreement = shadowOf(reg).getNextStartedActivity();
		assertEquals(WebContentActivity.class.getName(), agreement.getComponent().getClassName());
		// The agreement link opens the web screen on a URL ending in /protocol.jsp.
		assertTrue(agreement.getStringExtra("extra_url").endsWith("/protocol.jsp"));

		askCode(TestSupport.PASSWORD, true);
		// The code form appears only after the server answers, so it is polled for.
		TestSupport.waitFor(this::codeFormShown);
		assertTrue(((TextView) reg.findViewById(R.id.been_sent)).getText().toString().contains(phone));
		type(reg, R.id.token_input, TestSupport.server().smsCode(phone));
		reg.findViewById(R.id.confirm_token).performClick();
		TestSupport.waitFor(() -> shadowOf(reg).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), shadowOf(reg).getNextStartedActivity().getComponent().getClassName());
		assertTrue(reg.isFinishing());
		// Hands the register screen's result code back to Home, as the system would, and Home must
		// then finish.
		shadowOf(home).receiveResult(toRegister, shadowOf(reg).getResultCode(), null);
		assertTrue(home.isFinishing());

		TestSupport.resetAccount(); // the account as the next start reads it back
		Account account = Account.getAccount(app);
		assertEquals(phone, account.getPhone());
		// A token was saved by sign-up and read back as non-empty.
		assertFalse(account.getToken().isEmpty());
		String uid = account.getUid();
		// The new uid gets eight biz states and the push registration id must match the one the
		// server holds for the phone; both arrive in the background, so each is polled for.
		TestSupport.waitFor(() -> new BizBL(app).getBizStatesByUid(uid).size() == 8);
		TestSupport.waitFor(() -> JPushInterface.getRegistrationID(app).equals(TestSupport.server().registrationId(phone)));
	}

	@Test
	public void smsIsWatchedOnceAndNotAfterTheScreen() {
		askCode(TestSupport.PASSWORD, true);
		TestSupport.waitFor(this::codeFormShown);
		// Back leaves the code form and asking again shows it; the single observer below shows the
		// second request did not add a second SMS watcher.
		reg.findViewById(R.id.back).performClick();
		reg.findViewById(R.id.register_btn).performClick();
		TestSupport.waitFor(this::codeFormShown);
		Uri sms = Uri.parse("content://sms/");
		assertEquals(1, shadowOf(reg.getContentResolver()).getContentObservers(sms).size());
		// Destroying the screen must unregister the SMS observer.
		regScreen.pause().stop().destroy();
		assertEquals(0, shadowOf(reg.getContentResolver()).getContentObservers(sms).size());
	}

	@Test
	public void shortPasswordIsRefused() {
		askCode("abc12", true);
		assertEquals(app.getString(R.string.sign_password_must_6_16_english_or_number), ShadowToast.getTextOfLatestToast());
		assertFalse(codeFormShown());
		// No code recorded for the phone means no request reached the server.
		assertNull(TestSupport.server().smsCode(phone));
	}

	@Test
	public void agreementMustBeTicked() {
		askCode(TestSupport.PASSWORD, false);
		assertEquals(app.getString(R.string.sign_must_agree_with_agreement), ShadowToast.getTextOfLatestToast());
		assertFalse(codeFormShown());
		assertNull(TestSupport.server().smsCode(phone));
	}

	@Test
	public void wrongCodeIsRefused() {
		askCode(TestSupport.PASSWORD, true);
		TestSupport.waitFor(this::codeFormShown);
		// Picks a code sure to differ from the real one: 0000, unless the server sent 0000.
		type(reg, R.id.token_input, "0000".equals(TestSupport.server().smsCode(phone)) ? "1111" : "0000");
		reg.findViewById(R.id.confirm_token).performClick();
		TestSupport.waitFor(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(reg.isFinishing());
		assertNull(Account.getAccount(app).getToken());
	}
}
