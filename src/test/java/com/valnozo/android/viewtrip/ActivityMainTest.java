/*
 * Starts the app through AppRun and checks that the screen it opens is ActivityMain, with its
 * e-mail and password fields visible.
 */
package com.valnozo.android.viewtrip;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ActivityMainTest {

	@Test
	public void launcherShowsTheSignInForm() throws Exception {
		Activity screen = AppRun.launch();

		assertTrue(screen instanceof ActivityMain);
		assertEquals(View.VISIBLE, ((EditText) screen.findViewById(R.id.email_address_field)).getVisibility());
		assertEquals(View.VISIBLE, ((EditText) screen.findViewById(R.id.password_field)).getVisibility());
		// isShown also checks every ancestor of the button, so a button inside a hidden group
		// fails here.
		for (int button : new int[] {R.id.signin_button, R.id.register_button, R.id.forgot_password_button}) {
			assertTrue(((Button) screen.findViewById(button)).isShown());
		}
	}
}
