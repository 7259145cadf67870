package net.dratatra.audio;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import net.dratatra.VoiceChanger.R;

/**
 * Applies a voice effect to a recorded WAV file and saves the result
 */

public class VoiceEffect {

    public static final String EFFECT_YOU = "You";
    public static final String EFFECT_ECHO = "Echo";
    public static final String EFFECT_REVERSE = "Reverse";
    public static final String EFFECT_FLANGER = "Flanger";
    public static final String EFFECT_WAHWAH = "Wah-wah";
    public static final String EFFECT_TREMOLO = "Tremolo";
    public static final String EFFECT_ALIEN = "Alien";
    public static final String EFFECT_HELIUM = "Helium";
    public static final String EFFECT_CHIPMUNK = "Chipmunk";
    public static final String EFFECT_FOREST = "Forest";
    public static final String EFFECT_WATER = "Water";
    public static final String EFFECT_RAIN = "Rain";
    public static final String EFFECT_TRAIN = "Train";
    public static final String EFFECT_WHITE_NOISE = "White noise";
    public static final String EFFECT_WATER_FOOTSTEPS = "Footsteps in water";
    public static final String[] effects = {EFFECT_YOU, EFFECT_ECHO, EFFECT_REVERSE, EFFECT_FLANGER,
            EFFECT_WAHWAH, EFFECT_TREMOLO, EFFECT_ALIEN, EFFECT_HELIUM, EFFECT_CHIPMUNK, EFFECT_FOREST,
            EFFECT_WATER, EFFECT_RAIN, EFFECT_TRAIN, EFFECT_WHITE_NOISE, EFFECT_WATER_FOOTSTEPS};

    public enum Type {
        SPEED,
        PITCH,
        EFFECT
    }

    private String outputFile;

    private Context context;

    /**
     * Creates a new instance of VoiceEffect
     */
    public VoiceEffect(String inputFilePath, Type type, Object param, Context context) {
        this.context = context;
        // сохраняем выходной файл в память SD карты
        this.outputFile = getOutputFilePath();

        File inputFile = new File(inputFilePath);
        // If the input file is missing, no output is written at all.
        if (inputFile.exists()) {
            WAVUtils wavUtils = new WAVUtils(inputFile);
            double[] audioSignal = wavUtils.getAmplitudes();
            audioSignal = WAVUtils.normalizePCM(audioSignal);

            double[] resultSignal = null;

            if (type == Type.SPEED) {
                Integer speed = (Integer) param;
                if (speed != null) {
                    // The speed value is written only as the header sample rate. The samples are
                    // unchanged, so 16000 plays an 8000 Hz recording twice as fast and at a higher
                    // pitch.
                    saveOutputFile(outputFile, audioSignal, speed, 16, 1);
                }
            } else if (type == Type.PITCH) {
                Integer cents = (Integer) param;
                if (cents != null) {
                    PitchShifter pitchShifter = new PitchShifter();
                    // Every other path assumes the recording is 8000 Hz. This must match the rate
                    // the input was captured at.
                    resultSignal = pitchShifter.shiftPitch(cents, audioSignal.length,
                            8000.0f, audioSignal);

                    // если есть искажение сигнала
                    for (int z = 0; z < resultSignal.length; z++) {
                        // чтобы не прозошло искажение, нужно ослабить
                        // уровень сигнала
                        resultSignal[z] *= 0.80;
                    }

                    // Pitch-shifted output is attenuated to 0.8, slightly more than the 0.85 used
                    // for effects, to leave headroom against clipping.
                    saveOutputFile(outputFile, resultSignal, 8000, 16, 1);
                }
            } else if (type == Type.EFFECT) {
                String effect = (String) param;
                if (effect != null) {
                    if (effect.equals(EFFECT_YOU)) {
                        resultSignal = audioSignal; // оставляем как есть
                    } else if (effect.equals(EFFECT_ECHO)) {
                        resultSignal = echoEffectFraming(audioSignal, 3, 8000, 400);
                    } else if (effect.equals(EFFECT_REVERSE)) {
                        resultSignal = reverseEffect(audioSignal);
                    } else if (effect.equals(EFFECT_FLANGER)) {
                        resultSignal = flangerEffect(audioSignal, 8000);
                    } else if (effect.equals(EFFECT_WAHWAH)) {
                        resultSignal = wahWahEffect(audioSignal, 8000);
                    } else if (effect.equals(EFFECT_TREMOLO)) {
                        resultSignal = tremoloEffect(audioSignal, 8000);
                    } else if (effect.equals(EFFECT_ALIEN)) {
                        resultSignal = alienEffect(audioSignal, 8000);
                    } else if (effect.equals(EFFECT_HELIUM)) {
                        resultSignal = heliumEffect(audioSignal, 8000.0f);
                    } else if (effect.equals(EFFECT_CHIPMUNK)) {
                        resultSignal = chipmunkEffect(audioSignal, 8000.0f);
                    } else if (effect.equals(EFFECT_FOREST)) {
                        resultSignal = forestModulationEffect(audioSignal, 8000);
                    } else if (effect.equals(EFFECT_WATER)) {
                        resultSignal = waterModulationEffect(audioSignal, 8000);
                    } else if (effect.equals(EFFECT_TRAIN)) {
                        resultSignal = trainModulationEffect(audioSignal, 8000);
                    } else if (effect.equals(EFFECT_WHITE_NOISE)) {
                        resultSignal = whiteNoiseModulationEffect(audioSignal, 8000);
                    } else if (effect.equals(EFFECT_WATER_FOOTSTEPS)) {
                        resultSignal = waterstepsModulationEffect(audioSignal, 8000);
                    } else if (effect.equals(EFFECT_RAIN)) {
                        resultSignal = rainModulationEffect(audioSignal, 8000);
                    }

                    // если есть искажение сигнала
                    for (int z = 0; z < resultSignal.length; z++) {
                        // чтобы не прозошло искажение, нужно ослабить
                        // уровень сигнала
                        resultSignal[z] *= 0.85;
                    }

                    saveOutputFile(outputFile, resultSignal, 8000, 16, 1);
                }
            }
        }
    }

