package net.dratatra.audio;

/**
 * Сдвиг высоты тона без изменения длительности: фазовый вокодер (окно Ханна, перекрытие 4).
 * 1 полутон == 100 центов, 1 октава == 1200 центов; как у вызывающих (гелий -600, бурундук -1200),
 * отрицательный сдвиг повышает тон: -1200 удваивает частоту, +1200 делит пополам.
 */
public class PitchShifter {
	private static final int FRAME_SIZE = 1024;
	private static final int OVERSAMPLING = 4;

	/**
	 * @param cents сдвиг в центах
	 * @param numSamples число отсчетов сигнала
	 * @param sampleRate частота дискретизации
	 * @param indata сигнал
	 * @return сигнал со сдвинутым тоном той же длины
	 */
	public double[] shiftPitch(float cents, int numSamples, float sampleRate, double[] indata) {
		// Negative cents raise the pitch. For example, -1200 gives factor 2.0, +1200 gives 0.5 and
		// +700 gives about 0.667.
		double factor = Math.pow(2.0, -cents / 1200.0);
		// With a frame of 1024 and overlap 4, the hop is 256 samples, so every sample lies in four
		// frames.
		int hop = FRAME_SIZE / OVERSAMPLING;
		int half = FRAME_SIZE / 2;
		// Width of one FFT bin in Hz. At 8000 Hz it is 7.8125 Hz.
		double binFrequency = sampleRate / FRAME_SIZE;
		// Phase a tone at the centre of bin 1 gains over one hop. It is pi/2 for overlap 4, and
		// bin k gains k times that.
		double expectedPhase = 2.0 * Math.PI * hop / FRAME_SIZE;

		double[] window = new double[FRAME_SIZE];
		for (int i = 0; i < FRAME_SIZE; i++)
			window[i] = 0.5 - 0.5 * Math.cos(2.0 * Math.PI * i / FRAME_SIZE);

		double[] lastPhase = new double[half + 1];
		double[] sumPhase = new double[half + 1];
		double[] magnitude = new double[half + 1];
		double[] frequency = new double[half + 1];
		double[] synMagnitude = new double[half + 1];
		double[] synFrequency = new double[half + 1];
		double[] re = new double[FRAME_SIZE];
		double[] im = new double[FRAME_SIZE];
		double[] output = new double[numSamples];

		// кадры перекрываются так, что каждый отсчет покрыт OVERSAMPLING кадрами
		for (int start = hop - FRAME_SIZE; start < numSamples; start += hop) {
			for (int i = 0; i < FRAME_SIZE; i++) {
				int n = start + i;
				re[i] = (n >= 0 && n < numSamples) ? indata[n] * window[i] : 0.0;
				im[i] = 0.0;
			}
			fft(re, im, -1);

			// анализ: амплитуда и истинная частота каждого бина
			for (int k = 0; k <= half; k++) {
				magnitude[k] = Math.hypot(re[k], im[k]);
				double phase = Math.atan2(im[k], re[k]);
				// Deviation from the phase advance a bin-centred tone would have. lastPhase starts
				// at zero, so the first frame's deviation is just its raw phase.
				double delta = phase - lastPhase[k] - k * expectedPhase;
				lastPhase[k] = phase;
				// Wraps the deviation into -pi..pi. Without this, the frequency estimate jumps by
				// whole multiples of OVERSAMPLING bins.
				delta -= 2.0 * Math.PI * Math.rint(delta / (2.0 * Math.PI));
				// A deviation of pi/2 with overlap 4 moves the estimate one full bin above k.
				frequency[k] = (k + delta * OVERSAMPLING / (2.0 * Math.PI)) * binFrequency;
			}

			// сдвиг: бин k переходит в бин k * factor
			java.util.Arrays.fill(synMagnitude, 0.0);
			java.util.Arrays.fill(synFrequency, 0.0);
			for (int k = 0; k <= half; k++) {
				// Targets above half are dropped when factor > 1. Several source bins can land on
				// one index: their magnitudes add and the last one sets the frequency.
				int index = (int) Math.round(k * factor);
				if (index <= half) {
					synMagnitude[index] += magnitude[k];
					synFrequency[index] = frequency[k] * factor;
				}
			}

			// синтез: накапливаем фазу по новой частоте
			for (int k = 0; k <= half; k++) {
				// Reverses the analysis step, turning the target frequency back into a phase
				// advance per hop.
				double delta = (synFrequency[k] / binFrequency - k) * 2.0 * Math.PI / OVERSAMPLING;
				sumPhase[k] += delta + k * expectedPhase;
				re[k] = synMagnitude[k] * Math.cos(sumPhase[k]);
				im[k] = synMagnitude[k] * Math.sin(sumPhase[k]);
			}
			// DC and Nyquist bins must be real for the inverse transform of a real signal.
			im[0] = 0.0;
			im[half] = 0.0;
			// Conjugate mirror of the lower half, so the inverse FFT is real and only re needs
			// reading.
			for (int k = 1; k < half; k++) {
				re[FRAME_SIZE - k] = re[k];
				im[FRAME_SIZE - k] = -im[k];
			}
			fft(re, im, 1);

			// окно Ханна в квадрате с перекрытием 4 дает в сумме 1.5
			for (int i = 0; i < FRAME_SIZE; i++) {
				// Dividing by FRAME_SIZE completes the unscaled inverse FFT. Edge frames drop the
				// parts that fall outside 0..numSamples-1.
				int n = start + i;
				if (n >= 0 && n < numSamples)
					output[n] += window[i] * re[i] / (FRAME_SIZE * 1.5);
			}
		}
		return output;
	}

	/**
	 * Быстрое преобразование Фурье на месте, sign = -1 прямое, +1 обратное (без деления на N)
	 */
	private static void fft(double[] re, double[] im, int sign) {
		// n must be a power of two, as FRAME_SIZE 1024 is.
		int n = re.length;
		// Bit-reversal permutation: j is i with its bits reversed, advanced by a reversed-order
		// increment.
		for (int i = 1, j = 0; i < n; i++) {
			int bit = n >> 1;
			for (; (j & bit) != 0; bit >>= 1)
				j ^= bit;
			j ^= bit;
			// Swapping only when i < j exchanges each pair once. Swapping again would undo it.
			if (i < j) {
				double t = re[i]; re[i] = re[j]; re[j] = t;
				t = im[i]; im[i] = im[j]; im[j] = t;
			}
		}
		// Butterfly passes of size 2, 4, ... n. The twiddle factor is rotated by one step per j
		// instead of calling cos and sin each time.
		for (int len = 2; len <= n; len <<= 1) {
			double angle = sign * 2.0 * Math.PI / len;
			double stepRe = Math.cos(angle), stepIm = Math.sin(angle);
			for (int i = 0; i < n; i += len) {
				double wRe = 1.0, wIm = 0.0;
				for (int j = 0; j < len / 2; j++) {
					int a = i + j, b = a + len / 2;
					double tRe = re[b] * wRe - im[b] * wIm;
					double tIm = re[b] * wIm + im[b] * wRe;
					re[b] = re[a] - tRe;
					im[b] = im[a] - tIm;
					re[a] += tRe;
					im[a] += tIm;
					double nextRe = wRe * stepRe - wIm * stepIm;
					wIm = wRe * stepIm + wIm * stepRe;
					wRe = nextRe;
				}
			}
		}
	}
}
