/*
 * Lists a channel's programme-guide entries; each row shows a title, which may be prefixed with
 * its time span, and an archive icon. For each row getView works out whether the entry falls in
 * the channel's archive window and writes that flag onto the entry. It shows the icon only for
 * archived entries, and tapping a visible icon passes the entry to the listener. The entry list is
 * copied at construction, and positions serve as item ids.
 */
package lorrevel.megaplay;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import lorrevel.corelib.FontUtils;
import lorrevel.corelib.ResultCallback;
import lorrevel.megaplay.content.LiveChannel;
import lorrevel.megaplay.content.EpgEntry;
import lorrevel.megatv.R;

public class EpgAdapter extends BaseAdapter {
	
	protected static final String TAG = EpgAdapter.class.getSimpleName();
	public static String fontPath = null;
	
    final List<EpgEntry> entries = new ArrayList<EpgEntry>();

	private final BrowseScreen host;
	private final LiveChannel channel;
	private final ResultCallback<EpgEntry> listener;
	
	public EpgAdapter(BrowseScreen host, LiveChannel channel, List<EpgEntry> entries, ResultCallback<EpgEntry> listener) {
		this.host = host;
		this.channel = channel;
		this.entries.addAll(entries);
		this.listener= listener;
	}


	@Override
	public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.stream_epg_item, null);
        }
        
        final EpgEntry entry = (EpgEntry) getItem(position);
        
        String title;
        // A start time of zero means no time is known, so only the title is shown; otherwise the
        // formatted period comes first, then the separator the host chooses, then the title.
        if (entry.getStartTime()==0) {
        	title = entry.getTitle();
        } else {
        	title = PlayerUtils.formatTimePeriod(host, entry) + (host.useColonSeparator()?" : ":" - ")  + entry.getTitle();
        }
        
        TextView txtTitle = (TextView) view.findViewById(R.id.epgEntryText);
        txtTitle.setText(title);
        
        // With a null channel there are zero archive days, so an entry would have to start at or
        // after now and also stop before now, which no entry whose stop follows its start can do.
        int archiveDays = (channel == null) ? 0 : channel.getArchiveDays();
        long now = System.currentTimeMillis();
        
        // An entry is archived if it started no more than archiveDays before now and has already
        // ended; with 3 days, the window reaches back 259,200,000 ms. The long cast keeps the
        // product from overflowing int, which would happen from 25 days on.
        boolean isArchived = (entry.getStartTime()>=now-((long)archiveDays)*24*3600*1000) && (entry.getStopTime()<now);
        // The flag is written onto the entry object itself, so anything else that reads it sees
        // the result from the last time this row was drawn.
        entry.setArchived(isArchived);
        
        ImageView archived = (ImageView) view.findViewById(R.id.epgEntryArchivedIcon);
        archived.setVisibility(isArchived?View.VISIBLE:View.GONE);
        archived.setOnClickListener(new View.OnClickListener() {
          @Override
          public void onClick(View v) {
            // Each call to getView sets a new listener, so the check uses the value computed for
            // the entry this row shows now.
            if (isArchived)
            listener.onResult(entry);
          }
        });
        
        if (fontPath!=null)  {
        	FontUtils.setFont(txtTitle, fontPath);
        }
        
        return view;
	}
	
	@Override
	public int getCount() {
		return entries.size();
	}

	@Override
	public Object getItem(int position) {
		return entries.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

}
