/*
 * Downloads an advertisement page, uses Jsoup to pull out each entry's title, link, image address
 * and version, and stores the list in the "advertising" SharedPreferences only when that version
 * beats the stored one. fetch drives the chain: parseAds, then saveAds, then the LoadCallback. The
 * items and version fields are filled by parseAds and read by saveAds. loadAds reads the persisted
 * list back on its own, without needing a fetch first.
 */
package com.calmelin.advertising;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

import com.calmelin.net.http.HttpRequest;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

public class AdLoader {
	private HttpRequest task;
	
	private LoadCallback listener;
	
	/**
	 * Filled by parseAds and handed whole to saveAds.
	 */
	private List<AdItem> items = new ArrayList<AdItem>();
	
	/**
	 * Version taken from the last parsed element; saveAds compares it with the stored one.
	 */
	private float version = 0;
	
	private Context ctx;
	
	public AdLoader(Context context, LoadCallback callback) {
		ctx = context;
		listener = callback;
	}
	
	private boolean parseAds(String output, String url) {
		try {
			// Each matched element overwrites version, so the last element's value is the one
			// saved; when nothing matches, items is unchanged and the method still returns true.
			for (Element element : Jsoup.parse(output).getElementsByTag("")) {
				version = Float.parseFloat(element.attr("version"));
				
				Element ahref = element.getElementsByTag("").get(0);
				String title = ahref.text();
				String linkUrl = ahref.attr("href");
				
				//the image source is resolved relative to the directory of the fetched address.
				String imageUrl = url.substring(0, url.lastIndexOf("/") + 1) + 
						element.getElementsByTag("img").get(0).attr("src");
				
				// The image prefix keeps everything up to the last slash, so url "ads/list.html"
				// with src "a.png" gives "ads/a.png"; a url with no slash leaves src alone.
				items.add(new AdItem(title, imageUrl, linkUrl));
			}
			return true; 
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		// Any failure, such as a missing child tag or a non-numeric version, lands here; items
		// added before the failure stay in the list.
		return false;
	}
	
	private boolean saveAds(List<AdItem> ads, float version) {
		SharedPreferences pref = ctx.getSharedPreferences("advertising",
				Context.MODE_PRIVATE);
		// A missing stored version reads as 0, so on first use a page version of 0 or less is
		// never saved.
		float pre_version = pref.getFloat("version", 0);
		if (this.version <= pre_version) {
			return false;
		}
		
		SharedPreferences.Editor editor = pref.edit();
		// Clearing first drops keys left behind by a longer earlier list.
		editor.clear();
		// Stored layout is count plus titleN, imageN and linkN for N from 0 to count minus 1.
		editor.putInt("count", ads.size());
		editor.putFloat("version", version);
		for (int i = 0; i < ads.size(); i++) {
			editor.putString("title" + i, ads.get(i).title);
			editor.putString("image" + i, ads.get(i).imageUrl);
			editor.putString("link" + i, ads.get(i).linkUrl);
		}
		
		// commit writes synchronously, so loadAds sees the new list once this returns.
		editor.commit();
		
		return true;
	}
	
	public List<AdItem> loadAds() {
		List<AdItem> ads = new ArrayList<AdItem>();
		SharedPreferences pref = ctx.getSharedPreferences("advertising",
				Context.MODE_PRIVATE);
		// With nothing stored, count is 0 and an empty list comes back; a missing key yields a
		// null field.
		int count = pref.getInt("count", 0);
		for (int i = 0; i < count; i++) {
			String title = pref.getString("title" + i, null);
			String image = pref.getString("image" + i, null);
			String link = pref.getString("link" + i, null);
			AdItem item = new AdItem(title, image, link);
			ads.add(item);
		}
		
		return ads;
	}
	
	public void fetch(final String url) {
		// The request and its callback are built once and reused by every later call.
		if (task == null) {
			task = new HttpRequest("", new HttpRequest.HttpCallback() {

				@Override
				public void onResult(boolean success, String output) {
					boolean result = false;
					if (success && output != null) {
						result = parseAds(output, url);
						if (result) {
							result = saveAds(items, version);
						}
					}
					// True only when the request succeeded with output, parsing succeeded, and the
					// version was newer than the stored one.
					listener.onResult(result);
				}
			});
		}
		
		task.execute(new String[] {url});
	}
	
	public interface LoadCallback {
		public void onResult(boolean result);
	}
}
