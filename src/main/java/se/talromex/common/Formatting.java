/*
 * Static helpers that turn raw numbers and dates into short display strings, and parse some of
 * them back: compass sectors, distances with an accuracy band, relative and absolute dates,
 * elapsed times, running pace, degree-minute-second coordinates, hour-and-minute durations, prices
 * and name fallbacks. No state is kept apart from the public default string arrays, which the
 * overloads without an array argument pass to the overloads that take one. Each group of range and
 * dateDifference overloads funnels into one worker method. Pace helpers take metres per second and
 * show minutes and seconds per 1000 m.
 */
package se.talromex.common;

import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

public class Formatting {
	/**
	 * Accuracy at or below this fraction of the range is shown as a single value instead of a
	 * band, e.g. 5 at a range of 100 gives 0.05.
	 */
	public final static float RANGE_ACCURACY_PERCENTAGE_THRESHOLD = 0.10f;
	/**
	 * Eight sectors clockwise from north, 45 degrees apart; bearingAsHalfCardinal picks entries by
	 * these index positions, so a replacement array must keep the order.
	 */
	public static String[] cardinalStrings = {"N", "NE", "E", "SE", "S", "SW", "W", "NW"};
	
	/**
	 * Singular entries carry no {0}, so dateDifference passes them through as-is and only formats
	 * the plural ones; a translation must keep every entry at its index.
	 */
	public static String[] dateTimeStrings = {
			"less than a second ago",
			"a second ago",
			"{0} seconds ago",
			"a minute ago",
			"{0} minutes ago",
			"an hour ago",
			"{0} hours ago",
			"{0} days ago",
			"{0} weeks ago",
			"{0} months ago",
			"a year ago",
			"{0} years ago",
			"in less than a second",
			"in a second",
			"in {0} seconds",
			"in a minute",
			"in {0} minutes",
			"in an hour",
			"in {0} hours",
			"in {0} days",
			"in {0} weeks",
			"in {0} months",
			"in a year",
			"in {0} years",
	};
	
	/**
	 * Uses the default English sector names.
	 */
	public static String bearingAsHalfCardinal(float bearing) {
		return bearingAsHalfCardinal(bearing, cardinalStrings);
	}
	
	/**
	 * Each sector spans 22.5 degrees either side of its direction with inclusive upper bounds, so
	 * 22.5 gives N and 22.6 gives NE; 337.6 to 360 wraps back to N. Negative input, input above
	 * 360 and NaN (which fails every comparison) all return null.
	 */
	public static String bearingAsHalfCardinal(float bearing, String[] strings) {
		if(bearing < 0)
			return null;
		else if(bearing <= 22.5 )
			return strings[0];
		else if (bearing <= 67.5)
			return strings[1];
		else if (bearing <= 112.5)
			return strings[2];
		else if (bearing <= 157.5)
			return strings[3];
		else if (bearing <= 202.5)
			return strings[4];
		else if (bearing <= 247.5)
			return strings[5];
		else if (bearing <= 292.5)
			return strings[6];
		else if (bearing <= 337.5)
			return strings[7];
		else if (bearing <= 360)
			return strings[0];
		
		return null;
	}

