/*
 * Robolectric tests of the screen's processing paths. Most tests record one second from Host's
 * fake microphone into input.wav, then pick an effect or release the pitch or speed bar, and wait
 * for the task behind its progress dialog. They then check that output.wav plays and has the
 * expected rate, length or pitch. The last tests call VoiceEffect, WAVUtils and PitchShifter
 * directly to check the signal.
 */
package net.dratatra.VoiceChanger;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.widget.SeekBar;
import android.widget.Spinner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.dratatra.audio.PitchShifter;
import net.dratatra.audio.VoiceEffect;
import net.dratatra.audio.WAVUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Effects, pitch and speed: each writes output.wav behind the progress dialog and plays it. */
@RunWith(RobolectricTestRunner.class)
public class EffectsTest {
	private VoiceChanger screen;
	private File input;
	private File output;

	@Before
	public void setUp() {
		Host.setUp();
		screen = Robolectric.buildActivity(VoiceChanger.class).setup().get();
		input = new File(Host.saveFolder(), "input.wav");
		output = new File(Host.saveFolder(), "output.wav");
	}

	/**
	 * Reads the private mediaPlayer field by reflection, fails unless it is playing, and returns
	 * its data source so callers can compare it with a file path.
	 */
	private DataSource playing() {
		MediaPlayer player = ReflectionHelpers.getField(screen, "mediaPlayer");
		assertTrue(player.isPlaying());
		return shadowOf(player).getDataSource();
	}

	/**
	 * Setting the progress alone starts nothing, so the stop-tracking callback is called directly,
	 * as a lifted finger would call it.
	 */
	private void release(int bar, int progress) {
		SeekBar seekBar = screen.findViewById(bar);
		seekBar.setProgress(progress);
		shadowOf(seekBar).getOnSeekBarChangeListener().onStopTrackingTouch(seekBar);
	}

	private static double[] amplitudes(File wav) {
		return new WAVUtils(wav).getAmplitudes();
	}

	@Test
	public void choosingEachEffectWritesItAndPlaysIt() {
		Host.record(screen, 1);
		int length = amplitudes(input).length;
		Spinner spinner = screen.findViewById(R.id.voiceEffectsSpinner);
		// Positions 1..n are taken modulo n, giving effects 1, 2, ..., n-1, then 0. This way the
		// first selection already differs from the spinner's initial position 0.
		for (int position = 1; position <= VoiceEffect.effects.length; position++) {
			output.delete();
			int effect = position % VoiceEffect.effects.length;
			Host.awaitTask(() -> spinner.setSelection(effect));
			assertEquals(DataSource.toDataSource(output.getAbsolutePath()), playing());
			// Bytes 24 to 27 of the header hold the sample rate, little-endian; 8000 is the rate
			// of Host's microphone.
			assertEquals(8000, Host.le(Host.read(output), 24, 4));
			// Only Echo lengthens the output, by 2 * 3200 samples.
			assertEquals(VoiceEffect.effects[effect], length + (VoiceEffect.effects[effect].equals(VoiceEffect.EFFECT_ECHO) ? 2 * 3200 : 0), amplitudes(output).length);
		}
	}

	@Test
	public void releasingThePitchBarWritesTheShiftedVoiceAndResetPlaysTheOriginal() {
		Host.record(screen, 1);
		// Progress 2400 is 1200 above the reset position checked below. The test expects it to
		// halve the voice's frequency, as +1200 cents does in PitchShifter, with 8 Hz of error
		// allowed.
		Host.awaitTask(() -> release(R.id.pitchSeekbar, 2400));
		assertEquals(DataSource.toDataSource(output.getAbsolutePath()), playing());
		assertEquals(amplitudes(input).length, amplitudes(output).length);
		assertEquals(Host.frequency(amplitudes(input)) / 2, Host.frequency(amplitudes(output)), 8.0);

		screen.findViewById(R.id.pitchSeekbarResetBtn).performClick();
		assertEquals(1200, ((SeekBar) screen.findViewById(R.id.pitchSeekbar)).getProgress());
		assertEquals(DataSource.toDataSource(input.getAbsolutePath()), playing());
	}

	@Test
	public void releasingTheSpeedBarWritesTheVoiceAtTheNewRateAndResetPlaysTheOriginal() {
		Host.record(screen, 1);
		Host.awaitTask(() -> release(R.id.speedSeekbar, 800));
		assertEquals(DataSource.toDataSource(output.getAbsolutePath()), playing());
		byte[] wav = Host.read(output);
		// The expected rate is 3500 + progress / 0.16, so progress 800 gives 3500 + 5000 = 8500
		// Hz.
		assertEquals((int) (3500 + 800 / 0.16), Host.le(wav, 24, 4));
		double[] voice = WAVUtils.normalizePCM(amplitudes(input));
		double[] fast = amplitudes(output);
		// A speed change only rewrites the rate: each output sample equals the normalized input
		// scaled back by 32767, within rounding.
		assertEquals(voice.length, fast.length);
		for (int i = 0; i < voice.length; i++)
			assertEquals(voice[i] * 32767, fast[i], 0.5);

		screen.findViewById(R.id.speedSeekbarResetBtn).performClick();
		assertEquals(DataSource.toDataSource(input.getAbsolutePath()), playing());
	}

