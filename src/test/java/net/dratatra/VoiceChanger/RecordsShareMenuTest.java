/*
 * Robolectric tests of the records window, the share chooser and the options menu. Saved records
 * are made by copying voice.wav under the name the save button uses and registering their duration
 * with the shadow metadata retriever. The window is then opened and its list rows, icons, prompts
 * and player are checked. The share and menu checks read the intents the screen starts.
 */
package net.dratatra.VoiceChanger;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.dratatra.views.RecordsListViewItem;
import net.dratatra.views.RecordsWindow;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.util.ReflectionHelpers;

/** The records window, share, and the options menu. */
@RunWith(RobolectricTestRunner.class)
public class RecordsShareMenuTest {
	private VoiceChanger screen;

	@Before
	public void setUp() {
		Host.setUp();
		screen = Robolectric.buildActivity(VoiceChanger.class).setup().get();
	}

	/** A saved record as the save button names it, whose duration the host's metadata knows. */
	private File saved(long millis, String duration) throws Exception {
		File file = new File(Host.saveFolder(), "audio_record_" + millis + ".wav");
		Files.createDirectories(Host.saveFolder().toPath());
		Files.copy(Host.class.getResourceAsStream("/voice.wav"), file.toPath());
		ShadowMediaMetadataRetriever.addMetadata(file.getAbsolutePath(),
				MediaMetadataRetriever.METADATA_KEY_DURATION, duration);
		return file;
	}

	/**
	 * Idling lets the window show before the latest dialog is taken as that window.
	 */
	private RecordsWindow openRecords() {
		screen.findViewById(R.id.mpRecordsBtn).performClick();
		shadowOf(getMainLooper()).idle();
		return (RecordsWindow) ShadowDialog.getLatestDialog();
	}

	private static int rowImage(ListView list, int position) {
		return Host.imageOf(list.getChildAt(position).findViewById(R.id.item_play));
	}

	@Test
	public void recordsListsTheSavedFilesPlaysPausesAndResumesOne() throws Exception {
		// Names are expected by list position, Audio record 1 and 2. The test does not rely on
		// file order, so the expected date and duration come from the timestamp in each path: 3000
		// ms shows 00:03 and 125000 ms shows 02:05.
		long first = 1400000000000L, second = 1500000000000L;
		saved(first, "3000");
		saved(second, "125000");
		RecordsWindow window = openRecords();
		ListView list = window.findViewById(R.id.recordsListView);
		assertEquals(View.GONE, window.findViewById(R.id.window_empty_message).getVisibility());
		assertEquals(2, list.getCount());
		// Uses the default locale and time zone, as the window's date is expected to.
		SimpleDateFormat format = new SimpleDateFormat("dd MMMMM yyyy HH:mm");
		for (int i = 0; i < 2; i++) {
			RecordsListViewItem item = (RecordsListViewItem) list.getItemAtPosition(i);
			assertEquals("Audio record " + (i + 1), item.getName());
			boolean isFirst = item.getFilePath().contains(String.valueOf(first));
			assertEquals(format.format(new Date(isFirst ? first : second)), item.getDate());
			assertEquals(isFirst ? "00:03" : "02:05", item.getDuration());
			assertEquals(item.getName(), ((TextView) list.getChildAt(i).findViewById(R.id.item_title)).getText());
		}

		// Clicking a row plays it and shows pause only on that row. Clicking it again pauses, and
		// a third click resumes the same record.
		shadowOf(list).performItemClick(1);
		MediaPlayer player = ReflectionHelpers.getField(window, "mediaPlayer");
		assertTrue(player.isPlaying());
		assertEquals(R.drawable.ic_action_pause, rowImage(list, 1));
		assertEquals(R.drawable.ic_action_play, rowImage(list, 0));
		shadowOf(list).performItemClick(1);
		assertFalse(player.isPlaying());
		assertEquals(R.drawable.ic_action_play, rowImage(list, 1));
		shadowOf(list).performItemClick(1);
		assertTrue(player.isPlaying());
		assertEquals(R.drawable.ic_action_pause, rowImage(list, 1));
	}

	@Test
	public void noRecordsShowsTheEmptyMessageBesideOtherFiles() throws Exception {
		// Neither file matches the records' name form: one lacks the audio_record_ prefix and the
		// other has no number after it, so the list is empty.
		Files.createDirectories(Host.saveFolder().toPath());
		Files.createFile(new File(Host.saveFolder(), "audio_notes.wav").toPath());
		Files.createFile(new File(Host.saveFolder(), "audio_record_copy.wav").toPath());
		assertEquals(View.VISIBLE, openRecords().findViewById(R.id.window_empty_message).getVisibility());
	}