	/**
	 * A single value is shown when accuracy is near zero or at most 10% of range, otherwise a band
	 * of range minus and plus accuracy. Values of 9.95 and up, or whole numbers, print without
	 * decimals; others get one decimal with Locale.US so the separator is a dot, e.g. 2.34 with no
	 * accuracy gives "2.3km".
	 */
	public static String range(double range, float accuracy, String unitString) {
		if(accuracy < 0.00001 || accuracy / range <= Formatting.RANGE_ACCURACY_PERCENTAGE_THRESHOLD) {
			if(range >= 9.95 || Math.abs(range - Math.round(range)) < 0.00001)
				return(String.format("%d%s", Math.round(range), unitString));
			else
				return(String.format(Locale.US, "%.1f%s", range, unitString));
		}
		
		// The lower edge is clamped at zero: range 3 with accuracy 5 gives sMin -2, raised to 0,
		// and prints "0-8".
		double sMin =  range - accuracy;
		double sMax =  range + accuracy;
		if(sMin < 0) sMin = 0;		
		
		// Decimals appear only when range is under 9.95 and an edge is fractional: 1.5 with
		// accuracy 0.5 gives "1-2", while 1.2 with 0.5 gives "0.7-1.7".
		if(range >= 9.95 || (Math.abs(sMin - Math.round(sMin)) < 0.00001 && Math.abs(sMax - Math.round(sMax)) < 0.00001))
			return(String.format("%d-%d%s", Math.round(sMin), Math.round(sMax), unitString));
		else
			return(String.format(Locale.US, "%.1f-%.1f%s", sMin, sMax, unitString));
	}
	
	/**
	 * Takes metres and switches to kilometres once the band's lower edge passes 1000 m. Otherwise
	 * metres are rounded to whole units when there is an accuracy, e.g. 950 with 100 gives a ratio
	 * of 0.105, above the threshold, so "850-1050m"; 1500 with 100 becomes 1.5 km with ratio 0.067
	 * and prints "1.5km".
	 */
	public static String range(double range, float accuracy) {
		if(range - accuracy > 1000)
			return range(range/1000, accuracy/1000, "km");
		else if(accuracy > 0.00001)
			return range(Math.round(range), Math.round(accuracy), "m");
		else
			return range(range, accuracy, "m");
	}
	
	/**
	 * Zero accuracy always yields a single value.
	 */
	public static String range(double range) {
		return range(range, 0);
	}
	
	/**
	 * Compares calendar days as yyyy-MM-dd text in the default time zone, so a moment late
	 * yesterday is not today even if it lies under 24 hours back.
	 */
	@SuppressWarnings("deprecation")
	public static boolean dateIsToday(Date date) {
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
		if(dateFormatter.format(new Date()).equals(dateFormatter.format(date)))
			return true;
		else
			return false;
	}

	/**
	 * The first five characters are the "yyyy-" prefix; when they match today's the year is
	 * dropped and "MM-dd" returned. A null today keeps the full date.
	 */
	@SuppressWarnings("deprecation")
	public static String datePart(Date date, Date today) {
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
		String dateString = dateFormatter.format(date);
		
		if(today != null && dateString.startsWith(dateFormatter.format(today).substring(0, 5)))
			return dateString.substring(5);
		else
			return dateString;
	}
	
	/**
	 * Both dates are rendered in the given zone id so the year check agrees with the displayed
	 * date; null keeps the default zone, and an id TimeZone does not recognise gives GMT.
	 */
	public static String datePartTZ(Date date, Date today, String tz) {
		SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
		if(tz!= null)
			dateFormatter.setTimeZone(TimeZone.getTimeZone(tz));
		
		String dateString = dateFormatter.format(date);
		
		if(today != null && dateString.startsWith(dateFormatter.format(today).substring(0, 5)))
			return dateString.substring(5);
		else
			return dateString;
	}
	
	/**
	 * With a reference day the output shrinks: the first 11 characters are the date plus the
	 * space, so a same-day date shows only "HH:mm" (or "HH:mm:ss" with precision), a same-year
	 * date shows "MM-dd HH:mm", and anything else the full text. A null date gives the literal
	 * "null".
	 */
	@SuppressWarnings("deprecation")
	public static String date(Date date, Date today, boolean precision) {
		if(date==null)
			return "null";
		String dateString = "yyyy-MM-dd HH:mm" + (precision ? ":ss" : "");
		if(today != null) {
			String dateText = new SimpleDateFormat(dateString).format(date);
			String todayText = new SimpleDateFormat(dateString).format(today);
			if(dateText.startsWith(todayText.substring(0, 11)))
				return dateText.substring(11);
			else if(dateText.startsWith(todayText.substring(0, 5)))
				return dateText.substring(5);
			else
				return dateText;
		} else
			return new SimpleDateFormat(dateString).format(date);
	}
	
