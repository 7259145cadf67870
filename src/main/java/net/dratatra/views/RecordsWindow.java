/*
 * Shows saved recordings in a dialog list and plays them with one MediaPlayer shared by all rows.
 * A tap pauses or resumes the record that is already loaded. Otherwise it releases any player,
 * marks only the tapped item as playing and starts a new player on that item's file. A long press
 * asks for confirmation, then deletes the file and the list item. The player fields are shared by
 * these listeners, the completion listener and onStop, which releases the player when the dialog
 * stops.
 */
package net.dratatra.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

import net.dratatra.VoiceChanger.R;
import net.dratatra.VoiceChanger.VoiceChanger;
import net.dratatra.audio.AudioRecordUtils;

/**
 * Класс диалогового окна для просмотра результатов записи
 */
public class RecordsWindow extends Dialog {

	private Context context = null;
	private MediaPlayer mediaPlayer = null;
	/**
	 * Index of the loaded record, or -1 when none is loaded; it is non-negative only while
	 * mediaPlayer is non-null, which the two same-position branches of the click listener rely on.
	 */
	private int mediaPlayerPosition = -1;
	private boolean mediaPlayerIsPlay = false;
	private boolean mediaPlayerIsPause = false;
	
	/**
	 * Конструктор класса
	 * @param context Контекст приложения
	 */
	public RecordsWindow(Context context) {
		super(context);
		
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.records_window);

		final TextView windowMessage = (TextView) findViewById(R.id.window_empty_message);
		final ListView recordsListView = (ListView) findViewById(R.id.recordsListView);
		// Items are read once here; the click and delete listeners below change this same list,
		// which the adapter also holds.
		final List <RecordsListViewItem> recordsItems = AudioRecordUtils.readSavedRecords(context);
		final RecordsListViewAdapter recordsArrayAdapter = new RecordsListViewAdapter(context, recordsItems);
		recordsListView.setAdapter(recordsArrayAdapter);
		recordsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
				
				String filePath = recordsItems.get(position).getFilePath();
				
				if(filePath != null && filePath.length() > 0) {
					// The two checks on the same position choose between pause and resume; a
					// finished record has its position reset to -1 by the completion listener, so
					// tapping it again falls through to the restart branch.
					if(position == mediaPlayerPosition && mediaPlayer.isPlaying() && !mediaPlayerIsPause) {
						mediaPlayerIsPause = true;
						mediaPlayer.pause();
						ImageButton playBtn = (ImageButton) view.findViewById(R.id.item_play);
						playBtn.setImageResource(R.drawable.ic_action_play);
					} else if(position == mediaPlayerPosition && !mediaPlayer.isPlaying() && mediaPlayerIsPause) {
						mediaPlayerIsPause = false;
						mediaPlayer.start();
						ImageButton playBtn = (ImageButton) view.findViewById(R.id.item_play);
						playBtn.setImageResource(R.drawable.ic_action_pause);
					} else {
						// Every item's play flag is reset so that only the tapped one is set;
						// getViewByPosition may return a detached view for rows off screen, and
						// those rows pick up the icon from the flag when the adapter rebuilds
						// them.
						for(int i = 0; i < recordsItems.size(); i++) {
							if(i == position) {
								recordsItems.get(i).setPlay(true);
								ImageButton playBtn = (ImageButton) getViewByPosition(i, recordsListView).findViewById(R.id.item_play);
								playBtn.setImageResource(R.drawable.ic_action_pause);
							} else {
								recordsItems.get(i).setPlay(false);
								ImageButton playBtn = (ImageButton) getViewByPosition(i, recordsListView).findViewById(R.id.item_play);
								playBtn.setImageResource(R.drawable.ic_action_play);
							}
						}
						
						if(mediaPlayer != null) {
							mediaPlayerIsPlay = false;
							mediaPlayerIsPause = false;
							mediaPlayerPosition = -1;
							mediaPlayer.stop();
							mediaPlayer.release();
							mediaPlayer = null;
						}
						
						mediaPlayer = new MediaPlayer();
						
						// The completion listener clears the state and every play flag and
						// restores the icon on the row view captured by this tap.
						mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
							
							@Override
							public void onCompletion(MediaPlayer mp) {
								mediaPlayerIsPlay = false;
								mediaPlayerIsPause = false;
								mediaPlayerPosition = -1;
								ImageButton playBtn = (ImageButton) view.findViewById(R.id.item_play);
								playBtn.setImageResource(R.drawable.ic_action_play);
								
								for (RecordsListViewItem recordsListViewItem : recordsItems) {
									recordsListViewItem.setPlay(false);
								}
							}
						});
						
