package net.dratatra.VoiceChanger;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import net.dratatra.audio.AudioRecordUtils;
import net.dratatra.audio.VoiceEffect;
import net.dratatra.audio.WAVUtils;
import net.dratatra.views.RecordsWindow;
import net.dratatra.views.SpinnerViewAdapter;

public class VoiceChanger extends Activity {
	public static Handler UIHandler = null;
	
	private Context context;
	private volatile boolean isMICRecording = false;
	private ImageButton recordsButton;		// кнопка списка записей
	private ImageButton audioRECButton;		// кнопка записи аудио файла
	private RecordAudioTask audioRECTask = null; // таск на запись аудио файла
	private AudioRecordUtils audioRecordUtils = null; // работа с записью аудио файла
	private String outputFilePath = null;
	private ImageButton playButton;	// кнопка воспроизвести
	private ImageButton saveButton; // кнопк сохранить файл
	private ImageButton shareButton; // кнопка поделиться
	
	private Spinner voiceEffectsSpinner;	// спинер эффектов
	private SeekBar pitchSeekbar;			// pitch шкала
	private Button pitchSeekbarResetButton;	// кнопка сброса pitch 
	private SeekBar speedSeekbar;			// speed шкала
	private Button speedSeekbarResetButton;	// кнопка сброса speed
	private TextView audioRECTimeLabel;		// лбэл таймер записи аудио файла
	public volatile int audioRECTime = 0;	// таймер записи аудио файла
	
	private MediaPlayer mediaPlayer = null;	// плеер с аудио файлами
	private boolean isPlay = false;
	private boolean isPause = false;
	
	public volatile boolean isEffectApplayed = false;	// применен ли эффект к записи
	private boolean pitchReset = false;			// необходимо ли сбросить шкалу питча
	private boolean pitchShiftingTask = false;	// происходит ли сейчас задача питча
	private boolean speedReset = false;			// необходимо ли сбросить шкалу скорости
	private boolean speedShiftingTask = false;	// происходит ли сейчас задача скорости
	private boolean spinnerReset = false;		// вернула ли шкала спинер к первому эффекту
	
	private VoiceChangeTask voiceChangeTask = null;	// таск на изменения голоса
	