	/**
	 * Uses the default English phrases.
	 */
	public static String dateDifference(long timeDifference) {
		return dateDifference(timeDifference, dateTimeStrings);
	}
	
	/**
	 * Past differences (negative) use strings[0..11] and future ones strings[12..23], so a custom
	 * array needs 24 entries in that order with {0} for the count. Zero counts as future. Each
	 * bucket ends on a half unit, so a rounded count never reaches the next unit's name: 59499 ms
	 * gives "59 seconds", 90000 gives "2 minutes", 174600000 (48.5 h) gives "2 days", 1252800000
	 * (14.5 days) gives "2 weeks", 5184000000 (60 days) gives "2 months" and 47304000000 (547.5
	 * days) gives "2 years". Months count as 30 days and years as 365.
	 */
	public static String dateDifference(long timeDifference, String[] strings) {
		String result;
		// Past
		if(timeDifference < 0) {
			// The past thresholds mirror the future ones with strict comparisons, so exactly -1000
			// ms is not "less than a second" and gives strings[1].
			if(timeDifference > -1000)
				result = strings[0];
			else if(timeDifference > -1500)
				result = strings[1];
			else if(timeDifference > -59500)
				result = MessageFormat.format(strings[2], Math.round(-timeDifference/1000.0));
			else if(timeDifference > -90000)
				result = strings[3];
			else if(timeDifference > -3600000)
				result = MessageFormat.format(strings[4], Math.round(-timeDifference/60000.0));
			else if(timeDifference > -5400000)
				result = strings[5];
			else if(timeDifference > -174600000)
				result = MessageFormat.format(strings[6], Math.round(-timeDifference/3600000.0));
			else if(timeDifference > -1252800000)
				result = MessageFormat.format(strings[7], Math.round(-timeDifference/86400000.0));
			else if(timeDifference > -5184000000l)
				result = MessageFormat.format(strings[8], Math.round(-timeDifference/604800000.0));
			else if(timeDifference > -31536000000l)
				result = MessageFormat.format(strings[9], Math.round(-timeDifference/2592000000.0));
			else if(timeDifference > -47304000000l)
				result = strings[10];
			else
				result = MessageFormat.format(strings[11], Math.round(-timeDifference/31536000000.0));
		// Future
		} else if(timeDifference < 1000)
			result = strings[12];
		else if(timeDifference < 1500)
			result = strings[13];
		else if(timeDifference < 59500)
			result = MessageFormat.format(strings[14], Math.round(timeDifference/1000.0));
		else if(timeDifference < 90000)
			result = strings[15];
		else if(timeDifference < 3600000)
			result = MessageFormat.format(strings[16], Math.round(timeDifference/60000.0));
		else if(timeDifference < 5400000)
			result = strings[17];
		else if(timeDifference < 174600000)
			result = MessageFormat.format(strings[18], Math.round(timeDifference/3600000.0));
		else if(timeDifference < 1252800000)
			result = MessageFormat.format(strings[19], Math.round(timeDifference/86400000.0));
		else if(timeDifference < 5184000000l)
			result = MessageFormat.format(strings[20], Math.round(timeDifference/604800000.0));
		else if(timeDifference < 31536000000l)
			result = MessageFormat.format(strings[21], Math.round(timeDifference/2592000000.0));
		else if(timeDifference < 47304000000l)
			result = strings[22];
		else
			result = MessageFormat.format(strings[23], Math.round(timeDifference/31536000000.0));
		
		return result;
	}
	
	/**
	 * Uses the default English phrases.
	 */
	public static String dateDifference(Date end, Date start) {
		return dateDifference(end, start, dateTimeStrings);
	}
	
