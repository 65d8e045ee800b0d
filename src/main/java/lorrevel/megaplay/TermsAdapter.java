/*
 * Shows each object of a JSON array as one text row holding its "term" string. The array is kept
 * as given rather than copied, so getCount follows its current length. getItem returns null when
 * the value at a position is missing or is not an object.
 */
package lorrevel.megaplay;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import lorrevel.corelib.FontUtils;
import lorrevel.megatv.R;

public class TermsAdapter extends BaseAdapter {

	protected static final String TAG = TermsAdapter.class.getSimpleName();
	
	public static String fontPath = null;
	final JSONArray terms;

	private final BrowseScreen host;

	public TermsAdapter(BrowseScreen host, JSONArray terms) {
		this.host = host;
		this.terms = terms;
	}


	@Override
	public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.listitem_terms, null);
        }

        JSONObject entry = (JSONObject) getItem(position);

        // The root of the inflated item layout is used as the TextView itself, so that layout must
        // be a single TextView.
        TextView txtContent = (TextView) view;
        // optString returns an empty string when "term" is absent.
        txtContent.setText(entry.optString("term"));
        
        // Null keeps the layout's default font.
        if (fontPath!=null) 
        	FontUtils.setFont(txtContent, fontPath);
        
        return view;
	}

	@Override
	public int getCount() {
		return terms.length();
	}

	@Override
	public Object getItem(int position) {
		try {
			return terms.getJSONObject(position);
		} catch (JSONException e) {
			return null;
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

}
