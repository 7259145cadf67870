/*
 * Shows a title-less dialog that lists saved audio records; tapping a row plays, pauses or resumes
 * that record, and a long press asks whether to delete it. onCreate loads the records through
 * AudioRecordEntity.readSavedRecords into one list. The RecordsListViewAdapter, both click
 * listeners and the completion callback all share that list. One MediaPlayer at a time is held in
 * a field, together with the row position it plays and a pause flag, and tap handling is chosen by
 * comparing against these. onStop releases any player still held when the dialog stops.
 */
package net.dratatra.VoiceChanger;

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

import net.dratatra.audio.AudioRecordEntity;
import net.dratatra.views.RecordsListViewItem;

public class CustomDialogWindow extends Dialog {
	
	/**
	 * The Context passed to the constructor; onCreate uses it later to read records, build the
	 * adapter and build the delete prompt.
	 */
	private Context context = null;
	
	private MediaPlayer mediaPlayer = null;
	/**
	 * Row position of the record loaded in mediaPlayer, or -1 when none is; taps compare against
	 * it to choose pause, resume or restart, and deletions shift it.
	 */
	private int mediaPlayerPosition = -1;
	private boolean mediaPlayerIsPlay  = false;
	/**
	 * Marks a pause made by a tap; isPlaying() is also false before start and after stop, so only
	 * this flag lets a second tap resume instead of restart.
	 */
	private boolean mediaPlayerIsPause = false;
	
    public CustomDialogWindow(Context context) {
        super(context);
        
        this.context = context;
        
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The no-title feature has to be requested before setContentView; Android rejects feature
        // requests once content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.records_window);
        final TextView windowMessage = (TextView) this.findViewById(R.id.window_empty_message);
        
        final ListView recordsListView = (ListView) this.findViewById(R.id.recordsListView);

        // This one list is handed to the adapter and captured by every listener below, so play
        // flags and removals made here show in the rows once they are drawn again.
        final List<RecordsListViewItem> items_array = AudioRecordEntity.readSavedRecords(context);
        
        final RecordsListViewAdapter recordsArrayAdapter = new RecordsListViewAdapter(context, items_array);
        recordsListView.setAdapter(recordsArrayAdapter);
           
        recordsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	@Override
            public void onItemClick(AdapterView<?> parent, final View v, final int position, long id) {
        		
        		String filePath = items_array.get(position).getFilePath();
        		
        		// Tapping the playing record pauses it, tapping the paused one resumes it,
        		// any other tap starts playing the tapped record from the beginning
        		if (position == mediaPlayerPosition && mediaPlayer.isPlaying() && !mediaPlayerIsPause) {
        			
        			mediaPlayerIsPause = true;
        			mediaPlayer.pause();
        			
                	ImageButton imageButton = (ImageButton)v.findViewById(R.id.item_play);
                    imageButton.setImageResource(R.drawable.ic_action_play);
        			
        		} else if (position == mediaPlayerPosition && !mediaPlayer.isPlaying() && mediaPlayerIsPause) {
                	
        			mediaPlayerIsPause = false;
        			mediaPlayer.start();
                	
                	ImageButton imageButton = (ImageButton)v.findViewById(R.id.item_play);
                    imageButton.setImageResource(R.drawable.ic_action_pause);
                    
        		} else {
        			
	        		// Every row's play flag is rewritten so that only the tapped row is marked
	        		// playing, and each row's icon is switched to match.
	        		for (int i = 0; i < items_array.size(); i++) {
	        			
	        			if (i == position) {
	        				
	        				items_array.get(i).setPlay(true);
	        				
	                    	// For a row scrolled out of view, getViewByPosition returns a newly
	                    	// built detached view, so the icon set here is not seen; the flag set
	                    	// above is what the adapter uses when that row is drawn again.
	                    	ImageButton imageButton = (ImageButton)getViewByPosition(i, recordsListView).findViewById(R.id.item_play);
	                        imageButton.setImageResource(R.drawable.ic_action_pause);
	        				
	        			} else {
	        				
	        				items_array.get(i).setPlay(false);
	        				
	                    	ImageButton imageButton = (ImageButton)getViewByPosition(i, recordsListView).findViewById(R.id.item_play);
	                        imageButton.setImageResource(R.drawable.ic_action_play);
	        			}
	        		}
	        		
	        		// The earlier player is stopped and released before a new one is made, so at
	        		// most one record plays and its resources are freed.
	        		if (mediaPlayer != null) {
	        			
        				mediaPlayerIsPlay  = false;
        	    		mediaPlayerIsPause = false;
        	    		mediaPlayerPosition = -1;
        	    		
        				mediaPlayer.stop();
        	            mediaPlayer.release();
        	            
        	            mediaPlayer = null;
        			}
	        		
	        		mediaPlayer = new MediaPlayer();
	        		
	        		// When playback ends on its own, the state goes back to nothing loaded, so the
	        		// next tap on any row, the same one included, starts from the beginning; v is
	        		// the row tapped to start this playback.
	        		mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer mp) {
							mediaPlayerIsPlay  = false;
	        	    		mediaPlayerIsPause = false;
	        	    		mediaPlayerPosition = -1;
	        	    		
	        	            for (RecordsListViewItem item : items_array) item.setPlay(false);
	        	            
	        	            ImageButton imageButton = (ImageButton)v.findViewById(R.id.item_play);
	                        imageButton.setImageResource(R.drawable.ic_action_play);
						}
	        		});
	        		
