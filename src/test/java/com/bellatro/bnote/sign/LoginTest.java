/*
 * Tests sign-in and password reset against the test server from TestSupport. Before each test a
 * fresh phone number is registered, the stored account is reset, and the sign-in screen is built
 * from the intent Home starts when its login button is clicked. signIn types both fields and
 * clicks login; assertSignedIn waits for the next activity, then checks that it is the main
 * screen, that sign-in finishes with result 4095 and that the stored account holds the phone.
 */
package com.bellatro.bnote.sign;

import android.content.Context;
import android.content.Intent;

import com.bellatro.bnote.Account;
import com.bellatro.bnote.HomeActivity;
import com.bellatro.bnote.MainActivity;
import com.bellatro.bnote.R;
import com.bellatro.bnote.testing.TestSupport;
import com.bellatro.bnote.util.SharedPreferencesUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static com.bellatro.bnote.sign.SignUpTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Job 3: sign-in from Home, its rules, and job 4: password reset from the sign-in screen. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private String phone;
	private LoginActivity login;

	@Before
	public void openLogin() {
		phone = TestSupport.newPhone();
		TestSupport.register(phone, TestSupport.PASSWORD);
		TestSupport.resetAccount();
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		home.findViewById(R.id.to_login_btn).performClick();
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
	}

	private void signIn(String account, String password) {
		type(login, R.id.account_input, account);
		type(login, R.id.password_input, password);
		login.findViewById(R.id.login_btn).performClick();
	}

	private void assertSignedIn() {
		// The server's reply comes off the test thread, so this polls until an activity has
		// started; peek leaves it queued for the get below.
		TestSupport.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		assertEquals(MainActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertTrue(login.isFinishing());
		assertEquals(4095, shadowOf(login).getResultCode());
		assertEquals(phone, Account.getAccount(app).getPhone());
	}

	@Test
	public void signInOpensMainScreen() {
		signIn(phone, TestSupport.PASSWORD);
		assertSignedIn();
	}

	@Test
	public void signInIsKeptWhenAnotherPreferencesFileIsOpened() {
		// A second preferences file is opened through the same helper before signing in; the
		// account must still be saved, and still read back after the reset below.
		SharedPreferencesUtil.getInstance("other");
		signIn(phone, TestSupport.PASSWORD);
		assertSignedIn();
		TestSupport.resetAccount(); // the account as the next start reads it back
		assertEquals(phone, Account.getAccount(app).getPhone());
	}

	@Test
	public void wrongPasswordShowsServerMessage() {
		signIn(phone, "wrong123");
		// The toast text comes from the server's msg, so it is polled for instead of checked right
		// after the click.
		TestSupport.waitFor(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(login.isFinishing());
		assertNull(shadowOf(login).getNextStartedActivity());
		// A refused sign-in saves no token.
		assertNull(Account.getAccount(app).getToken());
	}

	@Test
	public void badPhoneOrShortPasswordIsRefusedBeforeAnyCall() {
		// Checked right after each click, with no wait: these checks run before any request, and
		// exactly two toasts shows nothing else was shown.
		signIn("1234", TestSupport.PASSWORD);
		assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());
		// abc12 has five characters, one under the six-character minimum.
		signIn(phone, "abc12");
		assertEquals("密码必须是6-16英文或数字", ShadowToast.getTextOfLatestToast());
		assertEquals(2, ShadowToast.shownToastCount());
	}

	@Test
	public void resetPasswordThenSignInWithTheNewOne() {
		login.findViewById(R.id.forgotten_password).performClick();
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(ResetPasswordActivity.class.getName(), next.getComponent().getClassName());
		ResetPasswordActivity reset = Robolectric.buildActivity(ResetPasswordActivity.class, next).setup().get();
		type(reset, R.id.account_input, phone);
		reset.findViewById(R.id.get_token).performClick();
		// The code is read from the test server's record of the SMS it sent, once the request has
		// arrived.
		TestSupport.waitFor(() -> TestSupport.server().smsCode(phone) != null);
		type(reset, R.id.reset_pwd_token_input, TestSupport.server().smsCode(phone));
		type(reset, R.id.password_input, "new4567");
		reset.findViewById(R.id.reset_pwd).performClick();
		TestSupport.waitFor(reset::isFinishing);

		signIn(phone, TestSupport.PASSWORD);
		// The old password must now be refused before the new one is tried.
		TestSupport.waitFor(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));
		signIn(phone, "new4567");
		assertSignedIn();
	}
}
