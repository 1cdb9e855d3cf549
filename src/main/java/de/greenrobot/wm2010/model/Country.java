/*
 * Plain data holder for one country: its display name, hymn text, an identifier that ImageAdapter
 * turns into a small flag drawable name, and whether its mp3 is on disk.
 */
package de.greenrobot.wm2010.model;

public class Country {

	private String hymnText;
	private String name;
	private String mp3Identifier;
	/**
	 * Stays false until set; ImageAdapter shows the hymn-loaded icon only when it is true.
	 */
	private boolean mp3OnDisk = false;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getHymnText() {
		return hymnText;
	}

	public void setHymnText(String hymnText) {
		this.hymnText = hymnText;
	}

	public String getMp3Identifier() {
		return mp3Identifier;
	}

	public void setMp3Identifier(String mp3Identifier) {
		this.mp3Identifier = mp3Identifier;
	}

	public boolean isMp3OnDisk() {
		return mp3OnDisk;
	}

	public void setMp3OnDisk(boolean mp3OnDisk) {
		this.mp3OnDisk = mp3OnDisk;
	}

	@Override
	public String toString() {
		// Leaves out mp3OnDisk.
		return "Country [hymnText=" + hymnText + ", name=" + name
				+ ", mp3Identifier=" + mp3Identifier + "]";
	}
}
