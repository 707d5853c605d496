/*
 * Keeps a history of timer events as lines in an app-private file, with each record's eight fields
 * joined by the "#,;#" separator. The log methods turn a TimerWidget's state or value change into
 * a type code and a value and pass them to addLogEntry. addLogEntry appends the line through a
 * lazily opened writer and, once reloadEvents has loaded the file, also adds the record to the
 * in-memory events list. reloadEvents, trimFile and refreshFile each limit the history to the last
 * maxEvents records. Buffered lines must reach the file before it is read, so countLines flushes
 * the writer and trimFile and reloadEvents close it first.
 */
package org.mivinia.multitimer;

import android.content.Context;
import android.text.Html;
import android.util.Log;

import app.debug.FileUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;

public final class AlarmController {
	/**
	 * One history record; fields are in the same order as the columns written by formatEventLine
	 * and parsed back by reloadEvents.
	 */
	public static final class Event {
		public final CharSequence timerTitle;
		public final CharSequence group;
		public final CharSequence type;
		public final CharSequence value;
		public final long timestamp;
		public final long remainingSec;
		public final long elapsedSec;
		public final CharSequence timerId;

		/**
		 * Parameter order matches the column order of a file line, which reloadEvents relies on
		 * when it passes the split fields by position.
		 */
		public Event(final CharSequence aTimerId, final CharSequence aTimerTitle, final CharSequence aGroup, final CharSequence aType, final CharSequence aValue, final long aTimestamp, final long aRemaining, final long aElapsed) {
			timerId = aTimerId;
			timerTitle = aTimerTitle;
			group = aGroup;
			type = aType;
			value = aValue;
			timestamp = aTimestamp;
			remainingSec = aRemaining;
			elapsedSec = aElapsed;
		}

		/**
		 * Start and end records append the value in parentheses unless it is null or "NONE", so a
		 * start with value "NONE" gives only the start text. Codes other than "0" to "4" yield
		 * null.
		 */
		public final CharSequence describe(final Context context) {
			if (type.equals ("0")) {
				//type is timer start
				if (value != null && !value.equals ("NONE")) return context.getString (R.string.start_event) + "(" + value + ")";
				return context.getString (R.string.start_event);
			}
			else if (type.equals ("1")) {
				//type is timer normal end
				if (value != null && !value.equals ("NONE")) return context.getString (R.string.end_event) + "(" + value + ")";
				return context.getString (R.string.end_event);
			}
			else if (type.equals ("2")) {
				//type is timer stop
				return context.getString (R.string.pause_event);
			}
			else if (type.equals ("3")) {
				//type is timer reset
				return context.getString (R.string.reset_event);
			}
			else if (type.equals ("4")) {
				//type is timer value change
				return value;
			}
			return null;
		}

		/**
		 * Writes the same line format that addLogEntry appends; refreshFile uses it when it
		 * rewrites the file from the list.
		 */
		public final void writeTo (final PrintWriter writer) {
			writer.println (formatEventLine (timerId, timerTitle, group, type, value, timestamp, remainingSec, elapsedSec));
		}
	}

	//files
	public Context context = null;
	/**
	 * Relative name in the app's private files directory, resolved through the Context file
	 * methods; trimFile names its temp file after it.
	 */
	public String fileName = null;
	/**
	 * Append-mode writer opened lazily by addLogEntry, and set back to null by closeWriter.
	 */
	public PrintWriter writer = null;

	//data
	public int maxEvents = 4000;
	/**
	 * Set only by a reloadEvents that read the file without an IOException. closeWriter turns it
	 * off and empties the list, after which addLogEntry writes only to the file.
	 */
	public boolean inMemory = false;
	/**
	 * Created on the first addEvent. While it is null, refreshFile has nothing to rewrite and
	 * returns.
	 */
	public ArrayList<Event> events = null;
	/**
	 * When false, each event is inserted at index 0 so the newest comes first; when true, events
	 * keep the order in which they are added.
	 */
	public boolean appendEvents = false;

	public AlarmController (final Context aContext) {
		context = aContext;
		fileName = "event_history1.log";
	}

