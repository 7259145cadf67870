/*
 * Handles saved .wav records on disk. saveFile copies a recording under a timestamped name, and
 * readSavedRecords scans the save folder for such names and turns each one into a
 * RecordsListViewItem with a date, a duration and a numbered title. getFileDuration loads a file
 * into a throwaway MediaPlayer to read its length, opening it by path or by file descriptor
 * depending on whether external storage is mounted. readSavedRecords uses the same test to choose
 * between external storage and the internal files directory. The instance fields only hold a name
 * and a path, which deleteFile uses.
 */
package net.dratatra.audio;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import net.dratatra.VoiceChanger.R;
import net.dratatra.views.RecordsListViewItem;

public class AudioRecordEntity {
	
	private String filename = null;
	private String filepath = null;
	
	public AudioRecordEntity() {}
	
	public AudioRecordEntity(String filename, String filepath) {
		this.filename = filename;
		this.filepath = filepath;
	}
	
	public String getFilename() {
		return this.filename;
	}
	
	public void setFilename(String filename) {
		this.filename = filename;
	}
	
	public String getFilepath() {
		return this.filepath;
	}
	
	public void setFilepath(String filepath) {
		this.filepath = filepath;
	}
	
	/**
	 * Returns File.delete's result, which is false if nothing was removed; filepath must be set,
	 * because new File throws on null.
	 */
	public boolean deleteFile() {
		File file = new File(this.filepath);
		return file.delete();
	}
	
	/**
	 * Copies the file at filepath to audio_record_<current millis>.wav in the same directory, the
	 * name pattern readSavedRecords looks for. Example: /x/rec/tmp.wav is copied to
	 * /x/rec/audio_record_1234.wav. filepath must contain '/', otherwise substring gets -1 and
	 * throws.
	 */
	public static void saveFile(String filepath) throws IOException {
		
		String filename = "audio_record_"+System.currentTimeMillis()+".wav";
		filename = filepath.substring(0, filepath.lastIndexOf('/'))+"/"+filename;

		InputStream in = new FileInputStream(new File(filepath));
        OutputStream out = new FileOutputStream(new File(filename));

        byte[] buf = new byte[1024];
        int len;
        
        // Copies in 1024-byte chunks until read returns -1 at the end of the file.
        while ((len = in.read(buf)) > 0) {
            out.write(buf, 0, len);
        }
        
        in.close();
        out.close();
	}
	
	private static boolean isSDPresent() {
		
		return android.os.Environment.getExternalStorageState().equals(android.os.Environment.MEDIA_MOUNTED);
	}
	
	/**
	 * Returns the length as mm:ss, or "00:00" when the file cannot be loaded, since duration then
	 * stays 0. Example: 125000 ms gives (125000 % 60000) / 1000 = 5 seconds, padded to "05", and
	 * 125000 / 60000 = 2 minutes, giving "02:05"; 100 or more minutes are printed without padding.
	 */
	public static String getFileDuration(String filePath, Context context) {
		
		long duration = 0;
		MediaPlayer mp = new MediaPlayer();
		
		try {
			mp.reset();
			
			if (!isSDPresent()) {
				
				FileInputStream fileInputStream = new FileInputStream(filePath);
				mp.setDataSource(fileInputStream.getFD());
				fileInputStream.close();
				
			} else {
				
				mp.setDataSource(filePath);
			}
			
			mp.prepare();
			duration = mp.getDuration();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) { 
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		// The player is only asked for the duration, so it is released at once.
		mp.release();
		
		String seconds = String.valueOf((duration%60000)/1000);
        String minutes = String.valueOf(duration/60000);
        
        if(seconds.length() == 1) {
            seconds = "0"+seconds;
        }
        
        if(minutes.length() == 1) {
            minutes = "0"+minutes;
        }
        
        return minutes+":"+seconds;
	}
	
	/**
	 * Returns an empty list when the save folder is not a directory. Records are numbered 1, 2 and
	 * so on in the order listFiles returns matching files, which File does not guarantee, so a
	 * title may name a different file across calls.
	 */
	public static List<RecordsListViewItem> readSavedRecords(Context context) {
		
		List<RecordsListViewItem> savedRecordsList = new ArrayList<RecordsListViewItem>();
		
		File root_path;

		// The folder named by the app_save_folder string is looked for on external storage when it
		// is mounted, and in the internal files directory otherwise; records in the other location
		// are not listed.
		if (isSDPresent()) {

			File root = android.os.Environment.getExternalStorageDirectory();
			root_path = new File(root, context.getString(R.string.app_save_folder));
			
			
		} else {
			
			File root = context.getFilesDir();
			root_path = new File(root, context.getString(R.string.app_save_folder));
		}
		
		if (root_path != null && root_path.isDirectory()) {

			// dateInputFormat is not used; the date shown is built from the millisecond timestamp in the name.
			SimpleDateFormat dateInputFormat = new SimpleDateFormat ("yyyyMMddhhmmss");
			// Formats the day, the full month name, the year and a 24-hour time.
			SimpleDateFormat dateOutputFormat = new SimpleDateFormat ("dd MMMMM yyyy HH:mm");
			
			int id = 1;
			
			File[] filenames = root_path.listFiles();
			
			for (File f : filenames) {
				
				String curr_name = f.getName();
				String[] nameParts = curr_name.split("_");
				int namePartsNumber = nameParts.length;
				
				// Only names of the form audio_record_<millis>.wav, as written by saveFile, are
				// taken; the last part minus its four-char extension parses as a long.
				if (namePartsNumber > 1 && (nameParts[0].equals("audio") && nameParts[1].equals("record")) && nameParts[namePartsNumber-1].matches("\\d+\\.wav")) {

					String date = nameParts[namePartsNumber-1];
                    // Example: audio_record_1234.wav splits into audio, record and 1234.wav, and
                    // 1234 is taken as epoch milliseconds and formatted in the device's default
                    // time zone.
                    long timestamp = Long.parseLong(date.substring(0, date.length() - 4));
                    
                    Calendar cal = Calendar.getInstance();
                    cal.setTimeInMillis(timestamp);
                    date = dateOutputFormat.format(cal.getTime());
					
					// Each matching file is loaded once by a MediaPlayer here, so building the
					// list costs one prepare per record on the calling thread.
					String duration = getFileDuration(f.getAbsolutePath(), context);
					
					RecordsListViewItem item = new RecordsListViewItem();
					item.setDate(date);
					item.setDuration(duration);
					item.setFilePath(f.getAbsolutePath());
					item.setPlay(false);
					// Only matching files are counted, so skipped files leave no gaps in the
					// titles.
					item.setName("Audio record "+id);
					
					savedRecordsList.add(item);
					
					id++;
				}
			}
		}
		
		return savedRecordsList;
	}
}
