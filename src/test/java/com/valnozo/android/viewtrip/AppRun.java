package com.valnozo.android.viewtrip;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import tripserver.TripServer;

/**
 * Runs the app as Android does under Robolectric, against the replacement server on this machine.
 */
final class AppRun {

	/**
	 * Starts the replacement server once and points the app's server setting at it. It must run
	 * before the app reads the setting: ServerListener calls it when the test run starts.
	 */
	static synchronized String server() {
		if (System.getProperty("viewtrip.server") == null) {
			System.setProperty("viewtrip.server", TripServer.start(0).url());
		}
		return System.getProperty("viewtrip.server");
	}

	/** Starts the server before any test. */
	public static class ServerListener extends RunListener {
		@Override
		public void testRunStarted(Description description) {
			server();
		}
	}

	/** A member on the server, signed up and activated over the app's protocol. */
	static void member(String email, String password) throws Exception {
		ask("a=06&gn=Ann&fn=&mn=&enme=" + en(email) + "&enpw=" + en(password));
		ask("a=72&enme=" + en(email));
	}

	/** A value encrypted as the app sends it in en* parameters. */
	static String en(String value) throws Exception {
		return URLEncoder.encode(Utils.encrypt(value), "UTF-8");
	}

	/** The server's reply to a request of the app's protocol. */
	static JSONObject ask(String query) throws Exception {
		try (InputStream in = new URL(server() + "/mp/appjson?" + query).openStream()) {
			return new JSONObject(new String(in.readAllBytes(), "UTF-8"));
		}
	}

	/**
	 * Signs in with the form of the launcher and returns the home screen it opens. The session of
	 * an earlier member is ended first, as the form shows only then.
	 */
	static Activity signIn(String email, String password) throws Exception {
		AppController.sharedInstance().setMemberUUID(null);
		Activity main = launch();
		typeSignIn(main, email, password);
		return awaitNext(main, ActivityFourSquaresWithIcons.class);
	}

	/** Types an e-mail and password into the sign-in form and taps sign in. */
	static void typeSignIn(Activity main, String email, String password) {
		((EditText) main.findViewById(R.id.email_address_field)).setText(email);
		((EditText) main.findViewById(R.id.password_field)).setText(password);
		main.findViewById(R.id.signin_button).performClick();
	}

	/**
	 * A trip of the signed-in member, sent as the app's CreateTrip request (flights and items as in
	 * its body), and its id. A flight with serviceNo "first" takes the first of that day's flights.
	 */
	static long addTrip(String name, String flights, String items) throws Exception {
		AppController app = AppController.sharedInstance();
		JSONArray flightList = new JSONArray(flights);
		for (int i = 0; i < flightList.length(); i++) {
			JSONObject f = flightList.getJSONObject(i);
			if ("first".equals(f.optString("serviceNo"))) {
				JSONObject day = ask("a=11&fi=" + f.getString("depPortIATA") + "&ti=" + f.getString("arrPortIATA") + "&d=" + f.getString("depDateServer"));
				f.put("serviceNo", day.getJSONArray("serviceNumbers_plus").getJSONObject(0).getString("serviceNo"));
			}
		}
		JSONObject body = new JSONObject().put("tripId", -1).put("tripName", name).put("flights", flightList)
				.put("items", new JSONArray(items)).put("metadata", new JSONObject().put("a", "08").put("dfmt", "yyyy-MM-dd")
						.put("me", app.memberEmail()).put("uuid", app.memberUUID()).put("m", app.memberId()));
		HttpURLConnection post = (HttpURLConnection) new URL(server() + "/mp/appjson?").openConnection();
		post.setDoOutput(true);
		post.getOutputStream().write(body.toString().getBytes("UTF-8"));
		try (InputStream in = post.getInputStream()) {
			return new JSONObject(new String(in.readAllBytes(), "UTF-8")).getJSONObject("metadata").getLong("tripId");
		}
	}

	/** A new member, signed in at the home screen. */
	static Activity signedIn(String email) throws Exception {
		member(email, "secret1");
		return signIn(email, "secret1");
	}

	/** The launcher activity that the manifest names, started as Android starts it. */
	static Activity launch() throws ClassNotFoundException {
		server();
		Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		Class<? extends Activity> main = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
		return Robolectric.buildActivity(main, launcher).setup().get();
	}

	/** Runs the main looper until the condition holds, while the app's threads work. */
	static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The screen the given one started next, opened. */
	static <T extends Activity> T next(Activity from, Class<T> screen) {
		Intent intent = shadowOf(from).getNextStartedActivity();
		if (intent == null || !screen.getName().equals(intent.getComponent().getClassName())) {
			throw new AssertionError("expected " + screen.getSimpleName() + ", got " + intent);
		}
		return Robolectric.buildActivity(screen, intent).setup().get();
	}

	/** Waits for the given screen to start the next one, then opens it. */
	static <T extends Activity> T awaitNext(Activity from, Class<T> screen) {
		final Intent[] started = new Intent[1];
		waitFor(() -> (started[0] = shadowOf(from).peekNextStartedActivity()) != null);
		return next(from, screen);
	}
}