	/**
	 * Either date null gives "(null)". The difference is end minus start, so an end later than
	 * start gives "in ..." wording, and a past end against a present start gives "... ago".
	 */
	public static String dateDifference(Date end, Date start, String[] strings) {
		if(end==null || start==null) {
			return "(null)";
		} else {
			long timeDifference = end.getTime() - start.getTime();
			return dateDifference(timeDifference, strings);
		}
	}
	
	/**
	 * Milliseconds are truncated toward zero to whole seconds before the sign is split off, so
	 * -999 ms prints "00:00:00" without a minus. Hours are not capped and can exceed two digits.
	 * Example: -3723999 ms becomes 3723 s, that is 1 h, 2 min, 3 s, giving "-01:02:03".
	 */
	public static String elapsedTime(long timeDifference) {
		int sgn;
		long td = timeDifference/1000;

		if(td < 0) {
			sgn = 1;
			td = -td;
		} else
			sgn = 0;

		int hours = (int) Math.floor(td / 3600);
		int minutes = (int) Math.floor((td - 3600*hours) / 60);
		int seconds = (int) td - hours * 3600 - minutes * 60;
		
		String formatted;
		if(sgn != 0)
			formatted = String.format("-%02d:%02d:%02d", hours, minutes, seconds);
		else
			formatted = String.format("%02d:%02d:%02d", hours, minutes, seconds);

		return formatted;
	}

	/**
	 * A start later than end yields a negative time with a leading minus.
	 */
	public static String elapsedTime(Date end, Date start) {
		long timeDifference = end.getTime() - start.getTime();
		return elapsedTime(timeDifference);
	}

	// Pace
	
	public static String pace(float mPerS) {
		// Pace is 1000 / mPerS seconds per kilometre: 3.5 m/s gives 285.71 s, so 4 minutes and
		// 45.71 seconds rounded to "4:46". Speeds below 0.001 m/s show "--:--".
		if (mPerS < 0.001)
			return "--:--";
		
		float paceInSeconds = 1 / (mPerS / 1000);
		
		int minutes = (int) Math.floor(paceInSeconds / 60);
		int seconds = Math.round(paceInSeconds - minutes * 60);
		// Rounding can reach 60 seconds, e.g. 299.6 s gives 4 min and 59.6 rounded to 60, which is
		// carried into "5:00".
		if(seconds == 60) {
			minutes += 1;
			seconds = 0;
		}
		
		// Keeps the minute field to at most two digits; speeds slow enough for 100 minutes per
		// kilometre show "--:--".
		if(minutes >= 100)
			return "--:--";

		String formatted = String.format("%d:%02d", minutes, seconds);
		return formatted;
	}
	
	/**
	 * Reverses pace(): "M:SS" or decimal minutes per kilometre become metres per second. "4:46" is
	 * 4.767 min or 286 s, giving 3.497 m/s; "5" gives 1000/300 = 3.333. Only NumberFormatException
	 * maps to null; "0" gives Infinity because float division does not throw.
	 */
	public static Float parsePace(String pace) {
		try {		
			if(!pace.contains(":")) {
				float pMpH = Float.parseFloat(pace);
				return 1000/(pMpH*60);
			} else {
				String[] elements = pace.split(":");
				float pMpH = Float.parseFloat(elements[0]) + Float.parseFloat(elements[1])/60;
				return 1000/(pMpH*60);
			}
		} catch (NumberFormatException nfe) {
			return null;
		}
	}
	
	// Signed time difference between two paces
	// Positive value means pace1 is slower than pace2
	// Negative values mean pace1 is faster than pace2
	public static String paceDifference(float pace1MpS, float pace2MpS) {
		// Both speeds become seconds per kilometre before subtracting: 3.5 against 4.0 m/s is
		// 285.71 - 250 = 35.71 s, shown as "+0:36".
		float paceDiffS = 1000 / pace1MpS - 1000 / pace2MpS;
		
		float absDiffS = Math.abs(paceDiffS);
		int minutes = (int) Math.floor(absDiffS / 60);
		int seconds = Math.round(absDiffS - minutes * 60);
		if(seconds == 60) {
			minutes += 1;
			seconds = 0;
		}
		
		if(minutes >= 100)
			return "--:--";

		String formatted;
		// The sign comes from the unrounded difference, so 0.3 s shows "+0:00"; only an exact zero
		// prints "0:00".
		if(paceDiffS > 0)
			formatted = String.format("+%d:%02d", minutes,  seconds);
		else if(paceDiffS < 0)
			formatted = String.format("-%d:%02d", minutes, seconds);
		else
			formatted = "0:00";
		return formatted;
	}

