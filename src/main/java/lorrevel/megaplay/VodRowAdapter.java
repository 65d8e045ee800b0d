/*
 * Builds one horizontal movie slider per VOD row, each with a title bar and a position button.
 * When the host limits rows, a row longer than the visible count is cut to that count, and the
 * button shows how many movies remain and opens the full row. Otherwise the whole list goes to the
 * slider, and once a row overflows the button shows the selected position as "n / total". getView
 * creates a new MovieAdapter on every call and sizes the title bar to the slider's total width.
 */
package lorrevel.megaplay;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import lorrevel.corelib.FontUtils;
import lorrevel.corelib.ResultCallback;
import lorrevel.megaplay.content.Movie;
import lorrevel.megaplay.views.MovieAdapter;
import lorrevel.megaplay.views.MovieSliderView;
import lorrevel.megatv.R;

public class VodRowAdapter extends BaseAdapter {

	
	/**
	 * Static and public, so changing it affects the sliders of every adapter from the next getView
	 * on.
	 */
	public static int VISIBLE_ITEMS = 5;

	final List<VodRow> rows;

	private final BrowseScreen host;
	
	public VodRowAdapter(BrowseScreen host, List<VodRow> rows) {
		this.host = host;
		this.rows = rows;
	}


	@Override
	public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.vod_row, null);
        }
        
        view.setTag(R.string.tag_group, true);
        
        MovieSliderView slider = (MovieSliderView) view.findViewById(R.id.vodRowSlider);
        slider.setVisibleItems(VISIBLE_ITEMS);
        
        final VodRow row = rows.get(position);
        List<Movie> list = row.getMovies();
        int listCount = list.size();
        // Read back from the slider after setting it, so visibleCount is whatever value the slider
        // kept.
        int visibleCount = slider.getVisibleItems();
        
        final Button positionButton = (Button) view.findViewById(R.id.vodRowPosition); 
        
        	
        
        if (host.isVodRowsLimited()) {
        	// FORMAT A LIMITED NUMBER OF ITEMS
        	if (listCount>visibleCount) {
        		String text = formatRemaining(listCount, visibleCount);
        		positionButton.setText(text);
        		positionButton.setVisibility(View.VISIBLE);
        		List<Movie> newList = new ArrayList<Movie>();
        		// listCount is greater than the visible count here, so the list holds every index
        		// this loop reads.
        		for (int i=0; i<slider.getVisibleItems(); i++) { 
        			newList.add(list.get(i));
        		}
        		list = newList;
                positionButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						host.openVodRow(row);
					}
				});
        	} else {
        		positionButton.setVisibility(View.GONE);
        	}
        } else {
        	// Recomputes the label from the slider's current adapter on each selection; with 12
        	// movies, 5 visible and the third one selected, it shows "3 / 12".
        	slider.setOnItemSelectedCallback(new ResultCallback<Movie>() {
				@Override
				public void onResult(Movie item) {
	            	ItemAdapter<Movie> adapter = slider.getAdapter();
	            	if (slider.getVisibleItems()<adapter.getCount()) {
	            		// Locale.US keeps the number formatting the same whatever the device
	            		// language is.
	            		String text = String.format(Locale.US, "%d / %d", adapter.getSelectedPosition()+1, adapter.getCount());
	            		positionButton.setText(text);
	            		positionButton.setVisibility(View.VISIBLE);
	            	} else {
	            		positionButton.setVisibility(View.GONE);
	            	}
				}
			});
        }
        
		ItemAdapter<Movie> adapter = new MovieAdapter(host); 
		adapter.setItems(list);
		slider.setAdapter(adapter);
        
        TextView titleView = (TextView) view.findViewById(R.id.vodRowTitle);
        titleView.setText(row.getCategory().getName());
        
        FontUtils.setFont(titleView, "pt-sans/PTSans-Bold.ttf");
        FontUtils.setFont(positionButton, "pt-sans/PTSans-Regular.ttf");
        
        View titleBar = view.findViewById(R.id.vodRowTitleBar);
        // Setting the title bar to the slider's full width lines its edges up with the slider.
        titleBar.getLayoutParams().width = slider.getTotalWidth();
        
        
        return view;
	}


	private String formatRemaining(int listCount, int visibleCount) {
		// A remaining count of exactly one uses the singular string; any other count uses the
		// plural string, so 8 movies with 5 visible give 3.
		int remaining = listCount - visibleCount;
		int resId = (remaining==1)?R.string.vod_row_remaining_one:R.string.vod_row_remaining;
		return String.format(host.getContext().getString(resId), remaining);
	}

	@Override
	public int getCount() {
		return rows.size();
	}

	@Override
	public Object getItem(int position) {
		return rows.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

}
