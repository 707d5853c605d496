/*
 * Keeps a capped list of entries shown in a ListView through the inner ItemAdapter, and loads and
 * saves them as text lines. ReadSource and WriteSink declare no members; readItems and writeItems
 * cast them to MultiTimerBase.TimerFileStore and use its reader or writer. Reading stops at the
 * first empty or unreadable line, or once capacity is reached.
 */
package app.debug;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.mivinia.multitimer.MultiTimerBase;

public final class TimerList  {

    public Context context;

    public int capacity;

    public ListView listView;

    public final ArrayList<ListEntry> items;

    public final ItemAdapter adapter;
    public interface ReadSource {
    }

    
    public interface WriteSink {
    }

    /**
     * Fields are set to defaults, then replaced by the arguments. The adapter reads items through
     * the outer instance, so it holds no list of its own.
     */
    public TimerList(Context _context, int _capacity) {
        this.items   = new ArrayList();
        this.context = null;
        this.capacity = 100;
        this.listView = null;
        this.context = _context;
        this.adapter = new ItemAdapter(_context);
        this.capacity = _capacity;
        if (this.items.size() > this.capacity) {
            while (this.items.size() > this.capacity) {
                this.items.remove(capacity);
            }
        }
        this.adapter.notifyDataSetChanged();
    }

    // Reads entries line by line until the source is exhausted or the list is full
    public final void readItems(ReadSource _source) {
        while (true) {
            // A source that is not a TimerFileStore throws ClassCastException here, outside the
            // try block.
            MultiTimerBase.TimerFileStore store = (MultiTimerBase.TimerFileStore) _source;
            BufferedReader reader = store.reader;
            MultiTimerBase.HistoryEntry item = null;
            // With no reader, item stays null and the loop ends.
            if (reader != null) {
                try {
                    String readLine = reader.readLine();
                    if (readLine != null && readLine.length() != 0) {
                        // Each line is title;$#field;$#timestamp with an optional ;$#group,
                        // split on the three-character separator that writeItems writes (the
                        // default group's id itself holds '$' and '#').
                        String[] fields = readLine.split(Pattern.quote(";$#"));
                        String title = fields[0];
                        // fields[1] is not read. For example, "Tea;$#3;$#1000;$#work" gives title
                        // Tea, timestamp 1000 and group work.
                        long timestamp = Long.parseLong(fields[2]);
                        String groupName = null;
                        if (fields.length > 3) {
                            groupName = fields[3];
                        }
                        // The entry is created as an inner HistoryEntry of the store's outer
                        // object, with the store's title as its third argument.
                        item = store.outer.new HistoryEntry(title, groupName, store.title, timestamp);
                    }
                } catch (Exception e) {
                    Log.e("MultiTimerBase", "read()", e);
                }
            }
            // An entry read after the list is full is dropped, and reading stops.
            if (item == null || this.items.size() >= this.capacity) {
                break;
            }
            this.items.add(item);
        }
        this.adapter.notifyDataSetChanged();
    }

    public final void writeItems(WriteSink _sink) {
        Iterator<ListEntry> itemIterator = this.items.iterator();
        while (itemIterator.hasNext()) {
            ListEntry item = itemIterator.next();
            MultiTimerBase.TimerFileStore stream = (MultiTimerBase.TimerFileStore) _sink;
            PrintWriter printWriter = stream.writer;
            // Entries are skipped while the store has no writer.
            if (printWriter == null) {
                continue;
            }
            // Every entry must be a HistoryEntry, or this cast throws.
            MultiTimerBase.HistoryEntry historyEntry = (MultiTimerBase.HistoryEntry) item;
            // Writes the title, the constant 3, the timestamp and the group, joined by ";$#". A
            // null groupName is written as the text "null", which reads back as the group "null".
            printWriter.println(String.format("%s%s%d%s%d%s%s", historyEntry.title, ";$#", 3, ";$#", historyEntry.timestamp, ";$#", historyEntry.groupName));
        }
    }

    public final class ItemAdapter extends BaseAdapter {
        public ItemAdapter(Context _context) {
        }

        @Override
        public final int getCount() { return TimerList.this.items.size(); }

        @Override
        public final Object getItem(int _idx) {
            // An index past the end gives null instead of throwing.
            if ( TimerList.this.items.size() <= _idx) {
                return null;
            }
            return TimerList.this.items.get(_idx);
        }

        @Override
        public final long getItemId(int _idx) { return _idx; }

        @Override
        public final View getView(int _idx, View _view, ViewGroup _viewGroup) {
            TextView textView =  (TextView) _view;

            // A recycled view is reused; a new padded TextView is created only when none is passed
            // in.
            if (_view == null) {
                textView = new TextView(TimerList.this.context);
                textView.setPadding(5,3,5,3);
            }
            if ( TimerList.this.items.size() <= _idx) {
                return textView;
            }
            textView.setText((TimerList.this.items.get(_idx)).getText());
            return textView;
        }
    }

    public interface ListEntry {
        String getText();
    }
}
