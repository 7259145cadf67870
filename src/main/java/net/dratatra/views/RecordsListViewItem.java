/*
 * Mutable holder for one row of the saved-records list. Each field is a display-ready string set
 * through its setter, with no checks, and stays null until it is set.
 */
package net.dratatra.views;

/**
 * Элемент списка сохраненных записей: имя, дата, длительность, путь к файлу и воспроизводится ли он
 */
public class RecordsListViewItem {
	private String name;
	private String date;
	private String duration;
	private String filePath;
	/**
	 * This flag is only stored here; nothing in this class reads or changes it.
	 */
	private boolean play;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getDate() {
		return date;
	}

	public void setDate(String date) {
		this.date = date;
	}

	public String getDuration() {
		return duration;
	}

	public void setDuration(String duration) {
		this.duration = duration;
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public boolean isPlay() {
		return play;
	}

	public void setPlay(boolean play) {
		this.play = play;
	}
}
