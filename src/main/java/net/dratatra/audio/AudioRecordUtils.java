package net.dratatra.audio;

import android.content.Context;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.dratatra.VoiceChanger.R;
import net.dratatra.views.RecordsListViewItem;

/**
 * Builds, copies and deletes record files on external storage and lists saved records; instance
 * methods are synchronized on the shared path fields.
 */
public class AudioRecordUtils {

	/* Saved record file path */
	private String recordFilePath;

	/* Temp file path */
	private String tempFilePath;

	/* Get record file path */
	public synchronized String getRecordFilePath(String folderName,
			String fileName) {
		/* Save to SDCARD */
		String recordFileFolderPath = Environment.getExternalStorageDirectory()
				.getPath();
		File recordFileFolder = new File(recordFileFolderPath, folderName);
		if (!recordFileFolder.exists()) {
			recordFileFolder.mkdirs();
		}
		recordFilePath = recordFileFolder.getAbsolutePath() + "/" + fileName
				+ ".wav";

		return recordFilePath;
	}

	/* Get record file path */
	public synchronized String getRecordFilePath() {
		return recordFilePath;
	}

	/* Set record file path */
	public synchronized void setRecordFilePath(String recordFilePath) {
		this.recordFilePath = recordFilePath;
	}

	/* Delete record file */
	public synchronized boolean deleteRecordFile(String recordFilePath) {
		if (recordFilePath != null && recordFilePath.length() > 0) {
			File recordFile = new File(recordFilePath);
			if (recordFile.exists()) {
				return recordFile.delete();
			}
		}
		return false;
	}

	/* Copy record file to save records folder */
	public synchronized boolean saveRecordFile(String recordFilePath) {
		try {
			if (recordFilePath != null && recordFilePath.length() > 0) {
				File recordFile = new File(recordFilePath);
				if (recordFile.exists()) {

					// The copy takes a name of the form audio_record_<millis>.wav so that
					// readSavedRecords can read its time back.
					String copyRecordFilePath = "audio_record_" + System.currentTimeMillis() + ".wav";

					/* Place the copy in the same folder as the record file */
					copyRecordFilePath = recordFilePath.substring(0,
							recordFilePath.lastIndexOf('/'))
							+ "/" + copyRecordFilePath;

					File copyRecordFile = new File(copyRecordFilePath);
					InputStream in = new FileInputStream(recordFile);
					OutputStream out = new FileOutputStream(copyRecordFile);
					byte[] buffer = new byte[1024];
					int length;
					// Copies in 1024-byte chunks until read returns -1 at end of file.
					while ((length = in.read(buffer)) > 0) {
						out.write(buffer, 0, length);
					}
					in.close();
					out.close();
					// The streams are closed only on success; an exception returns false with them
					// left open.
					return true;
				}
			}
		} catch (Exception e) {
			return false;
		}

		return false;
	}

	public synchronized String getTempRecordFilePath(String folderName,
			String fileName) {
		/* Save to SDCARD */
		String tempFileFolderPath = Environment.getExternalStorageDirectory()
				.getPath();
		File tempFileFolder = new File(tempFileFolderPath, folderName);
		if (!tempFileFolder.exists()) {
			tempFileFolder.mkdirs();
		}
		// An existing file at this path is deleted, so each call starts from an empty temp file.
		String tempFilePath = tempFileFolder.getAbsolutePath() + "/" + fileName;
		File tempFile = new File(tempFilePath);
		if (tempFile.exists()) {
			tempFile.delete();
		}
		setTempFilePath(tempFilePath);
		return tempFilePath;
	}

	/* Get temp record file path */
	public synchronized String getTempFilePath() {
		return tempFilePath;
	}

	/* Set temp record file path */
	public synchronized void setTempFilePath(String tempFilePath) {
		this.tempFilePath = tempFilePath;
	}

	/* Read saved records */
	public static List<RecordsListViewItem> readSavedRecords(Context context) {
		List<RecordsListViewItem> savedRecordsList = new ArrayList<RecordsListViewItem>();
		File rootPath = null;
		/* Check if sdcard is available */
		if (AudioRecordUtils.isSDCardAvailable()) {
			File root = Environment.getExternalStorageDirectory();
			rootPath = new File(root, context.getString(R.string.app_save_folder));
		} else { /* Otherwise load only internal records */
			// When external storage is not mounted, only the app's internal files folder is read.
			File root = context.getFilesDir();
			rootPath = new File(root, context.getString(R.string.app_save_folder));
		}

		/* If directory exists then read it files */
		if (rootPath != null && rootPath.isDirectory()) {
			SimpleDateFormat dateInputFormat = new SimpleDateFormat(
					"yyyyMMddhhmmss");
			SimpleDateFormat dateOutputFormat = new SimpleDateFormat(
					"dd MMMMM yyyy HH:mm");
			File[] filenames = rootPath.listFiles();
			int id = 1;
			for (File file : filenames) {
				String curr_name = file.getName();
				/* Check if it file is record */

				String[] nameParts = curr_name.split("_");
				int namePartsNumber = nameParts.length;
				// Only names of the form audio_record_<millis>.wav mark a record file.
				if (namePartsNumber > 1
						&& (nameParts[0].equals("audio") && nameParts[1]
								.equals("record")) && nameParts[namePartsNumber - 1].matches("\\d+\\.wav")) {
					/* Format date */
					String date = nameParts[namePartsNumber - 1];
					// The last part less its 4-char ".wav" is read as epoch millis, e.g.
					// "1400000000000.wav" gives 1400000000000.
					long timestamp = Long.parseLong(date.substring(0, date.length() - 4));
					Calendar cal = Calendar.getInstance();
					cal.setTimeInMillis(timestamp);
					date = dateOutputFormat.format(cal.getTime());
					String duration = WAVUtils.getFileDuration(file.getAbsolutePath(), context);

					/* Add items */
					RecordsListViewItem item = new RecordsListViewItem();
					item.setDate(date);
					item.setDuration(duration);
					item.setFilePath(file.getAbsolutePath());
					item.setPlay(false);
					// Names are numbered by position in the listing, so they can change when files
					// are added or removed.
					item.setName("Audio record " + id);
					savedRecordsList.add(item);
					id++;
				}
			}
		}
		return savedRecordsList;
	}

	private static boolean isSDCardAvailable() {
		return Environment.getExternalStorageState().equals(
				android.os.Environment.MEDIA_MOUNTED);
	}
}
