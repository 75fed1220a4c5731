/*
 * Resolves colors and bitmaps either from the app's own resources or from a custom theme zip whose
 * path is stored in shared preferences. The constructor reads the preferences once to set
 * useDefaultTheme and themePath, and getInstance keeps one shared instance. Color lookups parse
 * colors.xml from the zip once and keep its color nodes. Bitmap lookups go through the shared
 * BitmapCache, then the zip, then bundled drawables, and finally the launcher icon. All zip reads
 * go through openThemeEntry, which opens the zip once and keeps it open.
 */
package com.calmelin.remotecontrol.theme;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.calmelin.display.BitmapCache;
import com.calmelin.utils.CommonUtils;
import com.quanma.smarthome.R;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * 主题管理类
 *
 */
public class ThemeManager {

	/**
	 * getInstance creates this on its first call and returns it afterwards; the constructor is the
	 * only place the preferences are read.
	 */
	public static ThemeManager instance;
	/**
	 * 当前主题路径
	 */
	public String themePath;

	/**
	 * 是否使用默认主题
	 */
	public boolean useDefaultTheme;

	/**
	 * 自定义主题zip对象
	 */
	private ZipFile themeZip;

	/**
	 * 上下文对象
	 */
	private Context context;

	/**
	 * 主题颜色列表
	 */
	private NodeList colorNodes;

	/**
	 * 本类是否支持记录日志
	 */
	private final boolean enabled = true;
	private final String logTag = "ThemeManager";

	public BitmapCache bitmapCache;

	public ThemeManager(Context context) {
		this.context = context;
		SharedPreferences preferences = context.getSharedPreferences(
				context.getResources().getString(R.string.company_prefix)
						+ "ThemeInfo",
				Context.MODE_PRIVATE);
		// themePath is still null at this point, so only ThemeIndex decides: the default theme is
		// used exactly when no ThemeIndex is stored.
		useDefaultTheme = (preferences.getInt("ThemeIndex", -1) == -1)
				&& (themePath == null) ? true : false;
		// 自定义主题地址
		themePath = preferences.getString("ThemePath", null);
		// 如果主题的zip文件路径不存在，则只保留zip文件的名字，在用户自定义存储路径的theme目录下查找
		if (themePath != null && !new File(themePath).exists()) {
			// Keeps only the file name and looks for it in the storage path's theme folder; a
			// stored path ending in /x/blue.zip is retried as <storage>/theme/blue.zip, and the
			// old path is kept if that file is missing too.
			String[] a = themePath.split("/");
			String name = a[a.length - 1];
			String newThemePath = CommonUtils.getStoragePath(false, context)
					+ "/theme/" + name;
			if (new File(newThemePath).exists()) {
				themePath = newThemePath;
			}

		}
		bitmapCache = BitmapCache.getInstance();

	}

	private Bitmap decodeThemeBitmap(String name, String path) {
		InputStream input = openThemeEntry(name, path);
		if (input != null) {
			try {
				return new BitmapDrawable(input).getBitmap();
			} finally {
				try { input.close(); } catch (IOException e) { e.printStackTrace(); }
			}
		}
		return null;
	}

	/**
	 * Closes the stream even when decoding throws; BitmapFactory returns null for data it cannot
	 * decode.
	 */
	private static Bitmap decodeAndClose(InputStream in) {
		try {
			return BitmapFactory.decodeStream(in);
		} finally {
			try { in.close(); } catch (IOException e) { e.printStackTrace(); }
		}
	}

	/**
	 * 主题管理器实例
	 */
	public static ThemeManager getInstance(Context context) {
		// Later calls return the first instance and ignore their context argument. It keeps the
		// application context, not the calling Activity.
		if (instance == null) {
			instance = new ThemeManager(context.getApplicationContext());
		}
		return instance;
	}

	/**
	 * 打开主题文件，按不带扩展名的文件名匹配zip中的条目
	 * 
	 * @param name
	 *            名字
	 * @param path
	 *            路径
	 */
	private InputStream openThemeEntry(String name, String path) {
		if (name == null || path == null) {
			return null;
		}
		InputStream input = null;
		try {
			// The zip is opened on first use and kept open, so later calls use it whatever path
			// they pass.
			if (themeZip == null) {
				themeZip = new ZipFile(path);
			}
			Enumeration<? extends ZipEntry> mEnum = themeZip.entries();
			while (mEnum.hasMoreElements()) {
				final ZipEntry entry = mEnum.nextElement();
				if (!entry.isDirectory()) {
					String[] s = entry.getName().split("/");
					// Both sides are compared up to their first dot, ignoring folders: entry
					// img/power.png and name power.jpg both become power. The first matching entry
					// in zip order wins.
					String n = s[s.length - 1].split("\\.")[0];
					name = name.split("\\.")[0];
					if (n != null) {
						if (name.equals(n)) {
							input = themeZip.getInputStream(entry);
							return input;
						}
					}
				}
			}
		} catch (IOException ex) {
			ex.printStackTrace();
			return null;
		}
		return null;

	}

