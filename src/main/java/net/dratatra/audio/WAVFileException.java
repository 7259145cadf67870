package net.dratatra.audio;

/**
 * Ошибка записи WAV файла
 */
public class WAVFileException extends Exception {
	/**
	 * Carries only a message, no cause.
	 */
	public WAVFileException(String message) {
		super(message);
	}
}
