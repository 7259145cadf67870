package net.dratatra.audio;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class WAVFormat {
	
	public static final String WAV_FILE_EXTENTION = "wav";
	public static final int WAV_HEADER_SIZE = 44;
	
	
	// audio file header as read from file
	// we can extract file/sample properties from it
	private WAVHeader audioHeader;
	
	// the actual audio file data
	private byte[] audioData;
	
	// audio file size
	private long audioFileSize;
	
	// where the samples of the "data" chunk begin
	private int audioDataOffset = WAV_HEADER_SIZE;

	
	// WAVFormat constructor
	public WAVFormat(File audioFile)
	{
		// store file length in bytes
		this.audioFileSize = audioFile.length();
		// intermediate buffer so we can read audio data 
		// and dump it into audio header and data structures
		byte[] audioFileBytes = readAudioFile(audioFile);
		// read audio header
		this.audioHeader = readAudioHeader(audioFileBytes);
		// read audio data
		this.audioData = readAudioData(audioFileBytes);
	}
	
	// WAVFormat constructor
	public WAVFormat(byte[] audioFileBytes)
	{
		// read audio header
		this.audioHeader = readAudioHeader(audioFileBytes);
		// read audio data
		this.audioData = readAudioData(audioFileBytes);
	}
	
	// read audio file bytes to an intermediate buffer
	private byte[] readAudioFile(File file)
	{
		// Stays null when the file does not exist, and the constructor then fails with a
		// NullPointerException in readAudioHeader.
		byte[] result = null;
		
		if (file.exists())
		{
			long fileSize = file.length();
			// The cast truncates sizes above Integer.MAX_VALUE, so the buffer only fits files
			// under 2 GB.
			result = new byte[( int ) fileSize];
			
			InputStream inputStream = null;
			
			try
			{
				inputStream = new FileInputStream(file);
				// The buffer is filled whole, however many reads that takes.
				new DataInputStream(inputStream).readFully(result);
			}
			catch (FileNotFoundException e)
			{
				// I/O errors reach the caller, so no zero-filled buffer passes for the file.
				throw new RuntimeException(e);
			}
			catch (IOException e)
			{
				throw new RuntimeException(e);
			}
			finally
			{
				if (inputStream != null)
				{
					try
					{
						inputStream.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
		
		return result;
	}
	
	// read audio file header from file
	private WAVHeader readAudioHeader(File audioFile)
	{
		byte[] audioFileBytes = readAudioFile(audioFile);
		return readAudioHeader(audioFileBytes);
	}

	// Read audio file header from byte array
	private WAVHeader readAudioHeader(byte[] audioFileBytes)
	{
		// total audio file size: header + data
		long audioFileSize = audioFileBytes.length;
		
		WAVHeader audioFileHeader = new WAVHeader();
		
		// Fields are copied only when the input holds at least a 44-byte header; otherwise every
		// header array stays all zero.
		if (audioFileSize >= WAV_HEADER_SIZE)
		{
			// Fields are copied in file order, so their order here must match the declaration
			// order in WAVHeader.
			int offset = 0;
			
			System.arraycopy(audioFileBytes, offset, audioFileHeader.chunkId, 0, audioFileHeader.chunkId.length);
			offset += audioFileHeader.chunkId.length;
			
			System.arraycopy(audioFileBytes, offset, audioFileHeader.chunkSize, 0, audioFileHeader.chunkSize.length);
			offset += audioFileHeader.chunkSize.length;
			
			System.arraycopy(audioFileBytes, offset, audioFileHeader.format, 0, audioFileHeader.format.length);
			offset += audioFileHeader.format.length;
			
			System.arraycopy(audioFileBytes, offset, audioFileHeader.subchunk1Id, 0, audioFileHeader.subchunk1Id.length);
			offset += audioFileHeader.subchunk1Id.length;
			
			System.arraycopy(audioFileBytes, offset, audioFileHeader.subchunk1Size, 0, audioFileHeader.subchunk1Size.length);
			offset += audioFileHeader.subchunk1Size.length;
			
			System.arraycopy(audioFileBytes, offset, audioFileHeader.audioFormat, 0, audioFileHeader.audioFormat.length);
			offset += audioFileHeader.audioFormat.length;
			
			System.arraycopy(audioFileBytes, offset, audioFileHeader. numChannels, 0, audioFileHeader.numChannels.length);
			offset += audioFileHeader.numChannels.length;
			
			System.arraycopy(audioFileBytes, offset, audioFileHeader.sampleRate, 0, audioFileHeader.sampleRate.length);
			offset += audioFileHeader.sampleRate.length;
			
			System.arraycopy(audioFileBytes, offset, audioFileHeader.byteRate, 0, audioFileHeader.byteRate.length);
			offset += audioFileHeader.byteRate.length;
			
			System.arraycopy(audioFileBytes, offset, audioFileHeader.blockAlign, 0, audioFileHeader.blockAlign.length);
			offset += audioFileHeader.blockAlign.length;
			
			System.arraycopy(audioFileBytes, offset, audioFileHeader.bitsPerSample, 0, audioFileHeader.bitsPerSample.length);
			offset += audioFileHeader.bitsPerSample.length;
			
			// The "data" chunk comes after the whole "fmt " chunk (16 bytes for PCM, or more) and
			// after any other chunk before it, each of which is skipped by its size, padded to even.
			ByteBuffer bytes = ByteBuffer.wrap(audioFileBytes).order(ByteOrder.LITTLE_ENDIAN);
			offset = 20 + bytes.getInt(16);
			while (offset + 8 < audioFileSize && !new String(audioFileBytes, offset, 4).equals("data"))
				offset += 8 + ((bytes.getInt(offset + 4) + 1) & ~1);
			
			System.arraycopy(audioFileBytes, offset, audioFileHeader.subchunk2Id, 0, audioFileHeader.subchunk2Id.length);
			offset += audioFileHeader.subchunk2Id.length;
			
			System.arraycopy(audioFileBytes, offset, audioFileHeader.subchunk2Size, 0, audioFileHeader.subchunk2Size.length);
			audioDataOffset = offset + audioFileHeader.subchunk2Size.length;
		}
		
		return audioFileHeader;
	}
	
	// read audio data bytes from file
	private byte[] readAudioData(File audioFile)
	{
		byte[] audioFileBytes = readAudioFile(audioFile);
		return readAudioData(audioFileBytes);
	}
	
	// read audio data bytes from byte array
	private byte[] readAudioData(byte[] audioFileBytes)
	{
		// total audio file size: header + data
		long audioFileSize = audioFileBytes.length;
		
		// audio data buffer
		byte[] result = null;
		
		// The data is the "data" chunk, as far as the input holds it, so chunks after it stay
		// out of the audio data.
		if (audioFileSize >= WAV_HEADER_SIZE)
		{
			// For example, a 1044-byte canonical input gives 1000 data bytes.
			long dataChunkSize = ByteBuffer.wrap(audioHeader.subchunk2Size).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xffffffffL;
			int dataBytesSize = ( int ) Math.min(dataChunkSize, audioFileSize - audioDataOffset);
			
			result = new byte[dataBytesSize];
			
			System.arraycopy(audioFileBytes, audioDataOffset, result, 0, result.length);
		}
		
		// This is null for inputs shorter than 44 bytes.
		return result;
	}
	
	public WAVHeader getAudioHeader()
	{
		return this.audioHeader;
	}
	
	public byte[] getAudioData()
	{
		return this.audioData;
	}
	
	public long getAudioFileSize()
	{
		// This is only set by the File constructor and stays 0 for byte-array input.
		return this.audioFileSize;
	}
	
	/**
	 * Wave File Structures and Macros
	 */
	class WAVHeader
	{
		/* RIFF Chunk Descriptor */
		public byte[] chunkId = new byte[4]; // RIFF
		public byte[] chunkSize = new byte[4];
		public byte[] format = new byte[4]; // WAVE
		
		/* "fmt" sub-chunk (describes the sound data's format) */
		public byte[] subchunk1Id = new byte[4]; // "fmt "
		public byte[] subchunk1Size = new byte[4];
		public byte[] audioFormat = new byte[2];
		public byte[] numChannels = new byte[2];
		public byte[] sampleRate = new byte[4];
		public byte[] byteRate = new byte[4];
		public byte[] blockAlign = new byte[2];
		public byte[] bitsPerSample = new byte[2];

		/* "data" sub-chunk (holds the sound data) */
		public byte[] subchunk2Id = new byte[4];
		public byte[] subchunk2Size = new byte[4];
	}
	
}