	/**
	 * Splits into whole degrees, whole minutes and rounded seconds, then carries overflow upward:
	 * 59.99999 gives 59 degrees, 59 minutes and 59.96 rounded to 60 seconds, which carries into
	 * "60°00'00N". Zero counts as north; beyond ±90 throws.
	 */
	public static String latitudeDMS(double latitude) {
		if(Math.abs(latitude) > 90)
			throw new IllegalArgumentException("Value of latitude too large");

		double l = Math.abs(latitude);
		int d = (int)Math.floor(l);
		l -= d;
		int m = (int)Math.floor(l * 60.0);
		l -= m/60.0;
		l *= 3600.0;
		int s = (int) Math.round(l);
		if(s == 60) {
			s = 0;
			m += 1;
		}
		if(m == 60) {
			m = 0;
			d += 1;
		}
			
		String degreeString = String.format("%02d°%02d'%02d%s", d, m, s, latitude >= 0 ? "N" : "S");
		return degreeString;
	}
	
	/**
	 * Same split and carry as latitudeDMS with a ±180 limit. The digit count is chosen after the
	 * carry, so 100 degrees and up print three digits and smaller values two, e.g. 18.5 gives
	 * "18°30'00E".
	 */
	public static String longitudeDMS(double longitude) {
		if(Math.abs(longitude) > 180)
			throw new IllegalArgumentException("Value of longitude too large");

		double l = Math.abs(longitude);
		int d = (int)Math.floor(l);
		l -= d;
		int m = (int)Math.floor(l * 60.0);
		l -= m/60.0;
		l *= 3600.0;
		int s = (int) Math.round(l);
		if(s == 60) {
			s = 0;
			m += 1;
		}
		if(m == 60) {
			m = 0;
			d += 1;
		}
			
		String degreeString;
		if(d >= 100)
			degreeString = String.format("%03d°%02d'%02d%s", d, m, s, longitude >= 0 ? "E" : "W");
		else	
			degreeString = String.format("%02d°%02d'%02d%s", d, m, s, longitude >= 0 ? "E" : "W");
		return degreeString;
	}
	
	/**
	 * Accepts an N or S before or after the value in either case; S makes it negative and no
	 * letter means positive. Text with a dot is decimal degrees, e.g. "S33.9" gives -33.9.
	 * Otherwise marks and spaces are removed and digits read from the right: seconds when 6 or
	 * more remain, minutes when 4 or more, the rest degrees. "N59°20'15" becomes 592015, giving 59
	 * + 20/60 + 15/3600 = 59.3375; "5920" gives 59.333.
	 */
	public static double parseLatitude(String latitude) {
		// Starts negative so the S branches only strip the letter; the N and no-letter branches
		// set it positive.
		double signum = -1;
		
		latitude = latitude.trim();
		if(latitude.startsWith("N") || latitude.startsWith("n")) {
			signum = 1;
			latitude = latitude.substring(1);
		} else if(latitude.endsWith("N") || latitude.endsWith("n")) {
			signum = 1;
			latitude = latitude.substring(0, latitude.length()-1);
		} else if(latitude.startsWith("S") || latitude.startsWith("s")) {
			latitude = latitude.substring(1);
		} else if(latitude.endsWith("S") || latitude.endsWith("s")) {
			latitude = latitude.substring(0, latitude.length()-1);
		} else
			signum = 1;
		
		double x;
		if(latitude.contains(".")) {
			x = signum*Double.parseDouble(latitude);
		} else {
			latitude = latitude.replaceAll("°", "").replaceAll("'", "").replaceAll(" ", "");
			int s;
			if(latitude.length() >= 6) {
				s = Integer.parseInt(latitude.substring(latitude.length()-2));
				latitude = latitude.substring(0, latitude.length()-2);
			} else
				s = 0;
			int m;
			if(latitude.length() >= 4) {
				m = Integer.parseInt(latitude.substring(latitude.length()-2));
				latitude = latitude.substring(0, latitude.length()-2);
			} else
				m = 0;
			// 60 itself is still accepted for minutes and seconds; only larger values are
			// rejected.
			if(m>60)
				throw new IllegalArgumentException("Minute value of latitude too large");
			if(s>60)
				throw new IllegalArgumentException("Second value of latitude too large");
			int d = Integer.parseInt(latitude);
			x = signum*(d + m/60.0 + s/3600.0);
		}
		
		if(Math.abs(x) > 90)
			throw new IllegalArgumentException("Value of latitude too large");
		
		return x;
	}
	
