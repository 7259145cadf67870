package net.dratatra.audio;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes samples given as doubles in -1..1 to a 16-bit PCM WAV file with the plain 44-byte
 * header of {@link WAVUtils#addWAVHeader}, which {@link WAVFormat} reads back.
 */
public class WAVFile {
	private static final int BITS_PER_SAMPLE = 16;

	private final FileOutputStream stream;
	private final int numChannels;
	private final long numFrames;
	private long framesWritten = 0;

	private WAVFile(FileOutputStream stream, int numChannels, long numFrames) {
		this.stream = stream;
		this.numChannels = numChannels;
		this.numFrames = numFrames;
	}

	/**
	 * Creates the file and writes its header for numFrames frames of numChannels samples.
	 */
	public static WAVFile newWavFile(File file, int numChannels, long numFrames, int validBits,
			long sampleRate) throws IOException, WAVFileException {
		if (validBits != BITS_PER_SAMPLE)
			throw new WAVFileException("Only 16-bit samples are written, not " + validBits);
		// 2 bytes per sample. For example, 8000 mono frames give 16000 data bytes; the arithmetic
		// is done in long.
		long dataLength = numFrames * numChannels * BITS_PER_SAMPLE / 8;
		FileOutputStream stream = new FileOutputStream(file);
		// The RIFF size is the data length plus the 36 header bytes after that field. The byte
		// rate is rate * channels * 2, e.g. 16000 for 8000 Hz mono.
		WAVUtils.addWAVHeader(stream, dataLength, dataLength + 36, sampleRate, numChannels,
				sampleRate * numChannels * BITS_PER_SAMPLE / 8, (byte) BITS_PER_SAMPLE);
		return new WAVFile(stream, numChannels, numFrames);
	}

	/**
	 * Writes the first numFramesToWrite frames of the buffer, clipping each sample to -1..1.
	 * @return the number of frames written
	 */
	public int writeFrames(double[] sampleBuffer, int numFramesToWrite)
			throws IOException, WAVFileException {
		// Keeps the total within the frame count written into the header, so the sizes in the file
		// stay true.
		if (framesWritten + numFramesToWrite > numFrames)
			throw new WAVFileException("More frames than the header announces: " + numFrames);
		// The buffer holds interleaved samples and must have at least numFramesToWrite *
		// numChannels of them.
		int numSamples = numFramesToWrite * numChannels;
		short[] pcm = new short[numSamples];
		for (int i = 0; i < numSamples; i++)
			pcm[i] = (short) Math.round(Math.max(-1.0, Math.min(1.0, sampleBuffer[i])) * Short.MAX_VALUE);
		stream.write(WAVUtils.shortToByte(pcm, numSamples));
		framesWritten += numFramesToWrite;
		return numFramesToWrite;
	}

	public void close() throws IOException {
		stream.close();
	}
}
