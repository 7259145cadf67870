package net.dratatra.VoiceChanger;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Environment;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.common.util.concurrent.Uninterruptibles;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import net.dratatra.audio.WAVFormat;

import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's parts that the tests set: storage mounted as on a phone, a microphone that feeds
 * the samples of voice.wav at 8000 a second, a speaker that knows each WAV file's duration.
 */
final class Host {
	/**
	 * Parsed with the fixed 44-byte header, so voice.wav must have the canonical layout.
	 */
	static final short[] VOICE = samples("/voice.wav");

	private Host() {
	}

	static void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			private int position = 0;

			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				// Sleeps as long as the samples last at 8000 Hz, e.g. 200 ms for 1600, so the
				// recording clock runs in real time.
				Uninterruptibles.sleepUninterruptibly(size * 1000L / 8000, TimeUnit.MILLISECONDS);
				for (int i = 0; i < size; i++)
					data[offset + i] = VOICE[position++ % VOICE.length];
				return size;
			}
		});
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			// Reads the data source's path by reflection. A path that is not a file yields no
			// media info.
			File file = new File((String) ReflectionHelpers.getField(source, "dataSource"));
			return file.isFile() ? new ShadowMediaPlayer.MediaInfo(durationMillis(file), 0) : null;
		});
	}

	static File saveFolder() {
		return new File(Environment.getExternalStorageDirectory(), "VoiceChanger");
	}

	/** Duration of a 16-bit mono WAV from its size and the rate in its header. */
	static int durationMillis(File wav) {
		byte[] bytes = read(wav);
		// Samples are (size - 44) / 2. For example, 16044 bytes at 8000 Hz give 1000 ms.
		return (int) ((bytes.length - WAVFormat.WAV_HEADER_SIZE) / 2 * 1000L / le(bytes, 24, 4));
	}

	/**
	 * Little-endian. A 2-byte value is not sign-extended, and a 4-byte value above
	 * Integer.MAX_VALUE turns negative.
	 */
	static int le(byte[] bytes, int offset, int length) {
		int value = 0;
		for (int i = length - 1; i >= 0; i--)
			value = (value << 8) | (bytes[offset + i] & 0xff);
		return value;
	}

	static short[] samples(byte[] wav) {
		// An odd trailing byte is dropped.
		short[] samples = new short[(wav.length - WAVFormat.WAV_HEADER_SIZE) / 2];
		for (int i = 0; i < samples.length; i++)
			samples[i] = (short) le(wav, WAVFormat.WAV_HEADER_SIZE + 2 * i, 2);
		return samples;
	}

	private static short[] samples(String resource) {
		try (InputStream in = Host.class.getResourceAsStream(resource)) {
			return samples(in.readAllBytes());
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static byte[] read(File file) {
		try {
			return Files.readAllBytes(file.toPath());
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Runs the main looper until the condition holds, as the background threads post to it. */
	static void idleUntil(BooleanSupplier condition, long timeoutMillis) {
		// Uses wall time, and sleeps 20 ms between checks so background threads can progress.
		long end = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			shadowOf(getMainLooper()).idle();
			if (condition.getAsBoolean()) return;
			assertTrue("timed out", System.currentTimeMillis() < end);
			Uninterruptibles.sleepUninterruptibly(20, TimeUnit.MILLISECONDS);
		}
	}

	/** Records as a person would: a tap, the label counts to the given seconds, a tap again; then
	 * the recording plays. */
	static void record(VoiceChanger screen, int seconds) {
		ImageView rec = screen.findViewById(R.id.mpRecBtn);
		TextView time = screen.findViewById(R.id.mpRecTime);
		rec.performClick();
		String label = String.format("00:%02d", seconds);
		// Allows 2 s more than the recording itself.
		idleUntil(() -> label.contentEquals(time.getText()), seconds * 1000 + 2000);
		rec.performClick();
		idleUntil(() -> imageOf(screen.findViewById(R.id.mpPlayBtn)) == R.drawable.button_pause, 3000);
	}

	/** Does the action, then waits until the task behind the progress dialog that it opens is
	 * done and the dialog closed. */
	static void awaitTask(Runnable action) {
		Dialog before = ShadowDialog.getLatestDialog();
		action.run();
		// Compares by identity with the dialog shown before, so only a newly created dialog
		// counts.
		idleUntil(() -> ShadowDialog.getLatestDialog() != before
				&& !ShadowDialog.getLatestDialog().isShowing(), 10000);
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
	}

	/** Frequency of the strongest tone, from the zero crossings away from the ends. */
	static double frequency(double[] signal) {
		int crossings = 0;
		// Skips 1025 samples at the start and 1024 at the end, where frames taper. Tones are
		// assumed at 8000 Hz.
		for (int i = 1025; i < signal.length - 1024; i++)
			if ((signal[i - 1] < 0) != (signal[i] < 0)) crossings++;
		// Two crossings per cycle. For example, 8000 samples leave 5951; at 440 Hz that is about
		// 1309 crossings, giving 440.
		return crossings / 2.0 * 8000 / (signal.length - 2049);
	}

	/** Taps share and returns the intent that the chooser it opens offers. */
	static Intent shared(VoiceChanger screen) {
		screen.findViewById(R.id.mpShareBtn).performClick();
		Intent chooser = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the actual send intent.
		return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
	}

	static int imageOf(ImageView view) {
		return shadowOf(view.getDrawable()).getCreatedFromResId();
	}
}