	private Dialog longPress(ListView list, int position) {
		// The long-click listener is called directly and must return true, showing that it
		// consumed the press.
		assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(position), position, position));
		Dialog prompt = ShadowDialog.getLatestDialog();
		assertEquals("Do you want to delete this record?",
				((TextView) prompt.findViewById(R.id.window_title)).getText().toString());
		return prompt;
	}

	@Test
	public void longPressAsksAndYesDeletesTheRecordWhileNoKeepsIt() throws Exception {
		File file = saved(1400000000000L, "3000");
		RecordsWindow window = openRecords();
		ListView list = window.findViewById(R.id.recordsListView);

		// No closes the prompt and keeps the file. Yes closes it, deletes the file and shows the
		// empty message.
		Dialog prompt = longPress(list, 0);
		prompt.findViewById(R.id.noBtn).performClick();
		assertFalse(prompt.isShowing());
		assertTrue(file.exists());
		assertEquals(1, list.getCount());

		prompt = longPress(list, 0);
		prompt.findViewById(R.id.yesBtn).performClick();
		assertFalse(prompt.isShowing());
		assertFalse(file.exists());
		assertEquals(0, list.getCount());
		assertEquals(View.VISIBLE, window.findViewById(R.id.window_empty_message).getVisibility());
	}

	@Test
	public void deletingARecordAboveThePlayingOneKeepsItsPlaceAndDeletingItStopsIt() throws Exception {
		saved(1400000000000L, "3000");
		saved(1500000000000L, "3000");
		RecordsWindow window = openRecords();
		ListView list = window.findViewById(R.id.recordsListView);
		// Row 1 plays, and deleting row 0 moves it to position 0. Clicking it then pauses the same
		// player rather than starting another; a second click resumes, and deleting it stops
		// playback.
		shadowOf(list).performItemClick(1);
		MediaPlayer player = ReflectionHelpers.getField(window, "mediaPlayer");
		longPress(list, 0).findViewById(R.id.yesBtn).performClick();
		shadowOf(getMainLooper()).idle();
		shadowOf(list).performItemClick(0);
		assertSame(player, ReflectionHelpers.getField(window, "mediaPlayer"));
		assertFalse(player.isPlaying());
		shadowOf(list).performItemClick(0);
		assertTrue(player.isPlaying());
		longPress(list, 0).findViewById(R.id.yesBtn).performClick();
		assertFalse(player.isPlaying());
	}

	@Test
	public void shareSendsTheTextTheAddressAndTheCurrentFile() {
		Host.record(screen, 1);
		Intent send = Host.shared(screen);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		assertEquals(screen.getString(R.string.share_title), send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(screen.getString(R.string.share_message) + " " + screen.getString(R.string.app_url),
				send.getStringExtra(Intent.EXTRA_TEXT));
		File folder = Host.saveFolder();
		// Right after recording the shared stream is input.wav; after an effect it is output.wav.
		assertEquals(Uri.fromFile(new File(folder, "input.wav")), send.getParcelableExtra(Intent.EXTRA_STREAM));

		Spinner spinner = screen.findViewById(R.id.voiceEffectsSpinner);
		Host.awaitTask(() -> spinner.setSelection(2));
		assertEquals(Uri.fromFile(new File(folder, "output.wav")), Host.shared(screen).getParcelableExtra(Intent.EXTRA_STREAM));
	}

	/**
	 * Checks that the next started activity views the URL stored in the given string resource.
	 */
	private void assertOpens(int address) {
		Intent view = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.parse(screen.getString(address)), view.getData());
	}

	@Test
	public void menuAboutRateUsAndExit() {
		// About must open a titled dialog whose more-apps button and logo each open their own URL.
		assertTrue(shadowOf(screen).clickMenuItem(R.id.menu_about));
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		assertEquals(screen.getString(R.string.about_title), shadowOf(about).getTitle().toString());
		about.findViewById(R.id.moreBtn).performClick();
		assertOpens(R.string.about_moreapps_url);
		about.findViewById(R.id.about_logo).performClick();
		assertOpens(R.string.about_site_url);

		shadowOf(screen).clickMenuItem(R.id.menu_rateus);
		assertOpens(R.string.app_url);

		// System.exit is caught by a temporary SecurityManager. Its checkPermission allows
		// everything, so the test can still restore the manager, while checkExit records the
		// status and throws so the JVM stays up. The finally block restores the previous manager
		// even when the assertion fails. The exit item must finish the activity and exit with
		// status 0.
		int[] exitStatus = {-1};
		SecurityManager before = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				exitStatus[0] = status;
				throw new SecurityException("exit");
			}
		});
		try {
			assertThrows(SecurityException.class, () -> shadowOf(screen).clickMenuItem(R.id.menu_exit));
		} finally {
			System.setSecurityManager(before);
		}
		assertTrue(screen.isFinishing());
		assertEquals(0, exitStatus[0]);
	}
}
