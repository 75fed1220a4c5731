/*
 * Plain mutable record of one advertisement's title, image address and link.
 */
package com.calmelin.advertising;

public class AdItem {
	public String title;
	public String imageUrl;
	public String linkUrl;
	
	public AdItem(String title, String imageUrl, String linkUrl) {
		this.title = title;
		this.imageUrl = imageUrl;
		this.linkUrl = linkUrl;
	}
}
