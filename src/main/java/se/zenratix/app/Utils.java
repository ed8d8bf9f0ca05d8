/*
 * Static helpers for the status bar height, string resources by id or by name, screen and window
 * sizes, dp conversion, formatting Unix-second timestamps in Stockholm time, and reading or
 * writing whole files as UTF-8. The file and stream readers print the stack trace and return null
 * instead of throwing. The date and time formatters are shared static instances, and each call
 * sets the Stockholm zone before it formats.
 */
package se.zenratix.app;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;
import android.util.TypedValue;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Utils {
	private static final SimpleDateFormat mDateFormat = new SimpleDateFormat("yy/MM/dd", Locale.US);
	private static final SimpleDateFormat mTimeFormat = new SimpleDateFormat("HH:mm", Locale.US);
	private static final TimeZone mTimeZone = TimeZone.getTimeZone("Europe/Stockholm");

	public static int getStatusBarOffset(Context context) {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			return 0;
		}

		int result = 0;
		// Looks up the system dimension by name in the "android" package; when it is not found the
		// identifier is 0 and the offset stays 0.
		int resourceId = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			result = context.getResources().getDimensionPixelSize(resourceId);
		}
		return result;
	}

	public static String getStringResource(Context context, int resId) {
		return context.getResources().getString(resId);
	}

	public static String getStringResourceByStringId(Context context, String id) {
		Resources res = context.getResources();
		// Resolves a name such as "drawer_item_login" to a string id in this app's package at run
		// time.
		int resId = res.getIdentifier(id, "string", context.getPackageName());
		return res.getString(resId);
	}

	public static Point getScreenSize(Context context) {
		WindowManager wm = (WindowManager)
			context.getSystemService(Context.WINDOW_SERVICE);

		Display display = wm.getDefaultDisplay();
		Point size = new Point();
		display.getSize(size);

		return size;
	}

	/**
	 * Reads the decor view's current size, which is 0 by 0 until the view has been laid out.
	 */
	public static Point getWindowSize(Activity activity) {
		View decorView = activity.getWindow().getDecorView();

		Point size = new Point();
		size.x = decorView.getWidth();
		size.y = decorView.getHeight();

		return size;
	}

	/**
	 * For example, 10 dp at density 2.0 gives 20.0 px.
	 */
	public static float convertDpToPx(Resources resources, int dp) {
		return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, resources.getDisplayMetrics());
	}

	public static String dateFormatTimestamp(int timestamp) {
		// Seconds become milliseconds. The cast to long comes first so the product cannot overflow
		// int; 1500000000 * 1000 is far beyond the int range.
		Date date = new Date(((long) timestamp) * 1000);
		mDateFormat.setTimeZone(mTimeZone);
		return mDateFormat.format(date);
	}

	public static String timeFormatTimestamp(int timestamp) {
		Date date = new Date(((long) timestamp) * 1000);
		mTimeFormat.setTimeZone(mTimeZone);
		return mTimeFormat.format(date);
	}

	/**
	 * Returns null when the file is missing or cannot be opened; otherwise it returns the whole
	 * contents decoded as UTF-8.
	 */
	public static String readUtf8File(File file) {
		if (!file.exists()) {
			return null;
		}

		String data = null;
		try {
			InputStream in = new FileInputStream(file);
			data = readUtf8StringFromInputStream(in);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}

		return data;
	}

	/**
	 * Replaces the file's contents with the data encoded as UTF-8; an IOException is printed and
	 * ignored.
	 */
	public static void writeUtf8File(File file, String data) {
		try {
			FileOutputStream out = new FileOutputStream(file);
			byte[] dataBytes   = data.getBytes("UTF-8");
			out.write(dataBytes);
			out.close();

		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public static String readUtf8RawResource(Context context, int resId) {
		Resources resources = context.getResources();
		InputStream in_s = resources.openRawResource(resId);
		return readUtf8StringFromInputStream(in_s);
	}

	public static String readUtf8StringFromInputStream(InputStream in) {
		byte[] buffer = null;

		try {
			// Reads once into a buffer sized by available() and closes the stream here, so callers
			// must not use the stream afterwards.
			buffer = new byte[in.available()];
			in.read(buffer);
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (buffer == null) {
			return null;
		}

		try {
			return new String(buffer, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		return null;
	}
}
