/*
 * Prepares channel vocoding of an input signal with a carrier signal. When the band count does not
 * exceed the channel count, it reads both signal lengths and fills an evenly spaced band-index
 * array.
 */
package net.dratatra.audio;

public class ChannelVocoder {

	public static double[] Vocode(double[] inputSignal, double[] carrierSignal,
			String carrier, int channelsNumber, int bandsNumber, double overlap) {
		
		if (bandsNumber <= channelsNumber) {
			int inputSigLength = inputSignal.length;
			int carrierSigLength = carrierSignal.length;

			int doubledChannels = channelsNumber * 2;

			/* Define band indexes */
			int bandsIndexesNumber = Math.round((float) channelsNumber / bandsNumber);
			int[] bandsIndexes = new int[bandsIndexesNumber];

			for (int band = 1; band < bandsIndexesNumber; band++) {
				bandsIndexes[band] = bandsIndexes[band - 1] + bandsIndexesNumber;
			}

		}

		return null;
	}
	
}