	/** Releases the bar and checks that its task wrote what plays and closed every dialog it opened. */
	private File releaseApplies(int bar, int progress) {
		int shown = ShadowDialog.getShownDialogs().size();
		Host.awaitTask(() -> release(bar, progress));
		assertEquals(DataSource.toDataSource(output.getAbsolutePath()), playing());
		for (Dialog dialog : ShadowDialog.getShownDialogs().subList(shown, ShadowDialog.getShownDialogs().size()))
			assertFalse(dialog.isShowing());
		return output;
	}

	/** After a recording, a release of the pitch bar, then one of the speed bar, each after its step, applies. */
	private void releasesApplyAfter(Runnable beforePitch, Runnable beforeSpeed) {
		Host.record(screen, 1);
		beforePitch.run();
		double voice = Host.frequency(amplitudes(input));
		// Progress 2100 is 900 above reset. The test asks only for a frequency move of over 30
		// percent, and the effect spinner must be back at position 0.
		assertTrue(Math.abs(Host.frequency(amplitudes(releaseApplies(R.id.pitchSeekbar, 2100))) - voice) > 0.3 * voice);
		assertEquals(0, ((Spinner) screen.findViewById(R.id.voiceEffectsSpinner)).getSelectedItemPosition());

		beforeSpeed.run();
		assertEquals(6000, Host.le(Host.read(releaseApplies(R.id.speedSeekbar, 400)), 24, 4));
	}

	private void choose(String effect) {
		Spinner spinner = screen.findViewById(R.id.voiceEffectsSpinner);
		Host.awaitTask(() -> spinner.setSelection(Arrays.asList(VoiceEffect.effects).indexOf(effect)));
	}

	@Test
	public void aReleaseAfterAnEffectAppliesToTheRecording() {
		releasesApplyAfter(() -> choose(VoiceEffect.EFFECT_FLANGER), () -> choose(VoiceEffect.EFFECT_ALIEN));
	}

	@Test
	public void aReleaseAfterAResetApplies() {
		releasesApplyAfter(() -> screen.findViewById(R.id.pitchSeekbarResetBtn).performClick(),
				() -> screen.findViewById(R.id.speedSeekbarResetBtn).performClick());
	}

	/** Releases the bar and checks that it starts a task, which opens its progress dialog. */
	private void starts(int bar, int progress) {
		Dialog before = ShadowDialog.getLatestDialog();
		release(bar, progress);
		shadowOf(getMainLooper()).idle();
		assertNotSame(before, ShadowDialog.getLatestDialog());
	}

	/** A task that a newer one cancels, before it runs or before its result is shown, frees its
	 * bar and applies nothing. */
	@Test
	public void aCancelledTaskFreesItsBarAndAppliesNothing() {
		Host.record(screen, 1);
		List<Runnable> queued = new ArrayList<>();
		// Queued bodies run only when the test runs them, so each release opens its dialog while
		// its background work waits.
		ShadowPausedAsyncTask.overrideExecutor(queued::add);
		starts(R.id.pitchSeekbar, 2100);
		starts(R.id.speedSeekbar, 400);
		// Only the second queued body runs, the one from the first speed release. Each later
		// release must still open a new dialog, so neither bar stays busy.
		queued.get(1).run();
		starts(R.id.pitchSeekbar, 2100);
		starts(R.id.speedSeekbar, 400);
		starts(R.id.pitchSeekbar, 2100);
		starts(R.id.speedSeekbar, 400);

		// The shared stream is still the recording, so no cancelled task made output.wav the
		// current file.
		assertEquals(Uri.fromFile(input), Host.shared(screen).getParcelableExtra(Intent.EXTRA_STREAM));
	}