	/**
	 * Создание активити
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Remove title bar
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.main_screen);
		
		context = this;
		
		// The handler is static and bound to the main looper, so runOnUI can post from any thread,
		// including the timer thread.
		UIHandler = new Handler(Looper.getMainLooper());

		// лэйбл вывода времени записи аудио файла
		audioRECTimeLabel = (TextView) findViewById(R.id.mpRecTime);
		// кнопка записи аудио файла
		audioRECButton = (ImageButton) findViewById(R.id.mpRecBtn);
		audioRECButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The same button starts and stops recording. Stopping only clears isMICRecording;
				// the record loop and the timer thread see that and finish on their own.
				if(!isMICRecording) {
					isMICRecording = true;
					// A new recording discards any effect, so play, save and share fall back to
					// the raw recording path.
					isEffectApplayed = false;
					audioRECTime = 0;
					audioRECButton.setImageResource(R.drawable.button_rec_active);
					audioRECTimeLabel.setText("00:00");
					// The spinner is moved back to the first effect. Passing false asks for no
					// selection animation.
					voiceEffectsSpinner.setSelection(0, false);
					
					// The controls stay disabled until the timer thread's final UI post calls
					// enableButtons once recording has stopped.
					disableButtons();
					
					// удаляем текущую запись с MediaPlayer, удаляем файл с SD карты и создаем новый
					resetMediaPlayer();
					// The previous recording file is deleted before a fresh AudioRecordUtils
					// replaces it.
					if(audioRecordUtils != null)
						audioRecordUtils.deleteRecordFile(audioRecordUtils.getRecordFilePath());
					audioRecordUtils = new AudioRecordUtils();
					
					// стартуем такс записи аудио потока
					if(audioRECTask != null) {
						// Only one recording task is kept; any earlier one is cancelled first.
						audioRECTask.cancel(true);
						audioRECTask = null;
					}						
					
					audioRECTask = new RecordAudioTask();
					audioRECTask.execute(audioRecordUtils);
				} 
				else {
					audioRECButton.setImageResource(R.drawable.button_rec);						
					isMICRecording = false;
					audioRECTime = 0;
				}
			}
		});
		
		// спинер эффектов
		voiceEffectsSpinner = (Spinner) findViewById(R.id.voiceEffectsSpinner);
		voiceEffectsSpinner.setPrompt(this.context.getResources().getString(R.string.message_voice_effects));
		voiceEffectsSpinner.setAdapter(new SpinnerViewAdapter(this, R.layout.effects_spinner_row, VoiceEffect.effects));
		voiceEffectsSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {			
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
				// A bar's return of the spinner to the first effect starts no task of its own.
				if(pos == 0 && spinnerReset) return;
				spinnerReset = false;
				// Effects are applied only to a finished recording, never while the microphone is
				// recording.
				if(audioRecordUtils != null && !isMICRecording) {
					// стартуем такс модификации записанного аудио файла
					if(voiceChangeTask != null) {
						// Any task still running is cancelled before a new one starts, so only the
						// latest selection's result gets played.
						voiceChangeTask.cancel(true);
						voiceChangeTask = null;
					}
					
					// Arguments must be exactly (path, type, int). doInBackground returns null for
					// any other count.
					voiceChangeTask = new VoiceChangeTask();
					voiceChangeTask.execute(audioRecordUtils.getRecordFilePath(), 
										  VoiceEffect.Type.EFFECT, pos);
				}
			}
			
			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
		
		// шкала питча
		pitchSeekbar = (SeekBar) findViewById(R.id.pitchSeekbar);
		pitchSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// While pitchShiftingTask is true, further releases start no new pitch task. The
				// flag is cleared when the pitch task has its result, fails or is cancelled.
				if(audioRecordUtils != null && !pitchReset && !pitchShiftingTask) {
					spinnerReset = true;
					voiceEffectsSpinner.setSelection(0);
					pitchReset = false;
					pitchShiftingTask = true;
					
					int progress = seekBar.getProgress();
					
					// смещение относительно середины шкалы (1200)
					if(progress < 1200) 
						progress = (1200 - progress) * -1;
					else
						progress = progress - 1200;
					
					// стартуем такс модификации записанного аудио файла
					if(voiceChangeTask != null) {
						voiceChangeTask.cancel(true);
						voiceChangeTask = null;
					}
					
					voiceChangeTask = new VoiceChangeTask();
					voiceChangeTask.taskType = VoiceEffect.Type.PITCH;
					voiceChangeTask.execute(audioRecordUtils.getRecordFilePath(), 
										  VoiceEffect.Type.PITCH, progress);
				}
				else if (pitchReset) {
					pitchReset = false;
				}
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				
			}
		});
		
		// кнопка сброса шкалы питча
		pitchSeekbarResetButton = (Button) findViewById(R.id.pitchSeekbarResetBtn);
		pitchSeekbarResetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 1200 is the centre of the pitch bar, which means zero offset.
				pitchSeekbar.setProgress(1200);
				// воспроизводим оригинальный аудио файл
				if(audioRecordUtils != null) {
					outputFilePath = audioRecordUtils.getRecordFilePath();
					isEffectApplayed = false;
					playAudioFile(outputFilePath);
				}
			}
		});
		
		// шкала скорости воспроизведения записанного аудио файла
		speedSeekbar = (SeekBar) findViewById(R.id.speedSeekbar);
		speedSeekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Speed uses the same guard scheme as pitch: speedShiftingTask blocks overlapping
				// speed tasks until the speed task has its result, fails or is cancelled.
				if(audioRecordUtils != null && !speedReset && !speedShiftingTask) {
					spinnerReset = true;
					voiceEffectsSpinner.setSelection(0);
					speedReset = false;
					speedShiftingTask = true;
					
					// расчет придела для скорости 
					double speed = 3500.0 + (seekBar.getProgress() / 0.16);
					// стартуем такс модификации записанного аудио файла
					if(voiceChangeTask != null) {
						voiceChangeTask.cancel(true);
						voiceChangeTask = null;
					}
					
					voiceChangeTask = new VoiceChangeTask();
					voiceChangeTask.taskType = VoiceEffect.Type.SPEED;
					voiceChangeTask.execute(audioRecordUtils.getRecordFilePath(), 
										  VoiceEffect.Type.SPEED, (int) speed);
				}
				else if (speedReset) {
					speedReset = false;
				}
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
				
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				
			}
		});
		
		// кнопка сброса шкалы скорости
		speedSeekbarResetButton = (Button) findViewById(R.id.speedSeekbarResetBtn);
		speedSeekbarResetButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The speed bar is also reset to 1200. By the formula above, that position gives a
				// speed value of 11000.
				speedSeekbar.setProgress(1200);
				// воспроизводим оригинальный аудио файл
				if(audioRecordUtils != null) {
					outputFilePath = audioRecordUtils.getRecordFilePath();
					isEffectApplayed = false;
					playAudioFile(outputFilePath);
				}
			}
		});
		
		// воспроизведение аудио файла с MediaPlayer
		playButton = (ImageButton) findViewById(R.id.mpPlayBtn);
		playButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(audioRecordUtils == null) return;
				
				String path = null;
				// если не применен эффект, воспроизводим оригинальный аудио файл
				if(!isEffectApplayed) { 
					path = audioRecordUtils.getRecordFilePath(); 
				}
				// иначе, воспроизводим аудио файл с эффектом
				else {
					path = outputFilePath; 
				}
				// The play button toggles: it stops playback if something is playing.
				if(!isPlay) {
					playAudioFile(path);
				}
				else {
					resetMediaPlayer();
				}
			}
		});
		
		saveButton = (ImageButton) findViewById(R.id.mpSaveBtn);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(audioRecordUtils == null) return;
				
				String path = null;
				// если не применен эффект, сохраняем оригинальный аудио файл
				if(!isEffectApplayed) { 
					path = audioRecordUtils.getRecordFilePath(); 
				}
				// иначе, сохраняем аудио файл с эффектом
				else {
					path = outputFilePath; 
				}
				if(audioRecordUtils.saveRecordFile(path)) {
					Toast.makeText(VoiceChanger.this, 
							context.getResources().getString(R.string.message_file_saved), Toast.LENGTH_SHORT).show();	
				}
				else {
					Toast.makeText(VoiceChanger.this, 
							context.getResources().getString(R.string.message_file_save_error), Toast.LENGTH_SHORT).show();	
				}
			}
		});
		
		recordsButton = (ImageButton) findViewById(R.id.mpRecordsBtn);
		recordsButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new RecordsWindow(context).show();
			}
		});
		
		shareButton = (ImageButton) findViewById(R.id.mpShareBtn);
		shareButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showShareWindow();
			}
		});
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInfl = getMenuInflater();
        menuInfl.inflate(R.menu.main_menu, menu);
        return true;
    }
	 
    /**
     * Обработчик нажатия на элементы меню
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean result = true;
    	
        switch (item.getItemId()) {
        case R.id.menu_about:
        	showAboutWindow();
            break;
        case R.id.menu_rateus:
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.app_url)));
            this.startActivity(browserIntent);
            break;
        case R.id.menu_exit:
        	this.finish();
    		// The process is terminated outright after finish().
    		System.exit(0);
            break;
        default:
            result = super.onOptionsItemSelected(item); 
        }

        return result;
    }
    
    /**
     * Создаем контекстное меню
     */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		
		 MenuInflater menuInfl = getMenuInflater();
		 menuInfl.inflate(R.menu.rec_context_menu, menu);
	}
    
	/**
	 * Активируем Flurry
	 */
	@Override
	protected void onStart() {
		super.onStart();
		
		FlurryAgent.setReportLocation(false);
		FlurryAgent.onStartSession(this, this.getString(R.string.app_analytics_flurry_id));
	}
	
	/**
	 * Завершаем все операции, вызываем Flurry
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		// удаляем текущую запись с MediaPlayer, удаляем файл с SD карты
		resetMediaPlayer();
		
		if(voiceChangeTask != null) {
			voiceChangeTask.cancel(true);
			voiceChangeTask = null;
		}	
		
		// Clearing this flag ends both the record loop and the timer loop.
		isMICRecording = false;
		audioRECTime = 0;
		audioRECTimeLabel.setText("00:00");
		audioRECButton.setImageResource(R.drawable.button_rec);
		
		if(audioRECTask != null) {
			audioRECTask.cancel(true);
			audioRECTask = null;
		}	
		if(audioRecordUtils != null)
			audioRecordUtils.deleteRecordFile(audioRecordUtils.getRecordFilePath());
		
		FlurryAgent.onEndSession(this);
	}
	
	protected void onDestroy() {
		super.onDestroy();
		
	}

	/**
	 * Проверка наличия каата памяти
	 */
	public static boolean isSDCardAvailable() {
		return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED); 
	}
	
	
	/**
	 * Класс таска записи аудио
	 */
	private class RecordAudioTask extends AsyncTask<AudioRecordUtils, Double, Void> {
		/**
		 * Output settings are 8000 Hz, mono, 16-bit PCM. The WAV header below is written with the
		 * same rate and bit depth.
		 */
		private final String AUDIO_RECORD_FOLDER = getString(R.string.app_save_folder);
		private final String AUDIO_RECORD_FILE = "input";
		private final String AUDIO_RECORD_TEMP_FILE = "record_temp.raw";
		private final byte AUDIO_RECORD_BITS_PER_SAMPLE = 16;
		private final int AUDIO_RECORD_SAMPLE_RATE = 8000;
		private final int AUDIO_RECORD_CHANNELS = AudioFormat.CHANNEL_IN_MONO;
		private final int AUDIO_RECORD_AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
		
		/**
		 * Вызывается перед доинбайкграундом
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			Toast.makeText(getApplicationContext(), 
					context.getResources().getText(R.string.message_file_recording), Toast.LENGTH_LONG).show();
		}
		
		/**
		 * Отработка таска
		 */
		@Override
		protected Void doInBackground(AudioRecordUtils... inParams) {
			try {
				// With no argument, nothing is recorded.
				if(inParams.length == 0) return null;
				
				AudioRecordUtils audioRecordUtils = inParams[0];
				String filePath = audioRecordUtils.getRecordFilePath(AUDIO_RECORD_FOLDER, AUDIO_RECORD_FILE);
				audioRecordUtils.setRecordFilePath(filePath);
				
				int bufferSize = AudioRecord.getMinBufferSize(AUDIO_RECORD_SAMPLE_RATE, 
															  AUDIO_RECORD_CHANNELS, 
															  AUDIO_RECORD_AUDIO_ENCODING);
				// The array length equals the minimum buffer size, and each read requests that
				// many samples.
				short[] audioData = new short[bufferSize];
				
				String tempFile = audioRecordUtils.getTempRecordFilePath(AUDIO_RECORD_FOLDER, AUDIO_RECORD_TEMP_FILE);
				FileOutputStream os = new FileOutputStream(tempFile);
	            
				AudioRecord audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC,
													  	  AUDIO_RECORD_SAMPLE_RATE,
													  	  AUDIO_RECORD_CHANNELS,
													  	  AUDIO_RECORD_AUDIO_ENCODING, 
													  	  bufferSize);
				// сбрасываем значения таймера записи
				if(recordTimerThread != null) {
					audioRECTime = 0;
					recordTimerThread.interrupt();
					recordTimerThread = null;
				}
				
				// стартуем таймер записи
				recordTimerThread = new Thread(recordTimerRunnable);
				recordTimerThread.start();
				
				// стартуем запись
				audioRecord.startRecording();
				
				// запись аудио в файл
			    while (isMICRecording && !isCancelled()) {
			    	int bufferReadResult = audioRecord.read(audioData, 0, bufferSize);
			    	// A read returning ERROR_INVALID_OPERATION is skipped; other results are
			    	// converted and appended to the raw file.
			    	if (bufferReadResult != AudioRecord.ERROR_INVALID_OPERATION) {
			    		byte[] byteArr = WAVUtils.shortToByte(audioData, bufferReadResult);
			    		os.write(byteArr);
			    	}
			    } 
			    
			    // освобождаем ресурсы
			    audioRecord.stop();
			    audioRecord.release();
			    // The raw stream must be closed before the WAV copy reads it, and the raw file is
			    // deleted only after the copy.
			    os.close();
			    // конвертируем RAW PCM файл в WAV
			    WAVUtils.copyWAVFile(audioRecordUtils.getTempFilePath(), 
					    			 audioRecordUtils.getRecordFilePath(),
					    			 AUDIO_RECORD_SAMPLE_RATE,
					    			 AUDIO_RECORD_BITS_PER_SAMPLE,
					    			 bufferSize);
			    // удаляем оригинальный RAW PCM файл
			    audioRecordUtils.deleteRecordFile(audioRecordUtils.getTempFilePath());
			} catch (Exception e) {
				e.printStackTrace();
				sendFlurryEvent("audio_record", Arrays.toString(e.getStackTrace()));
				// The recording stops, the controls come back and the user is told.
				isMICRecording = false;
				runOnUI(new Runnable() {
					@Override
					public void run() {
						audioRECButton.setImageResource(R.drawable.button_rec);
						enableButtons();
						if(!isCancelled()) Toast.makeText(VoiceChanger.this, 
								context.getResources().getString(R.string.message_record_error), Toast.LENGTH_SHORT).show();
					}
				});
			}
			return null;
		}
		
		/**
		 * Вызывается после доинбакграунда
		 */
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
		}
		
		private Thread recordTimerThread = null;
		private Runnable recordTimerRunnable = new Runnable() {
			@Override
			public void run() {
				// This ticks about once per second while recording, and exits on interrupt,
				// cancellation or stop.
				while (isMICRecording && !Thread.currentThread().isInterrupted()) {
					try {
						Thread.sleep(1000);
						if(!isCancelled()) {
							audioRECTime++;
							recTimerUpdateUITask();
						}
						else break;
					} catch (InterruptedException e) {
						// The interrupt flag is restored before leaving the loop.
						Thread.currentThread().interrupt();
						break;
					}
				}
				audioRECTime = 0;
				
				// The UI is re-enabled, also after a cancel (leaving the screen), and the new
				// recording is played unless the task was cancelled.
					runOnUI(new Runnable() {
						@Override
						public void run() {
							// The check runs again on the UI thread, because a new recording may
							// have started since the loop ended.
							if(!isMICRecording) {
								enableButtons();
							
							if(audioRecordUtils != null && !isCancelled()) {
								isPlay = false;
								isPause = false;
								// воспроизвести записанный файл
								playAudioFile(audioRecordUtils.getRecordFilePath());
							}			
							}
						}
					});
			}
		};
	}
	
	/**
	 * Воспроизведение аудио файла с устроством MediaPlayer
	 */
	private void playAudioFile(String filePath) {
		// если путь к файлу правильный
		if(filePath == null || filePath.length() < 4) return;
		
		// если файл существуем
		File audioFile = new File(filePath);
		// A missing file is ignored silently, and the current playback is kept.
		if(!audioFile.exists()) return;
		
		// удаляем текущий MediaPlayer и стартуем по новой
		resetMediaPlayer();
		
		// стартуем воспроизведение
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {		
			@Override
			public void onCompletion(MediaPlayer mp) {
				isPlay = false;
				isPause = false;	
				showPlayButton(true);				
			}
		});	
		
		try {
			// преобразуем путь к файлу, в дескриптор для файла
			if(!isSDCardAvailable()) {
				FileInputStream fis = new FileInputStream(filePath);
				FileDescriptor fd = fis.getFD();	
				// воспроизводим аудио файл через файловый дескриптор
				mediaPlayer.setDataSource(fd);
				fis.close();
			}
			else {
				// воспроизводим аудио файл
				mediaPlayer.setDataSource(filePath);			
			}

			mediaPlayer.prepare(); // подготавливаем плеер	
			mediaPlayer.start();   // стартуем
			
			// устанавливаем статус для кнопки
			isPlay = true;
			isPause = false;
			showPlayButton(false);		
		} catch (Exception e) {
			e.printStackTrace();
			sendFlurryEvent("media_player", Arrays.toString(e.getStackTrace()));
		}
	}
	
	/**
	 * Удаляем текущий MediaPlayer
	 */
	private void resetMediaPlayer() {
		// если медиа плеер не завершил работу
		if(mediaPlayer != null) {
			// освобождаем ресурсы
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
		
		// The state is reset even when no player existed, so the button always returns to play.
		isPlay = false;
		isPause = false;
		showPlayButton(true);	
	}
	
	/**
	 * Отображаем картинку на кнопке воспроизведения медиа плеера
	 * @param isPlay - true - воспроизводим, false - пауза
	 */
	private void showPlayButton(final boolean isPlay) {
		// Posted to the UI thread so this can be called from player callbacks and background
		// paths.
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if(isPlay) playButton.setImageResource(R.drawable.button_play);
				else  	   playButton.setImageResource(R.drawable.button_pause);
			}
		});
	}
	
	/**
	 * Блокируем кнопки
	 */
	private void disableButtons() {
		voiceEffectsSpinner.setEnabled(false);
		pitchSeekbar.setEnabled(false);
		pitchSeekbarResetButton.setEnabled(false);
		speedSeekbar.setEnabled(false);
		speedSeekbarResetButton.setEnabled(false);
		playButton.setEnabled(false);
		saveButton.setEnabled(false);
		recordsButton.setEnabled(false); 
		shareButton.setEnabled(false);
	}
	
	/**
	 * Разблокируем кнопки
	 */
	private void enableButtons() {
		voiceEffectsSpinner.setEnabled(true);
		pitchSeekbar.setEnabled(true);
		pitchSeekbarResetButton.setEnabled(true);
		speedSeekbar.setEnabled(true);
		speedSeekbarResetButton.setEnabled(true);
		playButton.setEnabled(true);
		saveButton.setEnabled(true);		
		recordsButton.setEnabled(true); 
		shareButton.setEnabled(true);
	}
	
	/**
	 * Делимся с друзьями окно
	 */
	public void showShareWindow() {
		String shareTitle = getResources().getString(R.string.share_title);
		String shareMessage = getResources().getString(R.string.share_message);
		shareMessage += " "+getResources().getString(R.string.app_url);
		// Intent для отправки сообщения
		Intent share = new Intent(android.content.Intent.ACTION_SEND);
		share.setType("text/plain");
		share.putExtra(android.content.Intent.EXTRA_SUBJECT, shareTitle);
		share.putExtra(android.content.Intent.EXTRA_TEXT, shareMessage);
		// если доступна возможность использовать аудио файлы
		if(audioRecordUtils != null) {
			// берем путь к текущей записи
			String path = null;
			// если не применен эффект, берем оригинальный аудио файл
			if(!isEffectApplayed) { 
				path = audioRecordUtils.getRecordFilePath(); 
			}
			// иначе, берем аудио файл с эффектом
			else {
				path = outputFilePath; 
			}
			// создаем файл для Intent
			File file = new File(path);				
			Uri uri = Uri.fromFile(file);
			// помещаем файл в Intent			
    		share.putExtra(Intent.EXTRA_STREAM, uri);
		}

		startActivity(Intent.createChooser(share, getString(R.string.app_name)));
	}
	
	/**
	 * Всплывающие окно About из XML файла
	 */
	public void showAboutWindow() {
		Dialog dialog = new Dialog(this);
        dialog.setContentView(R.layout.about_window);
        dialog.setCancelable(true);
        dialog.setTitle(context.getResources().getString(R.string.about_title));
       
        // обработчик кнопки MORE
        Button moreApps = (Button) dialog.findViewById(R.id.moreBtn);
        moreApps.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// переходим по ссылке на другие приложения
				String moreAppsURL = getResources().getString(R.string.about_moreapps_url);
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(moreAppsURL)));	
			}
		});
        
        // обработчик нажатия на логотип
        ImageButton logo = (ImageButton) dialog.findViewById(R.id.about_logo);
        logo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// покажем сайт разработчика
				String siteURL = getResources().getString(R.string.about_site_url);
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(siteURL)));	
			}
		});
        
        dialog.show();
	}
	
	
	/**
	 * Установка определенного звука на звонок телефона
	 * @param filePath - путь к файлу звонка
	 */
	private void setPhoneRingtone(String filePath) {
		File soundFile = new File(filePath);
		ContentValues values = new ContentValues();
		values.put(MediaStore.MediaColumns.DATA, soundFile.getAbsolutePath());
		values.put(MediaStore.MediaColumns.TITLE, "my ringtone");
		values.put(MediaStore.MediaColumns.MIME_TYPE, "audio/*");
		values.put(MediaStore.MediaColumns.SIZE, soundFile.length());
		values.put(MediaStore.Audio.Media.ARTIST, R.string.app_name);
		values.put(MediaStore.Audio.Media.IS_RINGTONE, true);
		values.put(MediaStore.Audio.Media.IS_NOTIFICATION, false);
		values.put(MediaStore.Audio.Media.IS_ALARM, false);
		values.put(MediaStore.Audio.Media.IS_MUSIC, false);

		Uri uri = MediaStore.Audio.Media.getContentUriForPath(soundFile.getAbsolutePath());
		Uri newUri = this.getContentResolver().insert(uri, values);

		// The toast is shown even when setting the ringtone threw an exception.
		if(soundFile != null) {
		    try {                                
			RingtoneManager.setActualDefaultRingtoneUri(getBaseContext(), RingtoneManager.TYPE_RINGTONE, newUri);
		    } catch(Throwable t) {
		    	Log.d("app", "catch exception");
		    }
		    Toast.makeText(getApplicationContext(), "Запись поставлена на звонок.", Toast.LENGTH_SHORT).show();	
		}
	}

	/**
	 * Выполнение в основном потоке
	 */
	public static void runOnUI(Runnable runnable) {
		UIHandler.post(runnable);
	}
	

	/**
	 * Обнавляет время таймера записи файла
	 */
	public synchronized void recTimerUpdateUITask() {
		VoiceChanger.runOnUI(new Runnable() {
			@Override
			public void run() {
				// Updates that arrive after recording stopped are dropped, so the label keeps its
				// last value.
				if(isMICRecording) {
					int minutes = 0;
					// The seconds counter is split into minutes and seconds: 125 gives "02:05".
					// Minutes are padded only below 10.
					int seconds = audioRECTime;

					// проверяем и конвертируем время на минуты и секунды
					if(audioRECTime / 60 > 0)
						minutes = audioRECTime / 60;
					if(minutes > 0) 
						seconds = audioRECTime - (minutes * 60);
					
					// делаем строку для таймера записи
					String recTime = (minutes<10? "0" : "") + minutes+":"+(seconds<10? "0" : "")+seconds;
					audioRECTimeLabel.setText(recTime);
				}
			}
		});
	}
	

	/**
	 * Класс таска для работы над эффектами 
	 */
	private class VoiceChangeTask extends AsyncTask<Object, Double, Object> {
		private ProgressDialog progressDialog;
		private VoiceEffect.Type taskType = null;	// шкала (PITCH или SPEED), которую держит таск
		
		/**
		 * Вызывается перед доинбайкграундом
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// Each task creates its own dialog, so this check only matters if onPreExecute runs
			// twice.
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			
			// установка диалогового окна прогресса 
			progressDialog = new ProgressDialog(VoiceChanger.this);
			progressDialog.setTitle(context.getResources().getString(R.string.message_wait));
			progressDialog.setMessage(context.getResources().getString(R.string.message_file_processing));
			progressDialog.setCancelable(true);
			progressDialog.setIndeterminate(true);
			progressDialog.show();
		}
		
		/**
		 * Отработка таска
		 */
		@Override
		protected Object doInBackground(Object... inParams) { 
			try {
				// The arguments are the input path, a VoiceEffect.Type and an Integer parameter.
				if(inParams == null || inParams.length != 3) return null;
				
				// получаем параметры
				String inputFilePath = (String) inParams[0];
				String outputFilePath = null;
				VoiceEffect.Type type = (VoiceEffect.Type) inParams[1];
				VoiceEffect voiceEffect = null;
				
				// применяем эффект на записанный аудио файл
				if(type == VoiceEffect.Type.EFFECT) {
					Integer effectID = (Integer) inParams[2];
					// Negative effect ids are ignored. The id indexes VoiceEffect.effects, the
					// same array the spinner shows.
					if(effectID != null && effectID >= 0) {
						voiceEffect = new VoiceEffect(inputFilePath, 
								type, 
								VoiceEffect.effects[effectID],
								VoiceChanger.this);
						outputFilePath = voiceEffect.getOutputFile();
					}
				}
				else if(type == VoiceEffect.Type.PITCH) {
					Integer param = (Integer) inParams[2];
					if(param != null) {						
						voiceEffect = new VoiceEffect(inputFilePath, type, param, VoiceChanger.this);
						outputFilePath = voiceEffect.getOutputFile();
						pitchShiftingTask = false;
					}
				}
				else if(type == VoiceEffect.Type.SPEED) {
					Integer param = (Integer) inParams[2];
					if(param != null) {
						voiceEffect = new VoiceEffect(inputFilePath, type, param, VoiceChanger.this);
						outputFilePath = voiceEffect.getOutputFile();
						speedShiftingTask = false;
					}	
				}
				// Null here means no effect was applied, and onPostExecute then plays nothing.
				return outputFilePath;
			} catch (Exception e) {
				e.printStackTrace();
				sendFlurryEvent("voice_change", Arrays.toString(e.getStackTrace()));
				// A failed task frees the pitch or speed bar it held.
				if(taskType == VoiceEffect.Type.PITCH) pitchShiftingTask = false;
				if(taskType == VoiceEffect.Type.SPEED) speedShiftingTask = false;
			}
			return null;
		}
		
		/**
		 * A cancelled task shows no result: it closes its dialog and frees its bar.
		 */
		@Override
		protected void onCancelled() {
			super.onCancelled();
			if(taskType == VoiceEffect.Type.PITCH) pitchShiftingTask = false;
			if(taskType == VoiceEffect.Type.SPEED) speedShiftingTask = false;
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
		
		/**
		 * Вызывается после доинбакграунда
		 */
		@Override
		protected void onPostExecute(Object outFilePath) {
			super.onPostExecute(outFilePath);
			
			// если результат таска успешен => воспроизводим аудио файл с эффектом
			if(outFilePath != null) {
				// Only a successful result replaces outputFilePath and marks the effect applied;
				// play, save and share then use it.
				outputFilePath = (String) outFilePath;
				isEffectApplayed = true;
				playAudioFile(outputFilePath);
			}
			
			// очищаем память диалогового окна прогресса
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
	}
	
	/**
	 * Отправляем событие в Flurry
	 * @param eventKey - идентификатор события
	 * @param eventValue - данные события
	 */
	private void sendFlurryEvent(String eventKey, String eventValue) {
		Map<String, String> params = new HashMap<String, String>();
		// Every event carries its data under the single key "info".
		params.put("info", eventValue);
		
		FlurryAgent.logEvent(eventKey, params);
	}
}