	        		// Without mounted external storage the file is opened through a descriptor
	        		// rather than a path; the stream is closed once the player has it.
	        		try {
	        			if (!VoiceChanger.isSDCardAvailable()) {
	        				
	        				FileInputStream fileInputStream = new FileInputStream(filePath);
	            			mediaPlayer.setDataSource(fileInputStream.getFD());
	            			fileInputStream.close();
	            			
	        			} else {
	        				
	        				mediaPlayer.setDataSource(filePath);
	        			}
	            		
						// prepare() is the blocking form, so this tap waits until the file loads
						// or throws.
						mediaPlayer.prepare();
						mediaPlayer.start();
						
						// These are set only after start() returns; the position check below uses
						// this to detect a failed load.
						mediaPlayerIsPlay  = true;
	        			mediaPlayerIsPause = false;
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
	        		if (mediaPlayerPosition != position) {
	        			mediaPlayer.release();
	        			mediaPlayer = null;
	        			items_array.get(position).setPlay(false);
	        			((ImageButton) v.findViewById(R.id.item_play)).setImageResource(R.drawable.ic_action_play);
	        		}
        		}
        	}
        });
        
        recordsListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {  
            @Override  
            public boolean onItemLongClick(AdapterView<?> parent, View v, final int position, long id) {  
	            
            	// The prompt is a separate AlertDialog built on the stored context from the
            	// prompt_window layout; its yes and no buttons each dismiss it themselves.
            	AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

				// get prompt view
				LayoutInflater li = LayoutInflater.from(context);
				View promptsView = li.inflate(R.layout.prompt_window, null);
				
				alertDialogBuilder.setView(promptsView);

				// create alert dialog
				final AlertDialog alertDialog = alertDialogBuilder.create();

				// show it
				alertDialog.show();
				
				TextView windowTitle = (TextView) promptsView.findViewById(R.id.window_title);
				windowTitle.setText("Do you want to delete this record?");
				
				Button yesButton = (Button) promptsView.findViewById(R.id.yesBtn);
				yesButton.setOnClickListener(new View.OnClickListener() { 
					@Override 
					public void onClick(View v) {
                        
                        // A deleted record stops playing; the playing record below it moves up.
                        File file = new File(items_array.get(position).getFilePath());
                        file.delete();
                        // Example: with record 3 playing, deleting record 1 moves the playing
                        // record to 2, so a later tap on its new row still pauses it.
                        if (position == mediaPlayerPosition) {
                        	mediaPlayerPosition = -1;
                        	mediaPlayer.release();
                        	mediaPlayer = null;
                        } else if (position < mediaPlayerPosition) {
                        	mediaPlayerPosition--;
                        }
                        
                        // Removing the item from the shared list and notifying the adapter
                        // refreshes the rows; the file is deleted first, while its path is still
                        // in the list.
                        items_array.remove(position);
                        recordsArrayAdapter.notifyDataSetChanged();
                        alertDialog.dismiss();
                        
                        // Deleting the last record brings back the empty message, just as the
                        // check at the end of onCreate does for an empty list at creation.
                        if (items_array.size() == 0)
                        	windowMessage.setVisibility(View.VISIBLE);
                	}
				});
				
				Button noButton = (Button) promptsView.findViewById(R.id.noBtn);
				noButton.setOnClickListener(new View.OnClickListener() { 
					@Override 
					public void onClick(View v) {
						alertDialog.dismiss();
                	}
				});
	          
                // The long press is consumed, so it does not also play the record.
                return true;  
            }  
        }); 
        
        if (items_array.size() == 0)
        	windowMessage.setVisibility(View.VISIBLE);
    }
    
    /**
     * Returns the on-screen row for pos when it is visible, or else a new detached row built by
     * the adapter. Example: a first visible position of 3 with 4 children gives a last of 6, so
     * pos 5 maps to child 2 and pos 8 is built fresh.
     */
    public View getViewByPosition(int pos, ListView listView) {
        final int firstListItemPosition = listView.getFirstVisiblePosition();
        final int lastListItemPosition = firstListItemPosition + listView.getChildCount() - 1;

        if (pos < firstListItemPosition || pos > lastListItemPosition ) {
            return listView.getAdapter().getView(pos, null, listView);
        } else {
            final int childIndex = pos - firstListItemPosition;
            return listView.getChildAt(childIndex);
        }
    }
    
    @Override
    protected void onStop() {
    	// Stopping the dialog ends playback and frees the player so sound does not outlive the
    	// window; the flags and the position are left as they are.
    	if (mediaPlayer != null) {
			
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
		}
    	
    	super.onStop();
    }
}
