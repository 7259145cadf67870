package net.dratatra.VoiceChanger;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start, as the host runs it: the launcher activity, then the activity its intent names.
 * The first test is the README's start command and writes target/main_screen.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

	/** Builds the splash screen and waits (real time, as its timer does) until it hands on. */
	private Intent handOn(long waitMillis) throws InterruptedException {
		ActivityController<SplashScreen> splash = Robolectric.buildActivity(SplashScreen.class).setup();
		Intent next = null;
		long end = System.currentTimeMillis() + waitMillis;
		while (next == null && System.currentTimeMillis() < end) {
			shadowOf(getMainLooper()).idle();
			next = shadowOf(splash.get()).getNextStartedActivity();
			if (next == null) Thread.sleep(50);
		}
		assertTrue(splash.get().isFinishing());
		splash.pause().stop().destroy();
		assertEquals(VoiceChanger.class.getName(), next.getComponent().getClassName());
		return next;
	}

	@Test
	public void withNetworkTheFailedAdOpensTheMainScreenAtOnce() throws Exception {
		long start = System.currentTimeMillis();
		Intent next = handOn(1000);
		assertTrue(System.currentTimeMillis() - start < 1000);

		VoiceChanger main = Robolectric.buildActivity(VoiceChanger.class, next).setup().get();
		View screen = main.getWindow().getDecorView();
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		try (FileOutputStream out = new FileOutputStream(new File("target", "main_screen.png"))) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		assertTrue(main.findViewById(R.id.mpRecBtn).isShown());
	}

	@Test
	public void withoutNetworkTheMainScreenOpensAfterTheWait() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		long start = System.currentTimeMillis();
		Intent next = handOn(6000);
		assertTrue(System.currentTimeMillis() - start >= 4000);
	}
}
