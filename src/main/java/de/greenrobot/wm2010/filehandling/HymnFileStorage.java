/*
 * Maps each country to an mp3 file, named by its mp3 identifier, in a folder under the app's files
 * directory. It checks for, deletes and bulk-clears those files, keeping each Country's on-disk
 * flag in step when deleting.
 */
package de.greenrobot.wm2010.filehandling;

import android.content.Context;

import de.greenrobot.MyLog;
import de.greenrobot.wm2010.model.Country;

import java.io.File;
import java.util.ArrayList;

public class HymnFileStorage {
	private final Context context;
	private File path;

	public HymnFileStorage(Context context) {
		this.context = context;
		File filesDir = context.getFilesDir();
		path = new File(filesDir, "wm2010nations");
		// mkdirs returns false when the folder already exists or cannot be made, so the log
		// appears only when the folder is newly created.
		boolean success = path.mkdirs();
		if (success) {
			MyLog.d("Path created for hymnes");
		}
	}

	public boolean exists(Country country) {
		return fileFor(country).exists();
	}

	public boolean delete(Country country) {
		File file = fileFor(country);
		boolean deletionResult = file.delete();
		// The flag is cleared even when the file delete fails.
		country.setMp3OnDisk(false);
		return deletionResult;
	}

	/**
	 * Walks the cached country list, so flag changes show up in that shared list. Countries not
	 * flagged as on disk are skipped; the result is false if any delete fails.
	 */
	public boolean deleteAllHymns() {
		boolean answer = true;
		ArrayList<Country> countryList = CountryXmlParser.getCountryList(context);
		for (Country country : countryList) {
			if (country.isMp3OnDisk() && !delete(country)) {
				answer = false;
			}
		}
		return answer;
	}

	public File fileFor(Country country) {
		File file = new File(path, country.getMp3Identifier() + ".mp3");
		return file;
	}
}