	/** You and Reverse give the voice as it is and backwards; each background effect mixes in
	 * its own sound; none is silent. */
	@Test
	public void everyEffectTransformsTheVoiceAsNamed() throws Exception {
		Files.createDirectories(Host.saveFolder().toPath());
		Files.copy(Host.class.getResourceAsStream("/voice.wav"), input.toPath());
		double[] voice = WAVUtils.normalizePCM(amplitudes(input));
		Map<String, String> backgrounds = Map.of(VoiceEffect.EFFECT_FOREST, "walkinwoods",
				VoiceEffect.EFFECT_WATER, "water", VoiceEffect.EFFECT_RAIN, "rain",
				VoiceEffect.EFFECT_TRAIN, "train", VoiceEffect.EFFECT_WHITE_NOISE, "white_noise",
				VoiceEffect.EFFECT_WATER_FOOTSTEPS, "footsteps_in_water");
		// This is set when You is processed, and the Reverse check reads it, so You must come
		// before Reverse in VoiceEffect.effects.
		double[] you = null;
		for (String effect : VoiceEffect.effects) {
			output.delete();
			String path = new VoiceEffect(input.getPath(), VoiceEffect.Type.EFFECT, effect, screen).getOutputFile();
			assertEquals(output.getAbsolutePath(), path);
			double[] out = amplitudes(output);
			// A peak above 1000 on the 16-bit scale rules out a silent output.
			assertTrue(effect, Arrays.stream(out).map(Math::abs).max().getAsDouble() > 1000);
			if (effect.equals(VoiceEffect.EFFECT_YOU))
				for (int i = 0; i < out.length; i++)
					assertEquals(voice[i] * 0.85 * 32767, out[i], 0.5);
			if (effect.equals(VoiceEffect.EFFECT_YOU)) you = out;
			if (effect.equals(VoiceEffect.EFFECT_REVERSE))
				for (int i = 0; i < out.length; i++)
					assertEquals(you[out.length - 1 - i], out[i], 0.0);
			// Helium is expected to raise the frequency by the square root of 2 and Chipmunk to
			// double it, within 10 Hz.
			if (effect.equals(VoiceEffect.EFFECT_HELIUM) || effect.equals(VoiceEffect.EFFECT_CHIPMUNK))
				assertEquals(effect, Host.frequency(voice) * (effect.equals(VoiceEffect.EFFECT_HELIUM) ? Math.sqrt(2) : 2), Host.frequency(out), 10.0);
			if (backgrounds.containsKey(effect))
				assertEquals(effect, backgrounds.get(effect), bestBackground(voice, out, backgrounds.values()));
		}
	}

	/** The background sound that, with the voice, explains the mix (least squares). */
	private static String bestBackground(double[] voice, double[] mix, Iterable<String> names) {
		// Fits the mix as a * voice + c * background, with the background looped by i %
		// sound.length, and solves the 2x2 normal equations by Cramer's rule. At that optimum the
		// squared residual is oo - a * vo - c * bo. A background proportional to the voice gives
		// det 0 and a NaN residual, which never compares smaller, so that background is never
		// picked.
		String best = null;
		double bestResidual = Double.MAX_VALUE;
		for (String name : names) {
			short[] sound = Host.samples(Host.read(new File("src/main/assets", name + ".wav")));
			double vv = 0, vb = 0, bb = 0, vo = 0, bo = 0, oo = 0;
			for (int i = 0; i < mix.length; i++) {
				double v = voice[i], b = sound[i % sound.length], o = mix[i];
				vv += v * v; vb += v * b; bb += b * b; vo += v * o; bo += b * o; oo += o * o;
			}
			double det = vv * bb - vb * vb;
			double a = (vo * bb - bo * vb) / det, c = (bo * vv - vo * vb) / det;
			double residual = oo - a * vo - c * bo;
			if (residual < bestResidual) {
				bestResidual = residual;
				best = name;
			}
		}
		return best;
	}

	/** The samples are those of the "data" chunk, however long the "fmt " chunk is and whatever
	 * chunks stand before or after it. */
	@Test
	public void theSamplesAreReadFromTheDataChunkAmongOtherChunks() throws Exception {
		byte[] canonical = Host.class.getResourceAsStream("/voice.wav").readAllBytes();
		ByteArrayOutputStream wav = new ByteArrayOutputStream();
		// The first 16 bytes are the RIFF header and the fmt chunk id; the fmt chunk's size field
		// is replaced by 18.
		wav.write(canonical, 0, 16);
		wav.write(new byte[] {18, 0, 0, 0});
		wav.write(canonical, 20, 16);
		// The two zero bytes pad the fmt chunk to 18 bytes. A LIST chunk of size 5 follows,
		// holding INFO and one more byte, plus a pad byte that keeps chunks at even offsets.
		wav.write(new byte[] {0, 0, 'L', 'I', 'S', 'T', 5, 0, 0, 0, 'I', 'N', 'F', 'O', 0, 0});
		wav.write(canonical, 36, canonical.length - 36);
		wav.write(new byte[] {'i', 'd', '3', ' ', 2, 0, 0, 0, 7, 7});
		double[] samples = new WAVUtils(wav.toByteArray()).getAmplitudes();
		assertEquals(Host.VOICE.length, samples.length);
		for (int i = 0; i < samples.length; i++)
			assertEquals(Host.VOICE[i], samples[i], 0.0);
	}

	@Test
	public void pitchShiftMovesAToneByTheCentsAndKeepsTheLength() {
		// One second of a 440 Hz sine at 8000 Hz. Shifts of 1200, -1200, 700 and 0 cents should
		// give 220, 880, about 293.7 and 440 Hz, within 8 Hz, at the same length.
		double[] tone = new double[8000];
		for (int i = 0; i < tone.length; i++)
			tone[i] = 0.8 * Math.sin(2 * Math.PI * 440 * i / 8000.0);
		PitchShifter shifter = new PitchShifter();
		for (int cents : new int[] {1200, -1200, 700, 0}) {
			double[] shifted = shifter.shiftPitch(cents, tone.length, 8000f, tone);
			assertEquals(tone.length, shifted.length);
			assertEquals(440 * Math.pow(2, -cents / 1200.0), Host.frequency(shifted), 8.0);
		}
	}
}