    /**
     * Произносит голос гелиевыми шариками
     * Реализован с помощью класса {@link PitchShifter}
     *
     * @param audioSignal audio signal
     * @return audio signal with modified tone
     */
    private double[] heliumEffect(double[] audioSignal, float sampleRate) {
        PitchShifter pitchShifter = new PitchShifter();
        // яхроматические шаги: 1 шаг == 1 полутон == 100 центов
        // 12 яхроматических шагов == 1 октава == 1200 центов
        return pitchShifter.shiftPitch(-600.0f, audioSignal.length,
                sampleRate, audioSignal);
    }

    /**
     * Производит голос встряхнутого чебурашкой
     * Реализован с помощью класса {@link PitchShifter}
     *
     * @param audioSignal audio signal
     * @return audio signal with modified tone
     */
    private double[] chipmunkEffect(double[] audioSignal, float sampleRate) {
        PitchShifter pitchShifter = new PitchShifter();
        // яхроматические шаги: 1 шаг == 1 полутон == 100 центов
        // 12 яхроматических шагов == 1 октава == 1200 центов
        return pitchShifter.shiftPitch(-1200.0f, audioSignal.length,
                sampleRate, audioSignal);
    }

    /**
     * Наложение звуков падающих капель дождя
     *
     * @param audioSignal audio
     * @return audio
     */
    private double[] rainModulationEffect(double[] audioSignal, int Fs) {
        int order = audioSignal.length;
        double[] output = new double[order];

        byte[] audioBuffer = readAudioFileBytesFromAssets("rain.wav");
        WAVUtils wavUtils = new WAVUtils(audioBuffer);
        double[] audioSignalModulation = wavUtils.getAmplitudes();
        audioSignalModulation = WAVUtils.normalizePCM(audioSignalModulation);

        double[] moduleSignal = null;
        // если модулирующий сигнал короче исходного, повторяем его
        if (order > audioSignalModulation.length) {
            // чтобы длина модулирующей волны соответствовала несущей, увеличиваем размер буфера,
            // циклически копируя его
            int k = 0;
            // The +1 ensures the tiled background is never shorter than the voice. With an
            // 8000-sample background and a 20000-sample voice this gives 3 cycles, which is 24000
            // samples. The tail beyond the voice length is ignored.
            int numberOfCycles = order / audioSignalModulation.length + 1;
            moduleSignal = new double[audioSignalModulation.length * numberOfCycles];
            for (int z = 0; z < numberOfCycles; z++) {
                System.arraycopy(audioSignalModulation, 0, moduleSignal,k, audioSignalModulation.length);
                k += audioSignalModulation.length;
            }
        } else {
            // если модулирующий сигнал длиннее несущего
            // то просто берем модулирующий сигнал до размера несущего
            moduleSignal = audioSignalModulation;
        }

        double factorBases = 0.3;
        double factorVolume = 0.80;

        for (int z = 0; z < order; z++) {

            // The background is mixed at 0.3 of its level, then the sum is scaled by 0.8. A
            // full-scale voice and background together reach at most (1 + 0.3) * 0.8 = 1.04 before
            // the caller's 0.85 factor.
            output[z] = ((audioSignal[z] + moduleSignal[z] * factorBases) * factorVolume);
        }

        return output;
    }

