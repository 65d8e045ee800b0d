/*
 * A KeyValue list entry with an optional subtitle and icon resource id. The shorter constructors
 * pass a null subtitle or an icon of 0, and hasIcon treats 0 as no icon.
 */
package lorrevel.corelib.dialogs;

import lorrevel.corelib.content.KeyValue;

public class OptionItem extends KeyValue {

    /**
     * Package-visible, so OptionsAdapter reads it directly.
     */
    int iconResource;
    String subtitle;

    public OptionItem(String k, String v) {
        this(k, v, null, 0);
    }

    public OptionItem(String k, String v, String subtitle) {
        this(k, v, subtitle, 0);
    }

    public OptionItem(String k, String v, int iconResource) {
        this(k, v, null, iconResource);
    }

    public OptionItem(String k, String v, String subtitle, int iconResource) {
        super(k, v);
        this.subtitle = subtitle;
        this.iconResource = iconResource;
    }

    public int getIconResource() {
        return iconResource;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public boolean hasIcon() {
        return iconResource != 0;
    }
}