	/**
	 * 通过键获取颜色值
	 * 
	 * @param key
	 * @param defaultColor
	 */
	public int getColor2(String key, int defaultColor) {
		if (key == null) {
			return defaultColor;
		}

		if (useDefaultTheme) {
			// An unknown key gives id 0, for which defaultColor is returned.
			int resId = context.getResources().getIdentifier(key, "color",
					context.getPackageName());
			if (resId == 0) {
				return defaultColor;
			}
			return context.getResources().getColor(resId);
		} else {// 获取自定义主题

			// colors.xml is parsed once and its color nodes are kept; if it is missing or fails to
			// parse, colorNodes stays null and the next call tries again.
			if (colorNodes == null) {

				InputStream input = openThemeEntry("colors.xml", themePath);
				if (input != null) {
					try {
						DocumentBuilderFactory fac = DocumentBuilderFactory
								.newInstance();
						// 禁止DOCTYPE声明，防止外部实体注入；不支持该特性的解析器忽略
						try {
							fac.setFeature(
									"http://apache.org/xml/features/disallow-doctype-decl",
									true);
						} catch (ParserConfigurationException ignored) {
						}
						DocumentBuilder documentBuilder = fac
								.newDocumentBuilder();
						Document document = documentBuilder.parse(input);
						Element element = document.getDocumentElement();
						NodeList list = element
								.getElementsByTagName("color");
						colorNodes = list;
					} catch (ParserConfigurationException e) {
						e.printStackTrace();
					} catch (SAXException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			if (colorNodes != null) {
				for (int i = 0; i < colorNodes.getLength(); i++) {
					// 第一个属性为颜色名，节点文本为"#"开头的十六进制颜色值
					String keyValue;
					// The first attribute is taken whatever its name. The text after the leading
					// '#' goes to hexToInt, so '#FF3300' passes 'FF3300', and the first node whose
					// name matches wins.
					keyValue = colorNodes.item(i).getAttributes().item(0)
							.getNodeValue();
					if (keyValue != null && keyValue.equals(key)) {
						return CommonUtils.hexToInt(colorNodes.item(i)
								.getFirstChild().getNodeValue()
								.substring(1));
					}
				}
			}
			return defaultColor;
		}
	}

	//cache bitmap in memory
	public Bitmap getBitmap2(boolean onLine, String bitmapName) {
		if (bitmapName == null) {
			return null;
		}

		// For a custom-theme instance, bundled drawables get the default_ prefix so they do not
		// share cache keys with that theme's zip bitmaps.
		String keyPrefix = (useDefaultTheme || onLine) ? "" : "default_";
		Bitmap bitmap = bitmapCache.getBitmap(keyPrefix + bitmapName);
		if (bitmap == null) {
			if (useDefaultTheme || !onLine) {// default
				if(enabled){
					Log.d(logTag, "Get default theme");
				}
				bitmapName=bitmapName.split("\\.")[0];
				// Resource names carry no extension. An unknown name gives id 0, openRawResource
				// then throws, and the exception is caught so bitmap stays null.
				int resId = context.getResources().getIdentifier(bitmapName,
						"drawable", context.getPackageName());
				try {
					bitmap=decodeAndClose(context.getResources().openRawResource(resId));
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else {
				if(enabled){
					Log.d(logTag, "Theme path:"+themePath+",name:"+bitmapName);
				}
				// For a custom theme online, the zip is tried first and the bundled drawable of
				// the same name is the fallback.
				bitmap=decodeThemeBitmap(bitmapName, themePath);
				if(bitmap==null){
					if(enabled){
						Log.d(logTag, "Theme not found");
					}
					bitmapName=bitmapName.split("\\.")[0];
					int resId = context.getResources().getIdentifier(bitmapName,
							"drawable", context.getPackageName());
					try {
						bitmap=decodeAndClose(context.getResources().openRawResource(resId));
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			if (bitmap != null) {
				bitmapCache.putBitmap(keyPrefix + bitmapName, bitmap);
			}else{
				// When neither source has the image the launcher icon is returned; it is not
				// cached, so each such call decodes it again.
				bitmap=decodeAndClose(context.getResources().openRawResource(R.drawable.ic_launcher));
			}
		}
		
		return bitmap;
	}

	/**
	 * 根据图片名获取Drawable对象
	 * 
	 * @param onLine
	 *            为false时使用默认主题
	 * @param drawableName
	 *            图片名
	 */
	public Drawable getDrawable(boolean onLine, String drawableName) {
		Bitmap b = getBitmap2(onLine, drawableName);
		// Passing the resources lets the drawable scale for screen density; a null drawableName
		// yields a drawable with no bitmap.
		return new BitmapDrawable(context.getResources(), b);
	}

}