	/**
	 * Splits the seconds into days, hours, minutes and seconds, e.g. 90061 gives 1 day, 1 hour, 1
	 * minute and 1 second, printed "1D01:01:01". Under one day the day part is dropped, so 3725
	 * prints "01:02:05".
	 */
	public static String formatDuration (final long totalSeconds) {
		long remaining = totalSeconds;
		final long days = remaining / 60 / 60 / 24;
		remaining -= days * 60 * 60 * 24;
		final long hours = remaining / 60 / 60;
		remaining -= hours * 60 * 60;
		final long minutes = remaining / 60;
		remaining -= minutes * 60;
		final long seconds = remaining;
		if (days > 0) return String.format ("%dD%02d:%02d:%02d", days, hours, minutes, seconds);
		else return String.format ("%02d:%02d:%02d", hours, minutes, seconds);
	}

	/**
	 * Numbers are printed in decimal. A text field that contains the separator splits into more
	 * than eight parts on reload, so that line is skipped.
	 */
	public static String formatEventLine (final CharSequence timerId, final CharSequence timerTitle, final CharSequence group, final CharSequence type, final CharSequence value, final long timestamp, final long remainingSec, final long elapsedSec) {
		return String.format ("%s%s%s%s%s%s%s%s%s%s%d%s%d%s%d", timerId, "#,;#", timerTitle, "#,;#", group, "#,;#", type, "#,;#", value, "#,;#", timestamp, "#,;#", remainingSec, "#,;#", elapsedSec);
	}

	/**
	 * Logs a type "4" change whose value is the signed step followed by a unit letter, e.g. incr
	 * -3 gives "-3D", 2 gives "+2D" and 0 gives "+0D". The hour, minute and second variants differ
	 * only in the letter.
	 */
	public final void logDayChange (final TimerWidget tw, final long currTime, final int incr) {
		//event for change value
		String evValue = (incr < 0)? "-" : "+";
		evValue += Math.abs (incr) + "D";
		this.addLogEntry (tw.timerId, tw.getTimerTitle (), tw.getGroup (), "4", evValue, currTime, tw.getRemainingTimeInSec (), tw.getTime ());
	}

	public final void logHourChange (final TimerWidget tw, final long currTime, final int incr) {
		//event for change value
		String evValue = (incr < 0)? "-" : "+";
		evValue += Math.abs (incr) + "H";
		this.addLogEntry (tw.timerId, tw.getTimerTitle (), tw.getGroup (), "4", evValue, currTime, tw.getRemainingTimeInSec (), tw.getTime ());
	}

	public final void logMinuteChange (final TimerWidget tw, final long currTime, final int incr) {
		//event for change value
		String evValue = (incr < 0)? "-" : "+";
		evValue += Math.abs (incr) + "M";
		this.addLogEntry (tw.timerId, tw.getTimerTitle (), tw.getGroup (), "4", evValue, currTime, tw.getRemainingTimeInSec (), tw.getTime ());
	}

	public final void logSecondChange (final TimerWidget tw, final long currTime, final int incr) {
		//event for change value
		String evValue = (incr < 0)? "-" : "+";
		evValue += Math.abs (incr) + "S";
		this.addLogEntry (tw.timerId, tw.getTimerTitle (), tw.getGroup (), "4", evValue, currTime, tw.getRemainingTimeInSec (), tw.getTime ());
	}

	public final void logFinished (final TimerWidget tw, final long currTime) {
		//event for end value
		if (tw.previousState != TimerWidget.TimerState.FINISHED && tw.state == TimerWidget.TimerState.FINISHED) {
			CharSequence evValue = "NONE";
			// A repeatCount of 0 stores the current count over infinity, and one above 1 stores
			// the count over the total, e.g. superscript 2 over subscript 5. Any other repeatCount
			// keeps "NONE".
			if (tw.params.repeatCount == 0) evValue = Html.fromHtml (String.format ("<sup>%d</sup>/<sub>&infin;</sub>", Integer.valueOf (tw.currentCount)));
			else if (tw.params.repeatCount > 1) evValue = Html.fromHtml (String.format ("<sup>%d</sup>/<sub>%d</sub>", Integer.valueOf (tw.currentCount), Integer.valueOf (tw.params.repeatCount)));
			this.addLogEntry (tw.timerId, tw.getTimerTitle (), tw.getGroup (), "1", evValue, currTime, tw.getRemainingTimeInSec (), tw.getTime ());
		}
	}