    /**
     * Добавляет шумы - голос как с радио
     *
     * @param audioSignal audio
     * @return audio
     */
    private double[] whiteNoiseModulationEffect(double[] audioSignal, int Fs) {
        int order = audioSignal.length;
        double[] output = new double[order];

        byte[] audioBuffer = readAudioFileBytesFromAssets("white_noise.wav");
        WAVUtils wavUtils = new WAVUtils(audioBuffer);
        double[] audioSignalModulation = wavUtils.getAmplitudes();
        audioSignalModulation = WAVUtils.normalizePCM(audioSignalModulation);

        double[] moduleSignal = null;
        // если модулирующий сигнал короче исходного, повторяем его
        if (order > audioSignalModulation.length) {
            // чтобы длина модулирующей волны соответствовала несущей, увеличиваем размер буфера,
            // циклически копируя его
            int k = 0;
            // This is the same tiling rule as the other background effects: repeat the asset until
            // it covers the voice length.
            int numberOfCycles = order / audioSignalModulation.length + 1;
            moduleSignal = new double[audioSignalModulation.length * numberOfCycles];
            for (int z = 0; z < numberOfCycles; z++) {
                System.arraycopy(audioSignalModulation, 0, moduleSignal,k, audioSignalModulation.length);
                k += audioSignalModulation.length;
            }
        } else {
            // если модулирующий сигнал длиннее несущего
            // то просто берем модулирующий сигнал до размера несущего
            moduleSignal = audioSignalModulation;
        }

        // White noise is mixed at 0.1 and the whole mix at 0.6, which keeps the noise quieter than
        // the other backgrounds.
        double factorBases = 0.1;
        double factorVolume = 0.6;

        for (int z = 0; z < order; z++) {

            output[z] = ((audioSignal[z] + moduleSignal[z] * factorBases) * factorVolume);
        }

        return output;
    }

    /**
     * Наложение звуков шумродящего леса
     *
     * @param audioSignal audio
     * @return audio
     */
    private double[] forestModulationEffect(double[] audioSignal, int Fs) {
        int order = audioSignal.length;
        double[] output = new double[order];

        byte[] audioBuffer = readAudioFileBytesFromAssets("walkinwoods.wav");
        WAVUtils wavUtils = new WAVUtils(audioBuffer);
        double[] audioSignalModulation = wavUtils.getAmplitudes();
        audioSignalModulation = WAVUtils.normalizePCM(audioSignalModulation);

        double[] moduleSignal = null;
        // если модулирующий сигнал короче исходного, повторяем его
        if (order > audioSignalModulation.length) {
            // чтобы длина модулирующей волны соответствовала несущей, увеличиваем размер буфера,
            // циклически копируя его
            int k = 0;
            // This is the same tiling rule as the other background effects: repeat the asset until
            // it covers the voice length.
            int numberOfCycles = order / audioSignalModulation.length + 1;
            moduleSignal = new double[audioSignalModulation.length * numberOfCycles];
            for (int z = 0; z < numberOfCycles; z++) {
                System.arraycopy(audioSignalModulation, 0, moduleSignal,k, audioSignalModulation.length);
                k += audioSignalModulation.length;
            }
        } else {
            // если модулирующий сигнал длиннее несущего
            // то просто берем модулирующий сигнал до размера несущего
            moduleSignal = audioSignalModulation;
        }

        double factorBases = 0.3;
        double factorVolume = 0.80;

        for (int z = 0; z < order; z++) {

            output[z] = ((audioSignal[z] + moduleSignal[z] * factorBases) * factorVolume);
        }

        return output;
    }

