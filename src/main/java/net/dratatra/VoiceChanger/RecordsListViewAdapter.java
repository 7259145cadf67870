/*
 * Builds each row of the records list from a RecordsListViewItem, showing its name, date and
 * duration, with a play or pause icon chosen from its play flag. CustomDialogWindow passes in its
 * own list and changes that list and the flags; this adapter then redraws the rows from them.
 */
package net.dratatra.VoiceChanger;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import net.dratatra.views.RecordsListViewItem;

public class RecordsListViewAdapter extends ArrayAdapter<RecordsListViewItem> {
	private final Context context;
	private final List<RecordsListViewItem> list;

	/**
	 * Filled for each row and set as the row's tag; getView never reads it back.
	 */
	static class ViewHolder {
		protected TextView text_title;
		protected TextView text_date;
		protected TextView text_duration;
		protected ImageButton playBtn;
		protected ImageView logo_img;
		protected int position;
	}

	public RecordsListViewAdapter(Context context, List<RecordsListViewItem> list) {
		// ArrayAdapter keeps this same list, so removals made by the dialog show up after
		// notifyDataSetChanged.
		super(context, R.layout.records_list_row, list);
		this.context = context;
		this.list = list;
	}

	@Override
	public View getView(final int position, View view, ViewGroup parent) {
		
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		
		// A new row is inflated on every call and the recycled view passed in is ignored, so each
		// call returns a separate view; that is why the dialog's getViewByPosition gets a detached
		// row for positions off screen.
		view = inflater.inflate(R.layout.records_list_row, null);
		
		final ViewHolder viewHolder = new ViewHolder();
		
		viewHolder.text_title = (TextView) view.findViewById(R.id.item_title);
		viewHolder.text_title.setText(list.get(position).getName());
		
		viewHolder.text_date = (TextView) view.findViewById(R.id.item_date);
		viewHolder.text_date.setText(list.get(position).getDate());
		
		viewHolder.text_duration = (TextView) view.findViewById(R.id.item_duration);
		viewHolder.text_duration.setText(list.get(position).getDuration());
		
		viewHolder.playBtn = (ImageButton) view.findViewById(R.id.item_play);
		// A focusable button inside a row would take the touch and block the ListView item click,
		// which the dialog uses for play and pause.
		viewHolder.playBtn.setFocusable(false);
		
		viewHolder.logo_img = (ImageView) view.findViewById(R.id.item_logo);

		view.setTag(viewHolder);
		// The button is tagged with its item and shows its play flag, also in rows redrawn by
		// scrolling.
		viewHolder.playBtn.setTag(list.get(position));
		viewHolder.playBtn.setImageResource(list.get(position).isPlay() ? R.drawable.ic_action_pause : R.drawable.ic_action_play);
		
		return view;
	}
}