	/**
	 * Same rules as parseLatitude with E positive, W negative and a ±180 limit. A leading zero
	 * keeps three-digit degrees aligned: "0181500" reads as 00 seconds, 15 minutes and 018
	 * degrees, giving 18.25.
	 */
	public static double parseLongitude(String longitude) {
		double signum = -1;
		
		longitude = longitude.trim();
		if(longitude.startsWith("E") || longitude.startsWith("e")) {
			signum = 1;
			longitude = longitude.substring(1);
		} else if(longitude.endsWith("E") || longitude.endsWith("e")) {
			signum = 1;
			longitude = longitude.substring(0, longitude.length()-1);
		} else if(longitude.startsWith("W") || longitude.startsWith("w")) {
			longitude = longitude.substring(1);
		} else if(longitude.endsWith("W") || longitude.endsWith("w")) {
			longitude = longitude.substring(0, longitude.length()-1);
		} else
			signum = 1;
		
		double x;
		if(longitude.contains(".")) {
			x = signum*Double.parseDouble(longitude);
		} else {
			longitude = longitude.replaceAll("°", "").replaceAll("'", "").replaceAll(" ", "");
			int s;
			if(longitude.length() >= 6) {
				s = Integer.parseInt(longitude.substring(longitude.length()-2));
				longitude = longitude.substring(0, longitude.length()-2);
			} else
				s = 0;
			int m;
			if(longitude.length() >= 4) {
				m = Integer.parseInt(longitude.substring(longitude.length()-2));
				longitude = longitude.substring(0, longitude.length()-2);
			} else
				m = 0;
			if(m>60)
				throw new IllegalArgumentException("Minute value of longitude too large");
			if(s>60)
				throw new IllegalArgumentException("Second value of longitude too large");
			int d = Integer.parseInt(longitude);
			x = signum*(d + m/60.0 + s/3600.0);
		}
		
		if(Math.abs(x) > 180)
			throw new IllegalArgumentException("Value of longitude too large");
		
		return x;
	}
	
	/**
	 * Iterates once; an empty collection gives "", the separator goes only between elements, and
	 * null elements print as "null" through String.valueOf and append.
	 */
	public static <T> String join(Iterable<T> pColl, String separator) {
	    Iterator<T> oIter = pColl.iterator();
	    if (!oIter.hasNext())
	        return "";
	    StringBuilder oBuilder = new StringBuilder(String.valueOf(oIter.next()));
	    while (oIter.hasNext())
	        oBuilder.append(separator).append(oIter.next());
	    return oBuilder.toString();
	}
	
	// Duration in H:MM
	