    /**
     * Наложение звуков поезда
     *
     * @param audioSignal audio
     * @return audio
     */
    private double[] trainModulationEffect(double[] audioSignal, int Fs) {
        int order = audioSignal.length;
        double[] output = new double[order];

        // считываем фоновый звук
        byte[] audioBuffer = readAudioFileBytesFromAssets("train.wav");
        WAVUtils wavUtils = new WAVUtils(audioBuffer);
        double[] audioSignalModulation = wavUtils.getAmplitudes();
        audioSignalModulation = WAVUtils.normalizePCM(audioSignalModulation);

        double[] moduleSignal = null;
        // если модулирующий сигнал короче исходного, повторяем его
        if (order > audioSignalModulation.length) {
            // чтобы длина модулирующей волны соответствовала несущей, увеличиваем размер буфера,
            // циклически копируя его
            int k = 0;
            // This is the same tiling rule as the other background effects: repeat the asset until
            // it covers the voice length.
            int numberOfCycles = order / audioSignalModulation.length + 1;
            moduleSignal = new double[audioSignalModulation.length * numberOfCycles];
            for (int z = 0; z < numberOfCycles; z++) {
                System.arraycopy(audioSignalModulation, 0, moduleSignal,k, audioSignalModulation.length);
                k += audioSignalModulation.length;
            }
        } else {
            // если модулирующий сигнал длиннее несущего
            // то просто берем модулирующий сигнал до размера несущего
            moduleSignal = audioSignalModulation;
        }

        // The train background is mixed at only 0.05 of its level.
        double factorBases = 0.05;
        double factorVolume = 0.80;

        for (int z = 0; z < order; z++) {

            output[z] = ((audioSignal[z] + moduleSignal[z] * factorBases) * factorVolume);
        }

        return output;
    }

    /**
     * Наложение звуков шума воды
     *
     * @param audioSignal audio
     * @return audio
     */
    private double[] waterModulationEffect(double[] audioSignal, int Fs) {
        int order = audioSignal.length;
        double[] output = new double[order];

        // считываем фоновый звук
        byte[] audioBuffer = readAudioFileBytesFromAssets("water.wav");
        WAVUtils wavUtils = new WAVUtils(audioBuffer);
        double[] audioSignalModulation = wavUtils.getAmplitudes();
        audioSignalModulation = WAVUtils.normalizePCM(audioSignalModulation);

        double[] moduleSignal = null;
        // если модулирующий сигнал короче исходного, повторяем его
        if (order > audioSignalModulation.length) {
            // чтобы длина модулирующей волны соответствовала несущей, увеличиваем размер буфера,
            // циклически копируя его
            int k = 0;
            // This is the same tiling rule as the other background effects: repeat the asset until
            // it covers the voice length.
            int numberOfCycles = order / audioSignalModulation.length + 1;
            moduleSignal = new double[audioSignalModulation.length * numberOfCycles];
            for (int z = 0; z < numberOfCycles; z++) {
                System.arraycopy(audioSignalModulation, 0, moduleSignal,k, audioSignalModulation.length);
                k += audioSignalModulation.length;
            }
        } else {
            // если модулирующий сигнал длиннее несущего
            // то просто берем модулирующий сигнал до размера несущего
            moduleSignal = audioSignalModulation;
        }

        double factorBases = 0.2;
        double factorVolume = 0.80;

        for (int z = 0; z < order; z++) {

            output[z] = ((audioSignal[z] + moduleSignal[z] * factorBases) * factorVolume);
        }

        return output;
    }

    /**
     * Наложение звуков шагов в воде
     *
     * @param audioSignal audio
     * @return audio
     */
    private double[] waterstepsModulationEffect(double[] audioSignal, int Fs) {
        int order = audioSignal.length;
        double[] output = new double[order];

        // считываем фоновый звук
        byte[] audioBuffer = readAudioFileBytesFromAssets("footsteps_in_water.wav");
        WAVUtils wavUtils = new WAVUtils(audioBuffer);
        double[] audioSignalModulation = wavUtils.getAmplitudes();
        audioSignalModulation = WAVUtils.normalizePCM(audioSignalModulation);

        double[] moduleSignal = null;
        // если модулирующий сигнал короче исходного, повторяем его
        if (order > audioSignalModulation.length) {
            // чтобы длина модулирующей волны соответствовала несущей, увеличиваем размер буфера,
            // циклически копируя его
            int k = 0;
            // This is the same tiling rule as the other background effects: repeat the asset until
            // it covers the voice length.
            int numberOfCycles = order / audioSignalModulation.length + 1;
            moduleSignal = new double[audioSignalModulation.length * numberOfCycles];
            for (int z = 0; z < numberOfCycles; z++) {
                System.arraycopy(audioSignalModulation, 0, moduleSignal,k, audioSignalModulation.length);
                k += audioSignalModulation.length;
            }
        } else {
            // если модулирующий сигнал длиннее несущего
            // то просто берем модулирующий сигнал до размера несущего
            moduleSignal = audioSignalModulation;
        }

        double factorBases = 0.2;
        double factorVolume = 0.80;

        for (int z = 0; z < order; z++) {

            output[z] = ((audioSignal[z] + moduleSignal[z] * factorBases) * factorVolume);
        }

        return output;
    }

