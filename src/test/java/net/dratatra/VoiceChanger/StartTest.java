/*
 * Checks how the app starts, under Robolectric: it builds the splash activity, runs its queued
 * main-thread work and takes the intent it started. It then plays the host's part by destroying
 * the splash and opening the intent's activity. Every test sets the shared splash field first,
 * since both helpers read it. The tests cover three cases: a failed ad with network, an ad failure
 * after a long sleep, and no network at all, where the main screen must come between 4000 and 6000
 * ms.
 */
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

	private ActivityController<SplashScreen> splash;

	/** Runs what the splash screen posted, and returns the intent it started, if any. */
	private Intent started() {
		// Running the main looper's queued tasks delivers the stub ad's posted failure and any
		// delayed start before the intent is read.
		shadowOf(getMainLooper()).idle();
		// Reading the intent takes it off the queue, so a second call returns null unless another
		// start happened.
		return shadowOf(splash.get()).getNextStartedActivity();
	}

	/** The host's part: the finished splash screen goes, and the activity its intent names comes. */
	private VoiceChanger handOn(Intent next) {
		assertTrue(splash.get().isFinishing());
		splash.pause().stop().destroy();
		assertEquals(VoiceChanger.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(VoiceChanger.class, next).setup().get();
	}

	@Test
	public void withNetworkTheFailedAdOpensTheMainScreenAtOnce() throws Exception {
		splash = Robolectric.buildActivity(SplashScreen.class).setup();
		VoiceChanger main = handOn(started());

		View screen = main.getWindow().getDecorView();
		// This relies on setup() having laid out the views, because createBitmap throws on a zero
		// width or height.
		Bitmap picture = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
		screen.draw(new Canvas(picture));
		// The target directory must already exist, or FileOutputStream throws.
		try (FileOutputStream out = new FileOutputStream(new File("target", "main_screen.png"))) {
			picture.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		assertTrue(main.findViewById(R.id.mpRecBtn).isShown());
	}

	@Test
	public void anAdThatFailsAfterTheWaitOpensTheMainScreenOnce() throws Exception {
		splash = Robolectric.buildActivity(SplashScreen.class).setup();
		Thread.sleep(4300);
		Intent next = started();
		// A null here proves the main screen was started only once.
		assertNull(shadowOf(splash.get()).getNextStartedActivity());
		handOn(next);
	}

	@Test
	public void withoutNetworkTheMainScreenOpensAfterTheWait() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		shadowOf(cm).setActiveNetworkInfo(null);
		long start = System.currentTimeMillis();
		splash = Robolectric.buildActivity(SplashScreen.class).setup();
		Intent next;
		// Polls every 50 ms and fails if 6000 ms pass first.
		while ((next = started()) == null) {
			assertTrue(System.currentTimeMillis() - start < 6000);
			Thread.sleep(50);
		}
		assertTrue(System.currentTimeMillis() - start >= 4000);
		handOn(next);
	}
}
