/*
 * Builds the country list from the bundled countries XML resource once and caches it in static
 * fields, so later calls return the same list objects. Each country element supplies the name and
 * mp3 identifier. Its text supplies the hymn text. A HymnFileStorage lookup records whether that
 * mp3 is already on disk.
 */
package de.greenrobot.wm2010.filehandling;

import android.content.Context;
import android.content.res.XmlResourceParser;

import de.greenrobot.MyLog;
import de.greenrobot.wm2010.R;
import de.greenrobot.wm2010.model.Country;

import org.xmlpull.v1.XmlPullParser;

import java.util.ArrayList;

public class CountryXmlParser {
	private static ArrayList<Country> countryList;
	/**
	 * Set only after a full parse succeeds; after a failure it stays false, so the next call
	 * parses again.
	 */
	private static boolean isInitialized = false;

	public static ArrayList<Country> getCountryList(Context c) {
		if (isInitialized) {
			return countryList;
		} else {
			countryList = new ArrayList<Country>();
			XmlResourceParser parser = c.getResources().getXml(
					R.xml.countries);

			try {
				Country country;
				HymnFileStorage hymnFileStorage = new HymnFileStorage(c);
				// create a new instance for country
				country = new Country();

				while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
					if (parser.getEventType() == XmlPullParser.START_TAG) {
						String name = parser.getName();
						if (name.equals("country")) {
							// Attributes are read by position, the first as name and the second as
							// mp3 identifier, so their order in the XML matters.
							name = parser.getAttributeValue(0);
							String mp3 = parser.getAttributeValue(1);
							country.setName(name);
							country.setMp3Identifier(mp3);
							boolean inTheFileSystem = hymnFileStorage.exists(country);
							country.setMp3OnDisk(inTheFileSystem);
						}
					} else if (parser.getEventType() == XmlPullParser.TEXT) {
						String hymnText = parser.getText();
						country.setHymnText(hymnText);
						// A country joins the list when its text arrives, so an element without
						// text is never added.
						countryList.add(country);
					} else if (parser.getEventType() == XmlPullParser.END_TAG) {
						// Any closing tag starts a fresh Country, so the next element cannot
						// overwrite one already in the list.
						country = new Country();
					}
					parser.next(); // hier muss nun jeweils noch next() gerufen
									// werden
				}
				isInitialized = true;
			} catch (Exception e) {
				MyLog.e("Error parsing countries.xml", e);
				// Callers get null here rather than a partly filled list.
				return null;
			} finally {
				parser.close();
			}

			return countryList;

		}
	}

}