    /**
     * Метод реализует пульсацию громкости голоса (тремоло)
     *
     * @param audioSignal audio
     * @return audio
     */
    private double[] tremoloEffect(double[] audioSignal, int Fs) {
        int K = audioSignal.length;
        double[] output = new double[K];

        double minf = -0.5f;
        double maxf = 0.5f;
        double delta = 0.0005;
        // The triangle runs from -0.5 to 0.5 in steps of 0.0005, which is about 2000 samples per
        // ramp. One full up-and-down period is about 4000 samples, or 0.5 s at 8000 Hz.
        int sizef = (int) ((maxf - minf) / delta);

        // Xc holds one rising ramp followed by the same ramp reversed, so repeating it gives a
        // continuous triangle wave.
        double[] Xc = new double[sizef * 2];

        double[] Fc1 = new double[sizef];
        Fc1[0] = minf;

        for (int i = 1; i < sizef; i++) {
            Fc1[i] = Fc1[i - 1] + delta; // инкрементируем на значение дельты
            // (шаг изменения частоты)
        }

        double[] Fc2 = new double[sizef];
        for (int i = 0; i < sizef; i++) {
            Fc2[i] = Fc1[sizef - i - 1];
        }

        System.arraycopy(Fc1, 0, Xc, 0, Fc1.length);
        System.arraycopy(Fc2, 0, Xc, Fc1.length, Xc.length - Fc1.length);

        int k = 0;
        // делаем Fc таким же по длине как и аудио сигнал
        int numberOfCycles = K / (sizef * 2) + 1;
        double[] Fc = new double[sizef * 2 * numberOfCycles];
        for (int i = 0; i < numberOfCycles; i++) {
            System.arraycopy(Xc, 0, Fc, k, Xc.length);
            k += Xc.length;
        }

        // The gain follows a triangle between -0.5 and 0.5, scaled by 1.9 to a peak of 0.95. The
        // sign flips every half period, and the level passes through zero twice per period.
        for (int i = 0; i < K; i++) {
            // перемножаем получившийся сигнал
            output[i] = audioSignal[i] * Fc[i] * 1.9;
        }

        return output;
    }

    /**
     * Метод реализует эффект голоса инопланетной расы
     *
     * @param audioSignal audio
     * @return audio
     */
    private double[] alienEffect(double[] audioSignal, int Fs) {
        int K = audioSignal.length;
        double[] output = new double[K];

        double Fc = 440.0d;
        double Fx = 200.0d;

        // Multiplying by two sines at 440 and 200 Hz is a double ring modulation. It shifts the
        // voice into sum and difference bands around 640 and 240 Hz.
        for (int i = 0; i < K; i++) {
            // умножаем две несущие на аудио сигнал
            double pure1 = Math.sin(2.0 * Math.PI * i * (Fc / Fs));
            double pure2 = Math.sin(2.0 * Math.PI * i * (Fx / Fs));

            output[i] = audioSignal[i] * pure1 * pure2;
        }

        return output;
    }

    /**
     * Эмуляция эффекта кольцевой модуляции
     *
     * @param audioSignal audio
     * @return audio
     */
    private double[] ringmodEffect(double[] audioSignal, int Fs) {
        int K = audioSignal.length;
        double[] output = new double[K];

        double Fc = 440.0d;

        for (int i = 0; i < K; i++) {
            // This is a single 440 Hz carrier. Multiplying by it moves the voice to 440 Hz plus
            // and minus its own frequencies.
            double pure = Math.sin(2.0 * Math.PI * i * (Fc / Fs));
            output[i] = audioSignal[i] * pure;
        }

        return output;
    }