	public final synchronized void addLogEntry (final String timerId, final String timerName, final String timerGroup, final String type, final CharSequence value, final long timeStamp, final long remainingSec, final long elapsedSec) {
		// A maxEvents of 0 turns logging off both in memory and on disk.
		if (maxEvents == 0) return;
		// The list copy is kept only while the history is loaded, so it stays in step with the
		// file.
		if (inMemory) {
			this.addEvent (new Event (timerId, timerName, timerGroup, type, value, timeStamp, remainingSec, elapsedSec));
		}
		// The writer is not flushed here, so lines can stay in its buffer until flushWriter,
		// countLines or closeWriter runs.
		if (writer == null) this.openWriter ();
		writer.println (formatEventLine (timerId, timerName, timerGroup, type, value, timeStamp, remainingSec, elapsedSec));
	}

	public final void logStopped (final TimerWidget tw, final long currTime) {
		//event for stop
		if (tw.previousState != TimerWidget.TimerState.STOPPED && tw.state == TimerWidget.TimerState.STOPPED) {
			this.addLogEntry (tw.timerId, tw.getTimerTitle (), tw.getGroup (), "2", "NONE", currTime, tw.getRemainingTimeInSec (), tw.getTime ());
		}
	}

	public final void logStarted (final TimerWidget tw, final long currTime) {
		//event for start value
		if (tw.previousState != TimerWidget.TimerState.STARTED && tw.state == TimerWidget.TimerState.STARTED) {
			CharSequence evValue = "NONE";
			if (tw.params.repeatCount == 0) evValue = Html.fromHtml (String.format ("<sup>%d</sup>/<sub>&infin;</sub>", Integer.valueOf (tw.currentCount)));
			else if (tw.params.repeatCount > 1) evValue = Html.fromHtml (String.format ("<sup>%d</sup>/<sub>%d</sub>", Integer.valueOf (tw.currentCount), Integer.valueOf (tw.params.repeatCount)));
			this.addLogEntry (tw.timerId, tw.getTimerTitle (), tw.getGroup (), "0", evValue, currTime, tw.getRemainingTimeInSec (), tw.getTime ());
		}
	}

	public final synchronized boolean trimFile () {
		// Closing first pushes buffered lines to disk. If the history was loaded, it also drops
		// the list and clears inMemory.
		this.closeWriter ();
		System.currentTimeMillis ();
		final int numberOfLines = this.countLines ();
		// Trims only above twice maxEvents, so with maxEvents 4000 the first trim happens at 8001
		// lines. After cutting back to 4000 lines, another 4001 lines must be added before the
		// next trim. Returns false when nothing was trimmed.
		if (numberOfLines <= maxEvents * 2) return false;
		BufferedReader reader = null;
		PrintWriter writer = null;
		try {
			final String tempFileName = fileName + ".tmp";
			reader = new BufferedReader (new InputStreamReader (context.openFileInput (fileName), "UTF-8"));
			writer = new PrintWriter (new OutputStreamWriter (context.openFileOutput (tempFileName, Context.MODE_PRIVATE), "UTF-8"));
			String line = null;
			int lineCount = 0;
			while ((line = reader.readLine ()) != null) {
				lineCount++;
				if (lineCount > (numberOfLines - maxEvents)) {
					writer.println (line);
				}
			}
			reader.close ();
			writer.close ();
			// copy the trimmed temp file back over the history file
			final InputStream fis = context.openFileInput (tempFileName);
			final FileOutputStream fos = context.openFileOutput (fileName, Context.MODE_PRIVATE);
			FileUtils.copyStream (fis, fos);
			fis.close ();
			fos.close ();
		}
		catch (final IOException ioex) {
			Log.e ("TimerEventHistory", "adjustFileSize()", ioex);
		}
		System.currentTimeMillis ();
		return true;
	}

	public final synchronized void addEvent (final Event event) {
		if (events == null) events = new ArrayList<Event> ();
		// The list order is set here: in prepend mode the most recently added event always sits at
		// index 0.
		if (appendEvents) events.add (event);
		else events.add (0, event);
	}

	public final synchronized void clearEvents() {
		if (events != null) events.clear ();
	}

	public final synchronized void reset () {
		// After clearing, refreshFile rewrites the file empty, but only if a list was ever
		// created. A null list leaves the file untouched.
		this.clearEvents ();
		this.refreshFile ();
		this.reloadEvents ();
	}

	public final synchronized void closeWriter () {
		if (writer == null) return;
		writer.close ();
		writer = null;
		//release in memory data
		if (inMemory) {
			this.clearEvents ();
			inMemory = false;
		}
	}

