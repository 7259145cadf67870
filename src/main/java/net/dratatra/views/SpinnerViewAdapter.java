package net.dratatra.views;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Адаптер спинера эффектов: каждая строка - это TextView из переданного layout
 */
public class SpinnerViewAdapter extends ArrayAdapter<String> {

	/**
	 * Конструктор класса
	 * @param context Контекст приложения
	 * @param layout layout строки спинера (TextView)
	 * @param items Названия эффектов
	 */
	public SpinnerViewAdapter(Context context, int layout, String[] items) {
		// With this constructor ArrayAdapter puts each item's text into the layout's root, which
		// must itself be a TextView.
		super(context, layout, items);
	}
}