    /**
     * Эффект, генерирующий изменяющийся тембр, аналогичный голосу человека, произносящему слог «УА».
     *
     * @param audioSignal   audio
     * @param fs sample rate
     * @return audio
     */
    private double[] wahWahEffect(double[] audioSignal, int fs) {
        int K = audioSignal.length;
        double[] output = new double[K];

        double damp = 0.05;

        double minf = 500.0f;
        double maxf = 3000.0f;
        double Fw = 1500.0f;

        // The sweep step is Fw/fs Hz per sample. At 8000 Hz this is 1500 / 8000 = 0.1875 Hz.
        double delta = Fw / fs;
        // This gives (3000 - 500) / 0.1875 = 13333 steps per ramp. One up-and-down sweep of the
        // centre frequency from 500 to 3000 Hz then lasts 26666 samples, about 3.3 s at 8000 Hz.
        int sizef = (int) ((maxf - minf) / delta);

        double[] Xc = new double[sizef * 2];

        double[] Fc1 = new double[sizef];
        Fc1[0] = minf;

        for (int i = 1; i < sizef; i++) {
            Fc1[i] = Fc1[i - 1] + delta; // инкрементируем на значение дельты
            // (шаг изменения частоты)
        }

        // Fc2 is Fc1 reversed, so Xc rises and then falls and the cycle repeats without a jump.
        double[] Fc2 = new double[sizef];
        for (int i = 0; i < sizef; i++) {
            Fc2[i] = Fc1[sizef - i - 1];
        }

        System.arraycopy(Fc1, 0, Xc, 0, Fc1.length);
        System.arraycopy(Fc2, 0, Xc, Fc1.length, Xc.length - Fc1.length);

        int k = 0;
        // делаем Fc таким же по длине как и аудио сигнал
        int numberOfCycles = K / (sizef * 2) + 1;
        double[] Fc = new double[sizef * 2 * numberOfCycles];
        for (int i = 0; i < numberOfCycles; i++) {
            System.arraycopy(Xc, 0, Fc, k, Xc.length);
            k += Xc.length;
        }

        // This is the tuning coefficient of a state-variable filter, 2*sin(pi*Fc/fs). It is
        // recomputed every sample so the band-pass centre follows the sweep.
        double F1 = 2.0 * Math.sin(Math.PI * Fc[0] / fs);
        // Q1 = 2*damp = 0.1. A smaller damping value gives a narrower and more resonant band-pass
        // peak.
        double Q1 = 2.0 * damp;

        // пропущенные аудио-сигналы
        double[] yh = new double[K];
        // yh, yb and yl are the high-pass, band-pass and low-pass outputs of the filter. Only the
        // band-pass output yb is kept.
        double[] yb = new double[K];
        double[] yl = new double[K];

        yh[0] = audioSignal[0];
        yb[0] = F1 * yh[0];
        yl[0] = F1 * yb[0];

        for (int n = 1; n < K; n++) {
            yh[n] = audioSignal[n] - yl[n - 1] - Q1 * yb[n - 1]; // пропущенный аудио-сигнал
            yb[n] = F1 * yh[n] + yb[n - 1]; // пропущенный аудио-сигнал
            yl[n] = F1 * yb[n] + yl[n - 1]; // пропущенный аудио-сигнал

            F1 = 2.0 * Math.sin(Math.PI * Fc[n] / fs);
        }

        double maxyb = yb[0];

        for (int i = 0; i < K; i++) {
            if(maxyb < yb[i]) {
                maxyb = yb[i];
            }
        }

        // Dividing by the largest positive band-pass value scales the peak to 1.0. The caller's
        // 0.85 factor then sets the final level.
        for (int i = 0; i < K; i++) {
            output[i] = yb[i] / maxyb;
        }

        return output;
    }

    /**
     * Эффект, дающий изменяющуюся высоту тона для исходного звука на ту или иную величину, т.е. вибрато.
     * МОДУЛЯЦИЮ ЧАСТОТЫ
     *
     * @param audioSignal audio
     * @return audio
     */
    private double[] vibratoEffect(double[] audioSignal, int samplerate, int modfreq, double width) {
        int K = audioSignal.length;
        double[] output = new double[K];

        double secDelay = width;
        int sampledelay = (int) Math.round(samplerate * secDelay);
        int samplemodulationwidth = (int) Math.round(samplerate * width);

        if (samplemodulationwidth <= sampledelay) {

            int sampleModfreq = modfreq / samplerate;

            int L = sampledelay + 2 + samplemodulationwidth * 2; // necessary length of input vector

            int[] xn = new int[L];

            for (int n = 0; n < K; n++) {
                // Calculate weighted input sample with fractional delay
                // respecting a delay modulation (LFO)
                // A sine with amplitude A based the sample rate and the
                // modulation frequency
                double MOD = Math.sin(sampleModfreq * 2 * Math.PI * n);
                // Actual delay during processing
                double ZEIGER = (sampledelay + 1 + samplemodulationwidth * MOD);

                int i = (int) Math.floor(ZEIGER);
                double frac = ZEIGER - i;
                output[n] = (1.0 - frac) * audioSignal[n - sampleModfreq] + frac * audioSignal[n - (sampleModfreq + 1)];
            }
        }

        return output;
    }