	public final synchronized void flushWriter () {
		if (writer == null) return;
		writer.flush ();
	}

	public final synchronized int countLines () {
		// Flushing first makes lines still buffered in the append writer part of the count.
		if (writer != null) writer.flush ();
		final File file = context.getFileStreamPath (fileName);
		// A missing file counts as zero lines, and a read error returns the lines counted before
		// it.
		if (file == null || !file.exists ()) return 0;
		int count = 0;
		BufferedReader reader = null;
		try {
			reader = new BufferedReader (new InputStreamReader (context.openFileInput (fileName), "UTF-8"));
			while (reader.readLine() != null) count++;
			reader.close ();
		}
		catch (final IOException ioex) {
			Log.e ("TimerEventHistory", "getNumberOfLines()", ioex);
		}
		return count;
	}

	public final synchronized void openWriter () {
		// Returning early keeps a second call from opening another stream. MODE_APPEND keeps the
		// existing history, and if opening fails the writer stays null.
		if (writer != null) return;
		context.getFileStreamPath ("test");
		try {
			writer = new PrintWriter (new OutputStreamWriter (context.openFileOutput (fileName, Context.MODE_APPEND), "UTF-8"));
		}
		catch (final IOException ioex) {
			Log.e ("TimerEventHistory", "open()", ioex);
		}
	}

	public final synchronized void refreshFile () {
		if (events == null) return;
		final int count = events.size ();
		// Closes the append stream before the same file is reopened for overwriting.
		if (this.writer != null) this.writer.close ();
		try {
			final PrintWriter fileWriter = new PrintWriter (new OutputStreamWriter (context.openFileOutput (this.fileName, Context.MODE_PRIVATE), "UTF-8"));
			// Writes only the last maxEvents entries in list order, e.g. 4005 entries with
			// maxEvents 4000 writes indices 5 to 4004.
			final int iniCount = (count > this.maxEvents) ? count - this.maxEvents : 0;
			Event event = null;
			for (int i=iniCount; i<count; i++) {
				event = events.get (i);
				event.writeTo (fileWriter);
			}
			fileWriter.close ();
		}
		catch (final IOException ioex) {
			Log.e ("TimerEventHistory", "refreshFile()", ioex);
		}
	}

	public final synchronized void reloadEvents () {
		BufferedReader reader = null;
		System.currentTimeMillis ();
		// Clearing and then closing empties the list and flushes appended lines to disk before the
		// line count is taken.
		this.clearEvents ();
		this.closeWriter ();
		final File file = context.getFileStreamPath (fileName);
		if (file == null || !file.exists ()) return;
		final int numberOfLines = this.countLines ();
		try {
			reader = new BufferedReader (new InputStreamReader (context.openFileInput (fileName), "UTF-8"));
			String line = null;
			String thisLine[] = null;
			int lineCount = 0;
			while ((line = reader.readLine ()) != null) {
				thisLine = line.split ("#,;#");
				lineCount++;
				// Lines without exactly eight fields are skipped but still advance lineCount. The
				// kept window is therefore the file's last maxEvents lines, not its last maxEvents
				// valid records.
				if (thisLine.length != 8) continue;
				if (numberOfLines <= maxEvents || lineCount > (numberOfLines - maxEvents)) {
					// [0]timerId, [1]timerName, [2]timerGroup, [3]type, [4]value, [5]timestamp, [6]remaining, [7]elapsed
					this.addEvent (new Event (thisLine[0], thisLine[1], thisLine[2], thisLine[3], thisLine[4], Long.parseLong (thisLine[5]), Long.parseLong (thisLine[6]), Long.parseLong (thisLine[7])));
				}
			}
			reader.close ();
			// Set only after a complete read. From here on, addLogEntry also feeds the list until
			// closeWriter clears it.
			this.inMemory = true;
		}
		catch (final IOException ex) {
			Log.e ("TimerEventHistory", "reloadEvents()", ex);
		}
		System.currentTimeMillis ();
	}

	public final void setAppendEvents (final boolean append) {
		final boolean oldAppend = appendEvents;
		this.appendEvents = append;
		// The loaded list was ordered under the old mode, so it is rebuilt from the file whenever
		// the mode changes.
		if (inMemory && oldAppend != append) this.reloadEvents ();
	}
}
