/*
 * Adapter that shows ExtraKeyValue items as menu rows. Each row is built from the layout resource
 * passed to the constructor, which must contain menu_item_text and menu_item_icon; the text view
 * gets the item's value and the image view gets the Drawable stored under its "icon" extra.
 */
package lorrevel.corelib;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import lorrevel.corelib.content.ExtraKeyValue;
import lorrevel.megatv.R;

public class MenuItemAdapter extends ArrayAdapter<ExtraKeyValue> {
    private final int layoutResId;

    public MenuItemAdapter(Context context, int resourceId, List<ExtraKeyValue> objects) {
        super(context,resourceId,objects);
        layoutResId = resourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // A recycled row is reused, and only a missing one is inflated; attachToRoot is false
        // because the list attaches the row itself.
        if (v == null) {
            LayoutInflater li = LayoutInflater.from(getContext());
            v = li.inflate(layoutResId, parent, false);
        }
        ((TextView) v.findViewById(R.id.menu_item_text)).setText(getItem(position).getValue());
        ((ImageView) v.findViewById(R.id.menu_item_icon)).setImageDrawable((Drawable) getItem(position).getExtra("icon"));

        return v;
    }



}