    /**
     * Поведение флэнджера аналогично поведению фейзера
     * <p>
     * До тех пор, пока задержка такая маленькая, даже прямой и задержанный сигнал
     * могут не отличаться друг от друга. Таким образом, отфильтрованная версия
     * их обоих - это практически фильтр гребня.
     *
     * @param audioSignal audio
     * @return audio
     */
    private double[] flangerEffect(double[] audioSignal, int Fs) {
        int K = audioSignal.length;

        double[] output = new double[K];

        // максимальная задержка 50ms
        // если задержка слишком маленькая, то даже прямой и задержанный сигнал
        // могут не отличаться друг от друга
        // в этом случае мы получаем практически фильтр гребня.
        double max_time_delay = 50;
        max_time_delay = max_time_delay / 1000;

        int rate = 1;

        double[] sin_ref = new double[K];
        for (int i = 0; i < K; i++) {
            sin_ref[i] = Math.sin(2.0 * Math.PI * i * (rate * 1.0 / Fs));
        }

        // This is 8000 * 0.05 = 400 samples at 8000 Hz. It is also the earliest index at which i -
        // cur_delay can never go below zero.
        int max_samp_delay = (int) Math.round(Fs * max_time_delay);

        // копируем методом [0, max_samp_delay]
        for (int i = 0; i < max_samp_delay; i++) {
            output[i] = audioSignal[i];
        }

        double amp = 0.7;

        for (int i = max_samp_delay; i < K; i++) {

            double cur_sin = Math.abs(sin_ref[i]);

            int cur_delay = (int) (Math.ceil(max_samp_delay * cur_sin));

            // The dry and delayed taps are both scaled by 0.7, so two in-phase full-scale samples
            // sum to 1.4 before the caller's 0.85 attenuation.
            output[i] = amp * audioSignal[i] + amp * audioSignal[i - cur_delay];
        }

        return output;
    }

    /**
     * постепенное увеличение громкости
     *
     * @param audioSignal audio
     * @return audio
     */
    private double[] slowIncreaseEffect(double[] audioSignal) {
        int K = audioSignal.length;
        double[] output = new double[K];

        double currVolumeLevel = 0.1;
        double maxVolumeLevel = 1.0;
        double volumeLevelStep = Math.abs(maxVolumeLevel - currVolumeLevel) / K;

        for (int i = 0; i < K; i++) {
            output[i] = audioSignal[i] * currVolumeLevel;
            currVolumeLevel = currVolumeLevel + volumeLevelStep;
        }

        return output;
    }

    /**
     * постепенное уменьшение громкости
     *
     * @param audioSignal audio
     * @return audio
     */
    private double[] slowFadingEffect(double[] audioSignal) {
        int K = audioSignal.length;
        double[] output = new double[K];

        double currVolumeLevel = 1.0;
        double maxVolumeLevel = 0.1;
        double volumeLevelStep = Math.abs(maxVolumeLevel - currVolumeLevel) / K;

        for (int i = 0; i < K; i++) {
            output[i] = audioSignal[i] * currVolumeLevel;
            currVolumeLevel = currVolumeLevel - volumeLevelStep;
        }

        return output;
    }

    /**
     * Проигрывание сигнала в обратном порядке
     *
     * @param audioSignal audio
     * @return audio
     */
    private double[] reverseEffect(double[] audioSignal) {
        int K = audioSignal.length;
        double[] output = new double[K];

        for (int i = 0; i < K; i++) {
            output[i] = audioSignal[K - i - 1];
        }

        return output;
    }

