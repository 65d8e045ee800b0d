/*
 * Binds a fixed list of OptionItem rows to the listitem_options layout for option lists. The
 * constructor checks the items once for icons. getView then sets the name, subtitle and icon on
 * each row, reusing recycled views, and finally lets a static decorator restyle the row.
 */
package lorrevel.corelib.dialogs;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Iterator;
import java.util.List;

import lorrevel.corelib.FontUtils;
import lorrevel.megatv.R;

public class OptionsAdapter extends BaseAdapter {

    public static interface ItemDecorator {
        public void decorate(ImageView icon, TextView title, TextView subtitle);
    }
    /**
     * Static, so one decorator set through setDecorator applies to every adapter instance. It runs
     * last in getView, after text, font and icon are set, so its changes win.
     */
    static ItemDecorator decorator;

    public static String fontPath = "ubuntu/ubuntu-r.ttf";

    final List<OptionItem> options;
    boolean hasIcons = false;

    public OptionsAdapter(List<OptionItem> options) {
        this.options = options;
        for (Iterator<OptionItem> it = options.iterator(); it.hasNext(); ) {
            // The assignment in the condition stops at the first item with an icon. Example: for
            // items without, with and without an icon, the loop ends on the second with hasIcons
            // true. An empty list leaves it false, and later changes to the list are not
            // rescanned.
            if (hasIcons = it.next().hasIcon()) break;
        }
    }

    @Override
    public View getView(int i, View convertView, ViewGroup parent) {

        LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // A recycled row keeps its old content, so every field below is set again for each
        // position, not only on inflation.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.listitem_options, parent, false);

        }

        TextView optionName = convertView.findViewById(R.id.optionName);
        TextView optionValue = convertView.findViewById(R.id.optionValue);


        FontUtils.setFont(optionName, fontPath);
        FontUtils.setFont(optionValue, fontPath);

        OptionItem item = options.get(i);
        String value = item.getValue();
        String subtitle = item.getSubtitle();

        optionName.setText(value);

        // A null subtitle collapses the second line with GONE.
        if (subtitle != null) {
            optionValue.setText(subtitle);
            optionValue.setVisibility(View.VISIBLE);
        } else {
            optionValue.setVisibility(View.GONE);
        }

        ImageView optionImage = convertView.findViewById(R.id.optionIcon);

        // When no option has an icon, the icon slot is removed from every row with GONE.
        if (hasIcons) {
            if (item.hasIcon()) {
                optionImage.setImageResource(item.iconResource);
                optionImage.setVisibility(View.VISIBLE);
            } else {
                // keep the space so items with and without icon stay aligned
                optionImage.setVisibility(View.INVISIBLE);
            }
        } else {
            optionImage.setVisibility(View.GONE);
        }


        if (decorator!=null) {
            decorator.decorate(optionImage, optionName, optionValue);
        }

        return convertView;
    }

    public static void setDecorator(ItemDecorator decorator) {
        OptionsAdapter.decorator = decorator;
    }

    @Override
    public int getCount() {
        return options.size();
    }

    @Override
    public Object getItem(int i) {
        return options.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the id, so ids do not follow an item if the list changes.
        return i;
    }
}