						try {
							
							// Without an SD card, the file is opened here and handed over as a
							// file descriptor; otherwise the player opens the path itself.
							if(!VoiceChanger.isSDCardAvailable()) {
								FileInputStream fileInputStream = new FileInputStream(filePath);
								mediaPlayer.setDataSource(fileInputStream.getFD());
								fileInputStream.close();
							} else {
								mediaPlayer.setDataSource(filePath);
							}
							
							mediaPlayer.prepare();
							mediaPlayer.start();
							
							mediaPlayerIsPlay = true;
							mediaPlayerIsPause = false;
							// Set only after start succeeds; any caught exception leaves it at -1,
							// which the check below reads as a failed load.
							mediaPlayerPosition = position;
							
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						} catch (SecurityException e) {
							e.printStackTrace();
						} catch (IllegalStateException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
						
						// A record that could not be loaded leaves no player behind and shows play
						// again.
						if(mediaPlayerPosition != position) {
							mediaPlayer.release();
							mediaPlayer = null;
							recordsItems.get(position).setPlay(false);
							((ImageButton) view.findViewById(R.id.item_play)).setImageResource(R.drawable.ic_action_play);
						}
					}
				}
			}
		});
		
		recordsListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {

				AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
				View promptsView = LayoutInflater.from(context).inflate(R.layout.prompt_window, null);
				alertDialogBuilder.setView(promptsView);
				final AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
				
				TextView windowTitle = (TextView) promptsView.findViewById(R.id.window_title);
				windowTitle.setText(context.getResources().getString(R.string.message_file_delete));
				
				Button yesBtn = (Button) promptsView.findViewById(R.id.yesBtn);
				yesBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						new File(recordsItems.get(position).getFilePath()).delete();
						// A deleted record stops playing; the playing record below it moves up.
						if(position == mediaPlayerPosition) {
							mediaPlayerPosition = -1;
							mediaPlayer.release();
							mediaPlayer = null;
						} else if(position < mediaPlayerPosition) {
							// For example, with record 4 playing, deleting record 2 makes it
							// record 3 once the item is removed below.
							mediaPlayerPosition--;
						}
						
						recordsItems.remove(position);
						recordsArrayAdapter.notifyDataSetChanged();

						alertDialog.dismiss();
						
						if(recordsItems.size() == 0) {
							windowMessage.setVisibility(View.VISIBLE);
						}
					}
				});
				
				Button noBtn = (Button) promptsView.findViewById(R.id.noBtn);
				noBtn.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						alertDialog.dismiss();
					}
				});
				
				// The long press is consumed, so it does not also play the record.
				return true;
			}
		});
		
		// The empty message is shown here only when no records were read; the delete handler shows
		// it again when the last item goes.
		if(recordsItems.size() == 0) {
			windowMessage.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Метод получения представления по позиции
	 * @param pos Номер позиции
	 * @param listView Объект списка
	 * @return Возвращает представление
	 */
	public View getViewByPosition(int pos, ListView listView) {
	    // Visible rows are returned as existing children; for any other row, the adapter builds a
	    // new view that is not attached to the list. Example: a first visible position of 3 with 5
	    // children gives a last position of 7, so pos 5 maps to child 2 and pos 9 gets a new view.
	    final int firstListItemPosition = listView.getFirstVisiblePosition();
	    final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

	    if (pos < firstListItemPosition || pos > lastListItemPosition ) {
	        return listView.getAdapter().getView(pos, null, listView);
	    } else {
	        final int childIndex = pos - firstListItemPosition;
	        return listView.getChildAt(childIndex);
	    }
	}
	
	/**
	 * Метод, обрабатывающий остановку текущего диалогового окна
	 */
	@Override
	protected void onStop() {
		super.onStop();
		
		// Stopping the dialog resets the state to no record loaded, then stops and releases the
		// player so it does not keep playing.
		mediaPlayerIsPlay = false;
		mediaPlayerIsPause = false;
		mediaPlayerPosition = -1;
		if(mediaPlayer != null) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
}