    /**
     * Наложение эхо-эффекта на звук
     *
     * @param audioSignal   array PCM
     * @param echoNumber    echo level
     * @param samperate     sample rate
     * @param frameDuration frame duration value in ms
     */
    private double[] echoEffectFraming(double[] audioSignal, int echoNumber,
                                       int samperate, int frameDuration) {
        int K = audioSignal.length;
        // вычисляем размер фрейма
        int framesize = (samperate / 1000) * frameDuration;
        // число фреймов
        int framesnum = K / framesize;

        // The output has room for the repeats of the last frame: echoNumber - 1 frames more than
        // the input. With 3 echoes of 400 ms frames, 1 s of input gives 1.8 s.
        double[] output = new double[K + framesize * (echoNumber - 1)];
        double[] auxiliaryBuffer;
        double[] auxiliaryBuffer2;

        int k = 0;
        for (int i = 0; i < framesnum; i++) {
            auxiliaryBuffer = new double[framesize];
            System.arraycopy(audioSignal, k, auxiliaryBuffer, 0, framesize);

            auxiliaryBuffer2 = echoEffect(auxiliaryBuffer, echoNumber);

            // The first frame is written straight in because the buffer is still zero there, and
            // averaging would halve it.
            if (k == 0) {
                System.arraycopy(auxiliaryBuffer2, 0, output, k * echoNumber,
                        auxiliaryBuffer2.length);
            } else {
                // накладываем
                for (int z = 0; z < auxiliaryBuffer2.length; z++) {
                    // среднее значение
                    output[k + z] = (output[k + z] + auxiliaryBuffer2[z]) / 2.0;
                }
            }
            k += framesize;
        }

        return output;
    }

    /**
     * Returns echoNumber back-to-back copies of the input, each quieter than the last by a factor
     * of 0.8. With 3 echoes the gains are 1.0, 0.8 and 0.64.
     */
    private double[] echoEffect(double[] audioSignal, int echoNumber) {
        // начальный уровень звука
        double currdecay = 1;
        double decay = 0.80;
        int signalSamplesNum = audioSignal.length;
        double[] output = new double[signalSamplesNum * echoNumber];
        for (int i = 0; i < echoNumber; i++) {
            for (int n = 0; n < signalSamplesNum; n++) {
                output[i * signalSamplesNum + n] = audioSignal[n] * currdecay;
            }
            // каждое следующее эхо более слабое чем предыдущее
            currdecay *= decay;
        }

        return output;
    }

    // функция сохранения выходного файла
    private void saveOutputFile(String filePath, double[] samples,
                                int samplerate, int samplesize, int recMode) {
        // Errors reach the caller, so no path is reported for a file that was not written.
        try {
            int samplesNumber = samples.length;
            // recMode is passed as the channel count, and every caller uses 1 (mono). samplesize
            // is the bit depth, 16 here.
            WAVFile waveFile = WAVFile.newWavFile(new File(filePath),
                    recMode, samplesNumber, samplesize, samplerate);
            // Write the buffer
            waveFile.writeFrames(samples, samplesNumber);
            waveFile.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        } catch (WAVFileException e) {
            throw new RuntimeException(e);
        }
    }

    private String getOutputFilePath() {
        String workingDir = Environment.getExternalStorageDirectory().getPath();
        File file = new File(workingDir, context.getString(R.string.app_save_folder));
        if (!file.exists()) {
            file.mkdirs();
        }

        // The file name is fixed, so each new effect overwrites the previous output.
        return file.getAbsolutePath() + "/output.wav";
    }

    public String getOutputFile() {
        return outputFile;
    }

    /**
     * Чтение аудио интегрированного в приложение
     *
     * @param filename имя аудиофайла
     * @return bytes аудио
     */
    private byte[] readAudioFileBytesFromAssets(String filename) {
        byte[] audioFileBytes = null;
        AssetManager assetManager = context.getAssets();
        InputStream inputStream = null;
        // On any read error, null is returned instead of an exception being thrown.
        try {
            inputStream = assetManager.open(filename);// открываем файл как поток
            ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];

            int len = 0;
            // The asset is read in 4096-byte chunks until read reports no more data, so assets of
            // any size are loaded whole into memory.
            while ((len = inputStream.read(buffer)) > 0) {
                byteBuffer.write(buffer, 0, len);
            }

            audioFileBytes = byteBuffer.toByteArray();
        } catch (IOException e) {
            // файл не прочитан, возвращаем null
        } finally {
            try {
                if (inputStream != null) { // если открыли поток
                    inputStream.close();// закрываем его
                }
            } catch (IOException e) {
                // ошибку закрытия потока игнорируем
            }
        }

        return audioFileBytes;
    }
}
