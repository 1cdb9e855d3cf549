/*
 * Supplies the country rows for a list view. The country list is loaded once in the constructor
 * from CountryXmlParser. Each row shows a small flag, the country name, and a marker for whether
 * the hymn mp3 is on disk. Rows are recycled through a ViewHolder kept in the view's tag, so the
 * three child views are looked up only when a row is first inflated.
 */
package de.greenrobot.wm2010.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.greenrobot.wm2010.R;
import de.greenrobot.wm2010.filehandling.CountryXmlParser;
import de.greenrobot.wm2010.model.Country;

import java.util.ArrayList;

public class ImageAdapter extends BaseAdapter {
	private Context mContext;
	private ArrayList<Country> countryList;

	public ImageAdapter(Context c) {
		mContext = c;
		countryList = CountryXmlParser.getCountryList(c);
	}

	public int getCount() {
		return countryList.size();
	}

	public Object getItem(int position) {
		// getItemId always returns -1, so getItem always returns null and never loads a drawable.
		int imageResourceId = (int) getItemId(position);
		return (imageResourceId == -1 ? null : mContext.getResources()
				.getDrawable(imageResourceId));
	}

	public long getItemId(int position) {
		return -1;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView != null) {
			holder = (ViewHolder) convertView.getTag();
		}
		// Covers both a null convertView and a recycled view without a ViewHolder tag; in either
		// case a fresh row is inflated.
		if (!(holder instanceof ViewHolder)) {
			LayoutInflater li = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = li.inflate(R.layout.country_list_item, null);
			holder = createHolder(convertView);
			convertView.setTag(holder);
		}

		Country country = countryList.get(position);
		String countryImage = country.getMp3Identifier();
		// The drawable name is built from the identifier, for example "BRA" becomes "bra_small".
		countryImage = countryImage.toLowerCase();
		countryImage = countryImage + "_small";

		// Resources.getIdentifier returns 0 when no drawable with that name exists.
		int flagImageId = mContext.getResources().getIdentifier(countryImage,
				"drawable", mContext.getApplicationContext().getPackageName());

		holder.countryFlag.setImageResource(flagImageId);
		holder.countryName.setText(country.getName());

		if (country.isMp3OnDisk()) {
			holder.hymnLoaded.setVisibility(View.VISIBLE);
		} else {
			// This branch is needed because a recycled row may still have VISIBLE left over from
			// an earlier country; INVISIBLE keeps the row layout the same.
			holder.hymnLoaded.setVisibility(View.INVISIBLE);
		}

		return convertView;
	}

	private ViewHolder createHolder(View convertViews) {
		ViewHolder holder = new ViewHolder();
		holder.countryFlag = (ImageView) convertViews
				.findViewById(R.id.ImageViewFlagSmall);
		holder.countryName = (TextView) convertViews
				.findViewById(R.id.TextViewCountryNameList);
		holder.hymnLoaded = (ImageView) convertViews
				.findViewById(R.id.ImageViewHymnLoaded);
		return holder;
	}

	static class ViewHolder {
		ImageView countryFlag;
		TextView countryName;
		ImageView hymnLoaded;
	}
}
