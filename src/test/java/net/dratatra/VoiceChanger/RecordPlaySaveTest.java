/*
 * Robolectric tests that drive the main screen's buttons and lifecycle through an
 * ActivityController, with Host supplying storage, the microphone and media durations. Each test
 * starts from a fresh activity. It checks icons, toasts, enabled states and the files in the save
 * folder after recording, playback, saving, leaving and failures.
 */
package net.dratatra.VoiceChanger;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.List;

import net.dratatra.audio.WAVUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** Record, play, save, and leaving the screen, on the main screen as a person would. */
@RunWith(RobolectricTestRunner.class)
public class RecordPlaySaveTest {
	private ActivityController<VoiceChanger> controller;
	private VoiceChanger screen;
	private ImageButton rec;
	private ImageButton play;
	private TextView time;
	private File input;

	@Before
	public void setUp() {
		Host.setUp();
		// The controller is kept so tests can pause and stop the activity, as leaving the screen
		// would.
		controller = Robolectric.buildActivity(VoiceChanger.class).setup();
		screen = controller.get();
		rec = screen.findViewById(R.id.mpRecBtn);
		play = screen.findViewById(R.id.mpPlayBtn);
		time = screen.findViewById(R.id.mpRecTime);
		input = new File(Host.saveFolder(), "input.wav");
	}

	/**
	 * Returns the message of the latest entry logged under the analytics tag; it throws if nothing
	 * was logged under that tag.
	 */
	private String lastAnalytics() {
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("FlurryAgent");
		return logs.get(logs.size() - 1).msg;
	}

	@Test
	public void recordCountsTheSecondsAndWritesTheSamplesFedInThenPlaysThem() {
		rec.performClick();
		assertEquals("Recording…", ShadowToast.getTextOfLatestToast());
		assertEquals(R.drawable.button_rec_active, Host.imageOf(rec));
		assertFalse(play.isEnabled());
		assertFalse(screen.findViewById(R.id.voiceEffectsSpinner).isEnabled());
		Host.idleUntil(() -> "00:01".contentEquals(time.getText()), 2500);
		Host.idleUntil(() -> "00:02".contentEquals(time.getText()), 2500);
		rec.performClick();
		assertEquals(R.drawable.button_rec, Host.imageOf(rec));
		Host.idleUntil(() -> Host.imageOf(play) == R.drawable.button_pause, 3000);

		// Header offsets 22, 24 and 34 hold channels, sample rate and bits per sample,
		// little-endian. At least 16000 samples means two seconds at 8000 Hz, and each sample must
		// match VOICE in order, wrapping at its end.
		byte[] wav = Host.read(input);
		assertEquals(1, Host.le(wav, 22, 2));
		assertEquals(8000, Host.le(wav, 24, 4));
		assertEquals(16, Host.le(wav, 34, 2));
		short[] recorded = Host.samples(wav);
		assertTrue(recorded.length >= 16000);
		for (int i = 0; i < recorded.length; i++)
			assertEquals(Host.VOICE[i % Host.VOICE.length], recorded[i]);
		// The raw temporary file must be gone once the WAV file is written.
		assertFalse(new File(Host.saveFolder(), "record_temp.raw").exists());
		assertTrue(play.isEnabled());
		assertTrue(screen.findViewById(R.id.mpShareBtn).isEnabled());
	}

	@Test
	public void playStopsAndPlaysAgainAndShowsPlayWhenTheFileEnds() {
		Host.record(screen, 1);
		play.performClick();
		assertEquals(R.drawable.button_play, Host.imageOf(play));
		play.performClick();
		assertEquals(R.drawable.button_pause, Host.imageOf(play));
		// Idles the looper past the file's duration plus 100 ms, so the player's completion has
		// shown the play icon.
		shadowOf(getMainLooper()).idleFor(Duration.ofMillis(Host.durationMillis(input) + 100));
		assertEquals(R.drawable.button_play, Host.imageOf(play));
	}

	@Test
	public void saveCopiesTheCurrentFileBesideItOrShowsTheError() {
		Host.record(screen, 1);
		long before = System.currentTimeMillis();
		screen.findViewById(R.id.mpSaveBtn).performClick();
		assertEquals("The record is saved", ShadowToast.getTextOfLatestToast());
		File[] saved = Host.saveFolder().listFiles((dir, name) -> name.startsWith("audio_record_"));
		assertEquals(1, saved.length);
		// Stripping every non-digit from the name leaves the millisecond timestamp, which must
		// fall between the click and now.
		long millis = Long.parseLong(saved[0].getName().replaceAll("\\D", ""));
		assertTrue(millis >= before && millis <= System.currentTimeMillis());
		assertArrayEquals(Host.read(input), Host.read(saved[0]));

		// After pause and stop, saving fails and the error toast is shown instead.
		controller.pause().stop();
		screen.findViewById(R.id.mpSaveBtn).performClick();
		assertEquals("The record could not be saved", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void leavingStopsPlaybackDeletesTheRecordingAndEndsTheSession() {
		Host.record(screen, 1);
		controller.pause().stop();
		assertEquals(R.drawable.button_play, Host.imageOf(play));
		assertEquals("00:00", time.getText().toString());
		assertFalse(input.exists());
		assertTrue(lastAnalytics().startsWith("session ended"));
	}

	@Test
	public void leavingWhileRecordingStopsTheRecording() {
		rec.performClick();
		Host.idleUntil(() -> "00:01".contentEquals(time.getText()), 2500);
		controller.pause().stop();
		assertEquals(R.drawable.button_rec, Host.imageOf(rec));
		shadowOf(getMainLooper()).idle();
		// A real sleep lets the recording thread, stopped by the lifecycle, finish and post to the
		// main looper; the next idle then runs what it posted.
		try { Thread.sleep(1500); } catch (InterruptedException e) { throw new AssertionError(e); }
		shadowOf(getMainLooper()).idle();
		assertEquals("00:00", time.getText().toString());
		// audioRECTime is read directly and must be back at 0 after the stop.
		assertEquals(0, screen.audioRECTime);
		assertTrue(play.isEnabled());
	}

	@Test
	public void aRecordingThatFailsGivesTheControlsBackAndSaysSo() {
		// copyWAVFile on a missing raw file throws IOException. The microphone is then made to
		// throw on every read.
		assertThrows(IOException.class, () -> WAVUtils.copyWAVFile(new File(Host.saveFolder(), "none.raw").getPath(),
				input.getPath(), 8000, (byte) 16, 640));
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] data, int offset, int size, boolean blocking) {
				throw new IllegalStateException("microphone taken");
			}
		});
		rec.performClick();
		Host.idleUntil(() -> play.isEnabled(), 2000);
		assertEquals(R.drawable.button_rec, Host.imageOf(rec));
		assertEquals("The recording failed", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aFileThePlayerRefusesIsReportedAsAnAnalyticsEvent() {
		// Setting input.wav as the player's source throws. After recording, the screen must log a
		// media_player analytics event and keep the play icon.
		ShadowMediaPlayer.addException(DataSource.toDataSource(input.getAbsolutePath()), new IOException("refused"));
		rec.performClick();
		Host.idleUntil(() -> "00:01".contentEquals(time.getText()), 2500);
		rec.performClick();
		Host.idleUntil(() -> lastAnalytics().startsWith("event media_player"), 3000);
		assertEquals(R.drawable.button_play, Host.imageOf(play));
	}
}
