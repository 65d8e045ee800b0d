/*
 * Shows each VodCategory from a private copy of the given list as a vod_item row with the
 * category's name and an icon loaded asynchronously into the cover image. It has no progress bar
 * or badge handling. Cover views are created through PlayerUtils.createCoverViews only for newly
 * inflated rows and are looked up by id when a row is reused. Each bind clears the row's activated
 * state, and the load callback sets it once the icon is shown.
 */
package lorrevel.megaplay;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import lorrevel.corelib.TextViewStyler;
import lorrevel.corelib.Utils;
import lorrevel.corelib.ImageLoader;
import lorrevel.megaplay.content.VodCategory;
import lorrevel.megatv.R;

public class VodAdapter extends BaseAdapter {
    protected static final String TAG = null;
    private final BrowseScreen host;
    final List<VodCategory> items = new ArrayList<VodCategory>();

    public VodAdapter(BrowseScreen browseScreen, List<VodCategory> items) {
        this.host = browseScreen;
        // The elements are copied, so later changes to the caller's list do not reach this
        // adapter.
        this.items.addAll(items);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ImageView imgCoverImage;

        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            convertView = inflater.inflate(R.layout.vod_item, null);

            ViewGroup layCoverImage = (ViewGroup) convertView.findViewById(R.id.imgVODIcon);
            // Only the cover ImageView at index 0 is kept from the created views; recycled rows
            // find it again through its id.
            View[] views = PlayerUtils.createCoverViews(layCoverImage);
            imgCoverImage = (ImageView) views[0];
        } else {
            imgCoverImage = (ImageView) convertView.findViewById(R.id.imgCoverImage);
        }
        // Cleared on each bind; the load callback sets it again once this item's icon is shown.
        convertView.setActivated(false);

        final View row = convertView;

        VodCategory item = (VodCategory) getItem(position);

        final TextView txtName = (TextView) convertView.findViewById(R.id.txtVODName);
        txtName.setText(item.getName());

        Resources r = host.getContext().getResources();
        int imageWidth = r.getDimensionPixelSize(R.dimen.vod_cover_width);
        int imageHeight = r.getDimensionPixelSize(R.dimen.vod_cover_height);

        // Removes the bitmap left from a recycled row, so a category without an icon URL shows no
        // image.
        imgCoverImage.setImageBitmap(null);
        String coverUrl = item.getIconUrl();
        if (!Utils.isEmpty(coverUrl)) {
            ImageLoader.LoadCallback callback = new ImageLoader.LoadCallback() {
                @Override
                public void onBitmapLoaded(Bitmap bitmap) {
                }

                @Override
                public void onBitmapShown(Bitmap bitmap) {
                    row.setActivated(true);
                }
            };
            // Requests the image at the vod_cover width and height dimensions; the callback
            // activates the row only when the bitmap is shown.
            CoverLoader.loadImageWithCallback(host, imgCoverImage, coverUrl, imageWidth, imageHeight, callback);
        }

        if (OVERRIDE_TITLE != null)
            TextViewStyler.apply(txtName, OVERRIDE_TITLE);

        convertView.setBackgroundResource(R.drawable.vod_slide_selector);

        return convertView;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        // Throws IndexOutOfBoundsException for a position outside the copied list.
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions serve as ids.
        return position;
    }

    public static final String OVERRIDE_TITLE = null;
}
