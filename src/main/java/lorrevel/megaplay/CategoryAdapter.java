/*
 * Supplies list rows for a fixed list of categories, each showing the category name upper-cased
 * and an icon. The constructor copies the given list, so later changes to the caller's list do not
 * reach the adapter, and positions serve as item ids. Because rows are recycled, getView clears
 * any pending load and the old icon before it starts a download for the entry's image URL, or sets
 * the favorites drawable when there is no URL.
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
import java.util.Locale;

import lorrevel.corelib.FontUtils;
import lorrevel.corelib.Utils;
import lorrevel.corelib.ImageLoader;
import lorrevel.megaplay.content.Category;
import lorrevel.megaplay.content.ContentStore;
import lorrevel.megatv.R;

public class CategoryAdapter extends BaseAdapter {

	protected static final String TAG = CategoryAdapter.class.getSimpleName();
	
	/**
	 * Static, so one value applies to every instance; while it is null, rows keep the layout's
	 * font.
	 */
	public static String fontPath = null;
	final List<Category> categories = new ArrayList<Category>();

	private final BrowseScreen host;

	public CategoryAdapter(BrowseScreen host, List<Category> categories) {
		this.host = host;
		this.categories.addAll(categories);
	}


	@Override
	public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(R.layout.category_item, null);
        }
        
        Category entry = (Category) getItem(position);
        
        TextView txtCategoryName = (TextView) view.findViewById(R.id.txtCategoryName);
        
        String category = entry.getName();
        // Locale.US keeps upper-casing the same whatever the device language is.
        txtCategoryName.setText(category.toUpperCase(Locale.US));
        
        if (fontPath!=null) 
        	FontUtils.setFont(txtCategoryName, fontPath);
        
        ImageView imgIcon = (ImageView) view.findViewById(R.id.imgCategoryIcon);
        // A recycled view may still have a load pending for the category it showed before;
        // cancelling it and blanking the icon keeps that earlier image off this row.
        ImageLoader.cancelPending(imgIcon);
        imgIcon.setImageResource(0);
        imgIcon.setImageBitmap(null);
        if (!Utils.isEmpty(entry.imageUrl())) {
        	new ImageDownloadTask(host, imgIcon, entry.imageUrl(), 120, 120).execute();
        } else if (ContentStore.FAVORITES_CATEGORY.equals(entry.getId())) {
        	imgIcon.setImageResource(R.drawable.ic_category_favorite);
        }

        return view;
	}

	@Override
	public int getCount() {
		return categories.size();
	}

	@Override
	public Object getItem(int position) {
		return categories.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

}
