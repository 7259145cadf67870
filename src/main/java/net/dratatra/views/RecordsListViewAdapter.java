/*
 * Fills the recordings list: each row is inflated fresh from records_list_row, and its title,
 * date, duration texts and play icon are taken from the RecordsListViewItem at that position in
 * the list. The adapter keeps the same list object the caller passed, so when the caller changes
 * that list and notifies the adapter, rows are rebuilt from the changed items.
 */
package net.dratatra.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import net.dratatra.VoiceChanger.R;

/**
 * Класс адаптера для заполнения списка результатов записи
 */
public class RecordsListViewAdapter extends ArrayAdapter<RecordsListViewItem> {
    /**
     * Same list that is handed to the ArrayAdapter superclass; getView reads items from it by
     * position.
     */
    private final List<RecordsListViewItem> recordsList;
    private final Context context;

    /**
     * Конструктор класса
     *
     * @param context     Контекст приложения
     * @param recordsList Список с записями
     */
    public RecordsListViewAdapter(Context context, List<RecordsListViewItem> recordsList) {
        super(context, R.layout.records_list_row, recordsList);
        this.recordsList = recordsList;
        this.context = context;
    }

    /**
     * Метод заполнения списка
     *
     * @param position Номер позиции
     * @param convertView Переиспользуемое представление (не используется)
     * @param parent Родительская вьюшка
     * @return View
     */
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A new row is inflated on every call and convertView is ignored, so each row's views and
        // holder are built from scratch.
        View rowView = inflater.inflate(R.layout.records_list_row, null);
        ViewHolder viewHolder = new ViewHolder();

        viewHolder.position = position;
        viewHolder.recordName = (TextView) rowView.findViewById(R.id.item_title);
        viewHolder.recordName.setText(recordsList.get(position).getName());
        viewHolder.recordDate = (TextView) rowView.findViewById(R.id.item_date);
        viewHolder.recordDate.setText(recordsList.get(position).getDate());
        viewHolder.recordDuration = (TextView) rowView.findViewById(R.id.item_duration);
        viewHolder.recordDuration.setText(recordsList.get(position).getDuration());
        viewHolder.playButton = (ImageButton) rowView.findViewById(R.id.item_play);
        // Keeping the button unfocusable lets a tap on the row reach the list's item click
        // listener, which is where playback is handled.
        viewHolder.playButton.setFocusable(false);
        viewHolder.recordIcon = (ImageView) rowView.findViewById(R.id.item_logo);

        rowView.setTag(viewHolder);
        viewHolder.playButton.setTag(recordsList.get(position));
        // The icon follows the record's play flag, so a row rebuilt by scrolling keeps it.
        viewHolder.playButton.setImageResource(recordsList.get(position).isPlay() ? R.drawable.ic_action_pause : R.drawable.ic_action_play);

        return rowView;
    }

    /**
     * Holds the looked-up child views of one row together with its list position; it is stored as
     * the row's tag.
     */
    static class ViewHolder {
        protected int position;
        protected TextView recordName;
        protected TextView recordDate;
        protected TextView recordDuration;
        protected ImageButton playButton;
        protected ImageView recordIcon;
    }
}
