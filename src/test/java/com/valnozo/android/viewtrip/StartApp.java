package com.valnozo.android.viewtrip;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the replacement server on this machine, then the app as Android starts it (its
 * Application, then the launcher activity of the manifest), and a picture of the first screen in
 * target/start.png. Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

	@Test
	public void start() throws Exception {
		Activity screen = AppRun.launch();
		AppRun.waitFor(() -> true);
		View root = screen.getWindow().getDecorView();
		root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, 1080, 1920);
		Bitmap picture = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(picture));
		File out = new File("target/start.png");
		try (FileOutputStream file = new FileOutputStream(out)) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, file);
		}
		System.out.println("The app shows " + screen.getClass().getSimpleName() + ": " + out.getAbsolutePath()
				+ " (server " + AppRun.server() + ")");
	}
}
