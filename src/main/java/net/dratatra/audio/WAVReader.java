/*
 * Reads a canonical WAV file, from a File or from a byte array, and turns its sample bytes into an
 * array of doubles. Each WAVReader constructor builds a WAVFormat. That WAVFormat copies the first
 * 44 bytes into the raw fields of a WAVHeader in fixed order and keeps every later byte as sample
 * data. The reader then decodes that data as little-endian 16-bit signed samples and stores the
 * result. Header fields stay undecoded byte arrays, and the two normalizePCM overloads scale a
 * signal so its largest magnitude becomes 1.
 */
package net.dratatra.audio;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class WAVReader {
	
	
	/**
	 * Set only by the File constructor; the byte-array constructor leaves this and filename null,
	 * so their getters return null.
	 */
	private File audioFile;
	private String filename;
	
	private WAVFormat wavFormat;
	/**
	 * Decoded samples, one per two data bytes, each a whole number from -32768 to 32767; filled
	 * once in the constructor.
	 */
	private double[] wavAmplitudeValues;

	

	/**
	 * Holds the header fields as raw bytes in file order; they are filled but never checked, so
	 * input whose ids differ is still read at the same offsets. The fixed sizes add up to 44
	 * bytes, the offset where WAVData begins.
	 */
	class WAVHeader{
	
		public byte[] chunkId = new byte[4]; // "RIFF" = 0x52494646
		public byte[] ChunkSize = new byte[4];
		public byte[] Format = new byte[4]; // "WAVE" = 0x57415645
		public byte[] Subchunk1Id = new byte[4]; // "fmt " = 0x666d7420
		public byte[] Subchunk1Size = new byte[4]; //minimum value is 16
		public byte[] AudioFormat = new byte[2]; // PCM = 1
		public byte[] NumChannels = new byte[2]; // MONO = 1, STEREO = 2
		public byte[] SampleRate = new byte[4];
		public byte[] ByteRate = new byte[4]; // SampleRate * NumChannels * BitsPerSample/8
		public byte[] BlockAlign = new byte[2]; // NumChannels * BitsPerSample/8
		public byte[] BitsPerSample = new byte[2];
		public byte[] Subchunk2Id = new byte[4]; // "data" Chunk
		public byte[] Subchunk2Size = new byte[4];
		/**
		 * Sized at parse time to everything after byte 44, not from Subchunk2Size.
		 */
		public byte[] WAVData; // NumSamples * NumChannels * BitsPerSample/8
		}
	
	
	
	public WAVReader(File audioFile){
		this.audioFile = audioFile;
		this.filename = audioFile.getName();
		this.wavFormat = new WAVFormat(audioFile);
		// Passes false, so data is always decoded little-endian, the byte order WAV sample data
		// uses.
		this.wavAmplitudeValues = ReadAmplitudeValues(wavFormat.GetWAVData(), false);
	}
	
	public WAVReader(byte[] audioFileBytes){
		this.wavFormat = new WAVFormat(audioFileBytes);
		this.wavAmplitudeValues = ReadAmplitudeValues(wavFormat.GetWAVData(), false);
	}
	
	
	/**
	 * Returns the stored array itself, so changes a caller makes are seen by later calls.
	 */
	public double[] getAmplitudeValues(){
		return wavAmplitudeValues;
	}
	
	public String getFileName() {
		return filename;
	}
	
	public File GetAudioFile(){
		return audioFile;
	}
	
	
	/**
	 * Treats every pair of bytes as one signed 16-bit sample whatever BitsPerSample and
	 * NumChannels say, so stereo data comes out with its channels interleaved. An odd trailing
	 * byte is dropped by the integer division.
	 */
	private double[] ReadAmplitudeValues(byte[] audioBytes, boolean isBigEndian){
		
		int numSamples = audioBytes.length/2;
		
		double[] audioData = new double[numSamples]; //each sample is 2 bytes, so there are half as many samples as bytes
		
		 if (isBigEndian){
	        	 
	        	// Most Significant Byte is Bytes[i] (index i), Least Significant byte is Bytes[i+1] (index i+1)
	        	 for (int i=0; i <numSamples; i++){
	        		 
	        		 int MSB = audioBytes[2*i];
	        		 int LSB = audioBytes[2*i+1];
	        	         		 
	        		 // MSB keeps the sign of its byte and supplies the sign of the sample,
	        		 // while 255 & LSB clears the sign extension of the low byte. For example, MSB
	        		 // 0xFF and LSB 0x80 give -128.
	        		 audioData[i] = ((MSB << 8) | (255 & LSB));
	        		 }
	        	 
	         }
	         else{
	        	 // Most Significant Byte is Bytes[i+1] (index i+1), Least Significant byte is Bytes[i] (index i)
	        	 for (int i=0; i <numSamples; i++){
	        		 
	        		 int LSB = audioBytes[2*i];
	        		 int MSB = audioBytes[2*i + 1];
	        	         		 
	        		 // Example: bytes 0x34, 0x12 give 0x1234 = 4660; bytes 0x00, 0x80 give MSB
	        		 // -128, and -128 << 8 = -32768, the lowest value.
	        		 audioData[i] = ((MSB << 8) | (255 & LSB));
	        		 }
	        	 }
		
		 return audioData;
	}

	
	/**
	 * Finds the largest absolute value in one pass, then divides every element by it into a new
	 * array. Example: {2, -4, 1} has max 4 and gives {0.5, -1, 0.25}. An empty array throws
	 * ArrayIndexOutOfBoundsException at index 0, and an all-zero signal gives NaN for every
	 * element.
	 */
	public float[] normalizePCM(float[] originalSignal){
		
		  float[] outputSignal = new float[originalSignal.length];
		  
		  float max = Math.abs(originalSignal[0]);

		  for (int i = 1; i < originalSignal.length; i++){
			  if (max< Math.abs(originalSignal[i])){
				  max = Math.abs(originalSignal[i]);
			  }
		  }
		  
		  for (int i = 0; i < originalSignal.length; i++){
					  outputSignal[i] = originalSignal[i]/max;
			}

		  return outputSignal;
	}
	

	/**
	 * Same two passes as the float version, in double precision.
	 */
	public double[] normalizePCM(double[] originalSignal){
		
		  double[] outputSignal = new double[originalSignal.length];
		  
		  double max = Math.abs(originalSignal[0]);

		  for (int i = 1; i < originalSignal.length; i++){
			  if (max< Math.abs(originalSignal[i])){
				  max = Math.abs(originalSignal[i]);
			  }
		  }
		  
		  for (int i = 0; i < originalSignal.length; i++){
					  outputSignal[i] = originalSignal[i]/max;
			}

		  return outputSignal;
	}
	
	

	/**
	 * Inner class, so each instance is tied to the WAVReader that creates it; both constructors
	 * parse at once and keep wavData pointing at the header's data array.
	 */
	public class WAVFormat {

		
		private WAVHeader wavHeader;
		private byte[] wavData;
		
		/**
		 * Length of the parsed input in bytes: the file length or the array length.
		 */
		private long audioFileSize;
		
		public WAVFormat(File audioFile){
			this.wavHeader = ReadWAVHeader(audioFile);
			this.wavData = this.wavHeader.WAVData;
		}
		
		public WAVFormat(byte[] audioFileBytes){
			this.wavHeader = ReadWAVHeader(audioFileBytes);	
			this.wavData = this.wavHeader.WAVData;
		}
		

		
		/**
		 * Reads the whole file into memory, then walks a running index through the header fields.
		 * I/O failures leave as RuntimeException, and a file under 44 bytes makes System.arraycopy
		 * throw IndexOutOfBoundsException.
		 */
		private WAVHeader ReadWAVHeader(File audioFile){
			
			// Sets the field as well as returning it, so the constructor's assignment stores the
			// same object.
			wavHeader = new WAVHeader();

			audioFileSize = audioFile.length();
	        byte[] audioFileBytes = new byte[(int)audioFileSize];
	        
	        InputStream inputStream = null;
		       
	        try { 
		         
		         // The buffer is filled whole; a file that cannot be opened or read is an error
		         // for the caller, and no zero buffer is parsed.
		         inputStream = new FileInputStream(audioFile);
		         // Read File Content 
		         new DataInputStream(inputStream).readFully(audioFileBytes);
	        
		     } catch (FileNotFoundException e)	{ 
		      throw new RuntimeException(e); 
		     } catch (IOException e) { 
		      throw new RuntimeException(e); 
		     } finally { 
		         	// Closing runs on every path; a close failure is printed, not thrown, so
		         	// parsing goes on with the bytes already read.
		         	try	{ if (inputStream != null) inputStream.close(); 
		         	} catch (IOException e){ 
		         		e.printStackTrace(); 
		         	} 
		     }
	       
	        
		   int index = 0;
		   System.arraycopy(audioFileBytes, index, wavHeader.chunkId, 0, wavHeader.chunkId.length);
		   index += wavHeader.chunkId.length;
		   System.arraycopy(audioFileBytes, index, wavHeader.ChunkSize, 0, wavHeader.ChunkSize.length);
		   index += wavHeader.ChunkSize.length;
		   
		   System.arraycopy(audioFileBytes, index, wavHeader.Format, 0, wavHeader.Format.length);
		   index += wavHeader.Format.length;
		   
		   System.arraycopy(audioFileBytes, index, wavHeader.Subchunk1Id, 0, wavHeader.Subchunk1Id.length);
		   index += wavHeader.Subchunk1Id.length;
		   
		   System.arraycopy(audioFileBytes, index, wavHeader.Subchunk1Size, 0, wavHeader.Subchunk1Size.length);
		   index += wavHeader.Subchunk1Size.length;
		   
		   System.arraycopy(audioFileBytes, index, wavHeader.AudioFormat, 0, wavHeader.AudioFormat.length);
		   index += wavHeader.AudioFormat.length;
		   
		   System.arraycopy(audioFileBytes, index, wavHeader.NumChannels, 0, wavHeader.NumChannels.length);
		   index += wavHeader.NumChannels.length;
		   
		   System.arraycopy(audioFileBytes, index, wavHeader.SampleRate, 0, wavHeader.SampleRate.length);
		   index += wavHeader.SampleRate.length;
		   
		   System.arraycopy(audioFileBytes, index, wavHeader.ByteRate, 0, wavHeader.ByteRate.length);
		   index += wavHeader.ByteRate.length;
		   
		   System.arraycopy(audioFileBytes, index, wavHeader.BlockAlign, 0, wavHeader.BlockAlign.length);
		   index += wavHeader.BlockAlign.length;
		   
		   System.arraycopy(audioFileBytes, index, wavHeader.BitsPerSample, 0, wavHeader.BitsPerSample.length);
		   index += wavHeader.BitsPerSample.length;
		   
		   System.arraycopy(audioFileBytes, index, wavHeader.Subchunk2Id, 0, wavHeader.Subchunk2Id.length);
		   index += wavHeader.Subchunk2Id.length;
		   
		   System.arraycopy(audioFileBytes, index, wavHeader.Subchunk2Size, 0, wavHeader.Subchunk2Size.length);
		   index += wavHeader.Subchunk2Size.length;
		        
		   // Example: a 1044-byte file leaves index at 44 and gives 1000 data bytes, which the
		   // reader decodes as 500 samples.
		   wavHeader.WAVData = new byte[audioFileBytes.length - index];
		   System.arraycopy(audioFileBytes, index, wavHeader.WAVData, 0, wavHeader.WAVData.length);
		   index += wavHeader.WAVData.length;		   
		   
		   return wavHeader;
		}
		
		
		
		
      /**
       * Same fixed-offset parse as the File version, on bytes the caller already holds; the array
       * is only read, since header fields and data are filled by copying.
       */
      private WAVHeader ReadWAVHeader(byte[] audioFileBytes){
			
			wavHeader = new WAVHeader();

			audioFileSize = audioFileBytes.length;
	           
		   int index = 0;
		   System.arraycopy(audioFileBytes, index, wavHeader.chunkId, 0, wavHeader.chunkId.length);
		   index += wavHeader.chunkId.length;
		   System.arraycopy(audioFileBytes, index, wavHeader.ChunkSize, 0, wavHeader.ChunkSize.length);
		   index += wavHeader.ChunkSize.length;
		   
		   System.arraycopy(audioFileBytes, index, wavHeader.Format, 0, wavHeader.Format.length);
		   index += wavHeader.Format.length;
		   
		   System.arraycopy(audioFileBytes, index, wavHeader.Subchunk1Id, 0, wavHeader.Subchunk1Id.length);
		   index += wavHeader.Subchunk1Id.length;
		   
		   System.arraycopy(audioFileBytes, index, wavHeader.Subchunk1Size, 0, wavHeader.Subchunk1Size.length);
		   index += wavHeader.Subchunk1Size.length;
		   
		   System.arraycopy(audioFileBytes, index, wavHeader.AudioFormat, 0, wavHeader.AudioFormat.length);
		   index += wavHeader.AudioFormat.length;
		   
		   System.arraycopy(audioFileBytes, index, wavHeader.NumChannels, 0, wavHeader.NumChannels.length);
		   index += wavHeader.NumChannels.length;
		   
		   System.arraycopy(audioFileBytes, index, wavHeader.SampleRate, 0, wavHeader.SampleRate.length);
		   index += wavHeader.SampleRate.length;
		   
		   System.arraycopy(audioFileBytes, index, wavHeader.ByteRate, 0, wavHeader.ByteRate.length);
		   index += wavHeader.ByteRate.length;
		   
		   System.arraycopy(audioFileBytes, index, wavHeader.BlockAlign, 0, wavHeader.BlockAlign.length);
		   index += wavHeader.BlockAlign.length;
		   
		   System.arraycopy(audioFileBytes, index, wavHeader.BitsPerSample, 0, wavHeader.BitsPerSample.length);
		   index += wavHeader.BitsPerSample.length;
		   
		   System.arraycopy(audioFileBytes, index, wavHeader.Subchunk2Id, 0, wavHeader.Subchunk2Id.length);
		   index += wavHeader.Subchunk2Id.length;
		   
		   System.arraycopy(audioFileBytes, index, wavHeader.Subchunk2Size, 0, wavHeader.Subchunk2Size.length);
		   index += wavHeader.Subchunk2Size.length;
		        
		   wavHeader.WAVData = new byte[audioFileBytes.length - index];
		   System.arraycopy(audioFileBytes, index, wavHeader.WAVData, 0, wavHeader.WAVData.length);
		   index += wavHeader.WAVData.length;		   
		   
		   return wavHeader;
		}
		
		
		
		
		/**
		 * Returns the header with its fields still as raw bytes; callers decode any little-endian
		 * values themselves.
		 */
		public WAVHeader GetWAVHeader(){
			return wavHeader;
		}
		
		public byte[] GetWAVData(){
			return wavData;
		}
		
		public long getFileSize() {
			return audioFileSize;
		}
				
	} //end WAVFormat class
	
	
	
	
	

	

}