	public static String durationMinutes(int minutes) {
		// Below an hour gives ":MM", e.g. 45 gives ":45". Whole hours give the bare count, "2" for
		// 120; other half-hour multiples a decimal, 90 giving "1.5"; anything else "H:MM", 75
		// giving "1:15". Negatives get a leading minus.
		StringBuilder sb = new StringBuilder();
		if(minutes < 0) {
			sb.append("-");
			minutes = Math.abs(minutes);
		}
		if(minutes >= 60) {
			if(minutes % 60 == 0)
				sb.append(String.format("%d", minutes/60));
			else if(minutes % 30 == 0)
				sb.append(Math.round(minutes*10/60.0f)/10.0f);
			else
				sb.append(String.format("%d:%02d", minutes/60, minutes - (minutes/60)*60));
		} else
			sb.append(String.format(":%02d", minutes));
		return sb.toString();
	}
	
	/**
	 * Lenient wrapper: null means empty input, a negative result or text that would not parse as a
	 * number.
	 */
	public static Integer parseDurationMinutes(String s) {
		try {
			return parseDurationMinutesStrict(s);
		} catch(NumberFormatException nfe) {
			return null;
		}
	}
	
	/**
	 * Accepts ":MM" (":45" gives 45), "H:MM" ("1:30" gives 90), a count before the first "m"
	 * ("90m" gives 90) or decimal hours. Empty or null input returns null rather than throwing.
	 */
	public static Integer parseDurationMinutesStrict(String s) throws NumberFormatException {
		
		if(s==null || s.length() == 0)
			return null;
		
		try {
			int minutes;

			if(s.startsWith(":")) {
				minutes = Integer.parseInt(s.substring(1));
			} else if(s.contains(":")) {
				String[] elements = s.split(":");
				int m = Integer.parseInt(elements[1]);
				int h = Integer.parseInt(elements[0]);
				minutes = h*60 + m;
			} else if(s.trim().endsWith("m") || s.trim().endsWith("min")) {
				minutes = Integer.parseInt(s.substring(0, s.indexOf("m")));
			} else {
				// Decimal hours may use a comma, and every character other than digits, signs and
				// dots is dropped, so "1,5h" becomes 1.5 and 90 minutes; the cast truncates, so
				// "0.01" gives 0.
				s = s.replaceAll(",", ".");
				s = s.replaceAll("[^\\-\\+\\d\\.]", "");
				float h = Float.parseFloat(s);
				minutes = (int)(h*60);
			}

			// A negative total such as "-1:00" returns null instead of throwing.
			if(minutes < 0)
				return null;

			return minutes;
		} catch(NumberFormatException nfe) {
			throw nfe;
		}
	}
	
	/**
	 * The amount is in hundredths of the unit: a whole multiple of 100 prints as an integer, 1200
	 * giving "12"; whole hundredths use two decimals, 1234 giving "12.34"; fractional hundredths
	 * four, 1234.5 giving "12.3450". Null gives "", and format uses the default locale's decimal
	 * separator.
	 */
	public static String price(Double price) {
		if(price == null)
			return "";
		else if(price.intValue() % 100 == 0 && Math.abs(price.floatValue() - price.intValue()) < 0.00001)
			return Integer.toString(price.intValue() / 100);
		else if(Math.abs(price.floatValue() - price.intValue()) < 0.00001)
			return String.format("%.02f", price/100.0);
		else
			return String.format("%.04f", price/100.0);
	}
	
	/**
	 * Returns the first non-null of longName, name and anyName, else "??"; an empty string counts
	 * as present.
	 */
	public static String longName(String name, String longName, String anyName) {
		if(longName != null)
			return longName;
		else if(name != null)
			return name;
		else if(anyName != null)
			return anyName;
		else
			return "??";
			
	}
	
	/**
	 * Same fallback as longName, with shortName tried first.
	 */
	public static String shortName(String shortName, String name, String anyName) {
		if(shortName != null)
			return shortName;
		else if(name != null)
			return name;
		else if(anyName != null)
			return anyName;
		else
			return "??";
			
	}
	
}
