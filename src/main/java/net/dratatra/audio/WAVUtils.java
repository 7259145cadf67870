/*
 * Wraps a parsed WAV file or byte array and decodes its "data" chunk into 16-bit sample values,
 * alongside static helpers for normalizing signals, packing shorts into little-endian bytes,
 * writing a 44-byte PCM header, wrapping a raw data file as a WAV file, and formatting a media
 * duration. Each constructor parses its input through WAVFormat, then decodes that object's audio
 * data as little-endian samples once, so the amplitudes never change afterwards. copyWAVFile
 * writes the header through addWAVHeader before copying any data bytes, so the header always
 * starts the output file.
 */
package net.dratatra.audio;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class WAVUtils
{
	private File audioFile;
	
	private String audioFilePath;
	
	private WAVFormat audioFileFormat;
	
	private double[] audioFileAmplitudes;
	
	public WAVUtils(File file)
	{
		this.audioFile = file;
		// Only the file's name, without its directories, is kept here, despite the field's name.
		this.audioFilePath = file.getName();
		audioFileFormat = new WAVFormat(this.audioFile);
		// WAVFormat gives null audio data for inputs shorter than 44 bytes, and readAmplitudes
		// then fails on buffer.length, so such inputs end construction with a
		// NullPointerException.
		this.audioFileAmplitudes = readAmplitudes(this.audioFileFormat.getAudioData(), false);
	}
	
	public WAVUtils(byte[] audioData)
	{
		audioFile = null;
		audioFilePath = null;
		audioFileFormat = new WAVFormat(audioData);
		this.audioFileAmplitudes = readAmplitudes(this.audioFileFormat.getAudioData(), false);
	}
	
	public double[] getAmplitudes()
	{
		return this.audioFileAmplitudes;
	}
	
	public String getFilePath()
	{
		return this.audioFilePath;
	}
	
	public File getAudioFile()
	{
		return this.audioFile;
	}
	
	/**
	 * Treats the buffer as 16-bit samples; an odd trailing byte is dropped. The most significant
	 * byte keeps its sign and the other is masked to 0..255, so little-endian bytes 0x34, 0x12
	 * give 4660, and 0x00, 0xFF give -256. Both constructors pass false.
	 */
	private double[] readAmplitudes(byte[] buffer, boolean bigEndian)
	{
		// 16 bit means two bytes per sample
		int nlengthInSamples = buffer.length / 2;
		double[] audioData = new double[nlengthInSamples];
		
		if(bigEndian)
		{
			for (int i = 0; i < nlengthInSamples; i++)
			{
				// combine the signed most significant byte with the
				// unsigned least significant byte into one sample
				int MSB = buffer[2*i]; 
				int LSB = buffer[2*i+1];
				audioData[i] = (MSB << 8) | (LSB & 0xff);
			}
		}
		else
		{
			for (int i = 0; i < nlengthInSamples; i++)
			{
				int LSB = buffer[2*i];
				int MSB = buffer[2*i + 1];
				audioData[i] = (MSB << 8) | (LSB & 0xff);
			} 
		}   
		
		return audioData; 
	}
	
	/**
	 * Scales the signal by its largest absolute value so the peak becomes 1 or -1; for example {2,
	 * -4, 1} gives {0.5, -1, 0.25}. An empty input gives an empty array. An all-zero input divides
	 * 0 by 0 and gives NaN values.
	 */
	public static float[] normalizePCM(float[] originalSignal)
	{
		int originalSignalSize = originalSignal.length;
		float[] outputSignal = new float[originalSignalSize];
		
		if (originalSignalSize > 0)
		{
			float maxPCMValue = Math.abs(originalSignal[0]);
			float currentPCMValue = 0;
			
			for (int i = 1; i < originalSignalSize; i++)
			{
				currentPCMValue = Math.abs(originalSignal[i]);
				
				if (maxPCMValue < currentPCMValue)
				{
					maxPCMValue = currentPCMValue;
				}
			}
			
			for (int j = 0; j < originalSignalSize; j++)
			{
				outputSignal[j] = originalSignal[j] / maxPCMValue;
			}
		}
		
		return outputSignal;
	}
	
	public static double[] normalizePCM(double[] originalSignal)
	{
		int originalSignalSize = originalSignal.length;
		double[] outputSignal = new double[originalSignalSize];
		
		if (originalSignalSize > 0)
		{
			double maxPCMValue = Math.abs(originalSignal[0]);
			double currentPCMValue = 0;
			
			for (int i = 1; i < originalSignalSize; i++)
			{
				currentPCMValue = Math.abs(originalSignal[i]);
				
				if (maxPCMValue < currentPCMValue)
				{
					maxPCMValue = currentPCMValue;
				}
			}
			
			for (int j = 0; j < originalSignalSize; j++)
			{
				// Zero samples are left at 0 without dividing, so an all-zero signal gives zeros
				// here rather than NaN.
				if (originalSignal[j] != 0) {
					outputSignal[j] = originalSignal[j] / maxPCMValue;
				}
			}
		}
		
		return outputSignal;
	}
	
	/**
	 * Writes each of the first elements shorts low byte first, so 0x1234 becomes 0x34, 0x12.
	 * Elements must not exceed input.length.
	 */
	public static byte[] shortToByte( short[] input, int elements )
	{
		int i;
		int short_index, byte_index;
		byte[] buffer = new byte[elements * 2];
		
		short_index = byte_index = 0;
		
		for ( i=0; i != elements; i++ )
		{
			buffer[byte_index] = ( byte ) ( input[short_index] & 0x00FF );
			buffer[byte_index + 1] = ( byte ) ( ( input[short_index] & 0xFF00 ) >> 8 );

			short_index += 1;
			byte_index  += 2;  
		}
		 return buffer;
	}
	
	// Add wav file header to head of target file.
	public static void addWAVHeader(FileOutputStream stream, long totalAudioLen, long totalDataLen,long longSampleRate, int channels, long byteRate, byte bitsPerSample)
			throws IOException 
	{
		// Every multi-byte field is little-endian. totalDataLen is the RIFF chunk size, the file
		// length minus 8, and totalAudioLen is the number of data bytes. Only the low byte of
		// channels and bitsPerSample is stored.
		byte[] header = new byte[WAVFormat.WAV_HEADER_SIZE];
		header[0] = 'R'; // RIFF chunk
		header[1] = 'I';
		header[2] = 'F';
		header[3] = 'F';
		header[4] = (byte) (totalDataLen & 0xff); // overall size (bytes)
		header[5] = (byte) ((totalDataLen >> 8) & 0xff);
		header[6] = (byte) ((totalDataLen >> 16) & 0xff);
		header[7] = (byte) ((totalDataLen >> 24) & 0xff);
		header[8] = 'W'; // WAV format
		header[9] = 'A';
		header[10] = 'V';
		header[11] = 'E';
		header[12] = 'f'; // "fmt " sub-chunk
		header[13] = 'm';
		header[14] = 't';
		header[15] = ' ';
		header[16] = 16; // Subchunk1Size (16 for PCM)
		header[17] = 0; 
		header[18] = 0; 
		header[19] = 0; 
		header[20] = 1; // AudioFormat, 1 for PCM
		header[21] = 0;
		header[22] = (byte) channels; 
		header[23] = 0;
		header[24] = (byte) (longSampleRate & 0xff); // sample rate
		header[25] = (byte) ((longSampleRate >> 8) & 0xff);
		header[26] = (byte) ((longSampleRate >> 16) & 0xff);
		header[27] = (byte) ((longSampleRate >> 24) & 0xff);
		header[28] = (byte) (byteRate & 0xff); // byte rate
		header[29] = (byte) ((byteRate >> 8) & 0xff);
		header[30] = (byte) ((byteRate >> 16) & 0xff);
		header[31] = (byte) ((byteRate >> 24) & 0xff);
		// Block align is the bytes of one frame. For example, 2 channels of 16 bits give 4.
		header[32] = (byte) (channels * bitsPerSample / 8); // block align
		header[33] = 0;
		header[34] = bitsPerSample; // bits per sample
		header[35] = 0;
		/* "data" sub-chunk */
		header[36] = 'd';
		header[37] = 'a';
		header[38] = 't';
		header[39] = 'a';
		header[40] = (byte) (totalAudioLen & 0xff); // Subchunk2Size
		header[41] = (byte) ((totalAudioLen >> 8) & 0xff);
		header[42] = (byte) ((totalAudioLen >> 16) & 0xff);
		header[43] = (byte) ((totalAudioLen >> 24) & 0xff);
		stream.write(header, 0, WAVFormat.WAV_HEADER_SIZE);
	}

	// Copy WAV audio file.
	// @param inputFilePath file with data bytes but lacking a WAV header.
	// @param outputFilePath whole WAV file, data bytes with WAV header.
	public static void copyWAVFile(String inputFilePath, String outputFilePath, 
            long sampleRate, byte bitsPerSample, int framePeriod) throws IOException
    {
		FileInputStream inputFileStream = null;
		FileOutputStream outputFileStream = null;
		int channels = 1;
		// Bytes per second of mono audio; for example 16 bits at 44100 Hz gives 88200.
		long byteRate = bitsPerSample * sampleRate * channels / 8;
		long totalAudioLen = 0;
		long totalDataLen = totalAudioLen + 36;
		// framePeriod sets how many bytes each read copies.
		byte[] data = new byte[framePeriod];
		
		try
		{
			inputFileStream = new FileInputStream(inputFilePath);
			outputFileStream = new FileOutputStream(outputFilePath);
			// The input length is taken before the header is written, so both size fields in the
			// header match the bytes copied after it.
			totalAudioLen = inputFileStream.getChannel().size();
			// The 36 covers the rest of the 44-byte header after the 8 bytes of "RIFF" and the
			// size field.
			totalDataLen = totalAudioLen + 36;
			addWAVHeader(outputFileStream, totalAudioLen, totalDataLen, sampleRate, channels, byteRate, bitsPerSample);
			int bytesRead;
			while ((bytesRead = inputFileStream.read(data)) != -1) 
			{
				outputFileStream.write(data, 0, bytesRead);
			}
		} 
		catch (FileNotFoundException e) 
		{
			e.printStackTrace();
			throw e;
		} 
		catch (IOException e) 
		{
			e.printStackTrace();
			throw e;
		}
		finally
		{
			// close streams, after an error too; the caller gets the error
			if (inputFileStream != null) inputFileStream.close();
			if (outputFileStream != null) outputFileStream.close();
		}
	}
	
	
	public static String getFileDuration(String filePath, Context context) 
    {
            long duration = 0;
            
            // A null or empty path skips the lookup and gives "00:00".
            if(filePath != null && filePath.length()> 0)
            {
                    // lets read up on the file and get the metadata out
                    Uri intentUri = Uri.parse(filePath) ;

                    // get a MediaMetadataRetriever so we can extract info on the file
                    MediaMetadataRetriever mmr = new MediaMetadataRetriever();
                    mmr.setDataSource(context, intentUri);

                    // extract the metadata
                    String dur = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                    try { mmr.release(); } catch (IOException e) { e.printStackTrace(); }
                    // Metadata without a duration gives 00:00.
                    if (dur != null) duration = Integer.parseInt(dur); // milliseconds
            }
            
            // Minutes are not capped at 59; for example 3725000 ms gives "62:05".
            String seconds = String.valueOf((duration % 60000) / 1000);
            String minutes = String.valueOf(duration / 60000);
            // Single digits get a leading zero, so 65000 ms gives "01:05" rather than "1:5".
            if(seconds.length() == 1)
            {
                    seconds = "0" + seconds;
            }
        
            if(minutes.length() == 1)
            {
                    minutes = "0" + minutes;
            }
            return minutes + ":" + seconds;
    }
}
