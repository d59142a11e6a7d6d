/*
 * Robolectric tests of GetEXIF and FormatterTime. exifConversions writes EXIF tags into a
 * generated JPEG in the cache directory and checks each converted field. timeTexts builds times
 * around the real current day and checks the day and clock labels it gets back.
 */
package com.evriza.photoflow;

import android.media.ExifInterface;

import com.evriza.photoflow.config.GetEXIF;
import com.evriza.photoflow.tools.FormatterTime;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;

import static org.junit.Assert.*;

/** Rules of the new photo and the flow lists: GetEXIF's conversions and FormatterTime's texts. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExifTimeRulesTest {

	@Test
	public void exifConversions() throws Exception {
		File dir = RuntimeEnvironment.getApplication().getCacheDir();
		GetEXIF reader = new GetEXIF(RuntimeEnvironment.getApplication());
		File pic = Seed.jpegFile(dir, "exif.jpg", 64, 48);
		String path = pic.getPath();

		// orientation → quarter turns; flips count as none
		int[] tags = {ExifInterface.ORIENTATION_NORMAL, ExifInterface.ORIENTATION_ROTATE_90,
				ExifInterface.ORIENTATION_ROTATE_180, ExifInterface.ORIENTATION_ROTATE_270,
				ExifInterface.ORIENTATION_FLIP_HORIZONTAL};
		// Rotations of 90, 180 and 270 degrees map to 1, 2 and 3, and a horizontal flip maps to 0.
		String[] turns = {"0", "1", "2", "3", "0"};
		for (int i = 0; i < tags.length; i++) {
			// The same file is rewritten each round, so each read sees only the orientation just
			// saved.
			ExifInterface exif = new ExifInterface(path);
			exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(tags[i]));
			exif.saveAttributes();
			assertEquals("tag " + tags[i], turns[i], reader.getEXIF(path, 0).get("orientation"));
		}

		// GPS rationals and refs → signed decimal degrees; the other fields
		ExifInterface exif = new ExifInterface(path);
		// Degrees, minutes and seconds are given as rationals: 33 + 51/60 + 36/3600 = 33.86, made
		// negative by the S ref. Longitude is 70 + 30/60 = 70.5, made negative by the W ref.
		exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, "33/1,51/1,3600/100");
		exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "S");
		exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, "70/1,30/1,0/1");
		exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "W");
		exif.setAttribute(ExifInterface.TAG_DATETIME, "2016:05:08 14:30:05");
		// An exposure under one second becomes a reciprocal fraction, so 0.004 s reads 1/250.
		exif.setAttribute(ExifInterface.TAG_EXPOSURE_TIME, "0.004");
		exif.setAttribute(ExifInterface.TAG_F_NUMBER, "2.8");
		exif.setAttribute(ExifInterface.TAG_ISO, "200");
		exif.setAttribute(ExifInterface.TAG_MAKE, "Maker");
		// Make and model are joined by a space and cut to 30 characters, which ends the text right
		// after "Long".
		exif.setAttribute(ExifInterface.TAG_MODEL, "Model With A Rather Long Name");
		exif.saveAttributes();
		HashMap<String, Object> info = reader.getEXIF(path, 0);
		assertEquals(-33.86, (Double) info.get("latitude"), 1e-9);
		assertEquals(-70.5, (Double) info.get("longitude"), 1e-9);
		// GregorianCalendar months start at 0, so 4 is the fifth month of the EXIF date.
		assertEquals(String.valueOf(new GregorianCalendar(2016, 4, 8, 14, 30, 5).getTimeInMillis()), info.get("create_time"));
		assertEquals("1/250", info.get("exposure"));
		assertEquals("2.8", info.get("aperture"));
		assertEquals("200", info.get("iso"));
		assertEquals("Maker Model With A Rather Long", info.get("camera")); // cut to 30
		assertEquals("64", info.get("width"));
		assertEquals("48", info.get("height"));
		assertEquals("exif.jpg", info.get("pic_name"));

		// north/east refs stay positive; a long exposure keeps its text
		exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, "N");
		exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, "E");
		exif.setAttribute(ExifInterface.TAG_EXPOSURE_TIME, "2");
		exif.saveAttributes();
		info = reader.getEXIF(path, 0);
		assertEquals(33.86, (Double) info.get("latitude"), 1e-9);
		assertEquals(70.5, (Double) info.get("longitude"), 1e-9);
		// An exposure of one second or more keeps its decimal text, so 2 becomes "2.0".
		assertEquals("2.0", info.get("exposure"));

		// a JPEG without EXIF: no position, no turn, the file's time
		File bare = Seed.jpegFile(dir, "bare.jpg", 16, 16);
		info = reader.getEXIF(bare.getPath(), 0);
		assertNull(info.get("latitude"));
		assertNull(info.get("longitude"));
		assertNull(info.get("exposure"));
		assertEquals("0", info.get("orientation"));
		// With time 0 and no EXIF date, the file's modification time is used.
		assertEquals(String.valueOf(bare.lastModified()), info.get("create_time"));
		// or the caller's time, in epoch millis
		assertEquals("1462717805000", reader.getEXIF(bare.getPath(), 1462717805000L).get("create_time"));

		// no such file: only the name and path
		info = reader.getEXIF(new File(dir, "gone.jpg").getPath(), 0);
		assertEquals(2, info.size());
		assertEquals("gone.jpg", info.get("pic_name"));
	}

	@Test
	public void timeTexts() {
		// FormatterTime reads the real clock: days relative to today, at fixed times of day
		FormatterTime f = new FormatterTime();
		// Labels use a 12-hour clock with the morning or afternoon word in front. Hour 0 reads
		// 12:00 in the morning half and hour 12 reads 12:00 in the afternoon half.
		assertEquals("今天, 上午12:00", f.GetDistance(at(0, 0, 0)));
		assertEquals("昨天, 下午11:59", f.GetDistance(at(-1, 23, 59))); // under 24 h
		assertEquals("昨天, 下午12:00", f.GetDistance(at(-1, 12, 0)));
		assertEquals("昨天, 上午12:00", f.GetDistance(at(-1, 0, 0))); // 24 h or more
		assertEquals("前天, 上午08:00", f.GetDistance(at(-2, 8, 0)));
		// Three or more days back, the day word is replaced by the full date that date() builds.
		assertEquals(date(at(-3, 20, 0)) + ", 下午08:00", f.GetDistance(at(-3, 20, 0)));
		// 365 days ago: often yesterday's day of month, still a date
		long yearAgo = at(-1, 9, 30) - 365L * 24 * 3600 * 1000;
		assertEquals(date(yearAgo) + ", 上午09:30", f.GetDistance(yearAgo));
		// the text form puts the time first
		assertEquals("上午02:30, 2016年05月08日", f.GetDistance("2016/05/08 02:30:00"));
		assertEquals("下午02:30, 2016年05月08日", f.GetDistance("2016/05/08 14:30:00"));
		// Half past noon counts as afternoon.
		assertEquals("下午12:30, 2016年05月08日", f.GetDistance("2016/05/08 12:30:00"));
		// missing nicknames
		assertEquals("外星人", FormatterTime.StringFormatter(null));
		assertEquals("外星人", FormatterTime.StringFormatter(""));
		assertEquals("Ann", FormatterTime.StringFormatter("Ann"));
	}

	/** Today plus days, at hour:minute. */
	private static long at(int days, int hour, int minute) {
		// set() keeps today's date and replaces the clock fields. Milliseconds are cleared
		// separately because set() leaves them alone. add() then rolls across month and year ends,
		// so at(-1, 0, 0) on the first of a month lands on the last day of the previous month.
		GregorianCalendar c = new GregorianCalendar();
		c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), hour, minute, 0);
		c.set(Calendar.MILLISECOND, 0);
		c.add(Calendar.DAY_OF_MONTH, days);
		return c.getTimeInMillis();
	}

	private static String date(long millis) {
		GregorianCalendar c = new GregorianCalendar();
		c.setTimeInMillis(millis);
		// Calendar.MONTH is zero-based, hence the +1. Month and day are padded to two digits to
		// match FormatterTime's full date.
		return String.format("%d年%02d月%02d日", c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
	}
}
