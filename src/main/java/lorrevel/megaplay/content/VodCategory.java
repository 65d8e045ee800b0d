/*
 * Holds a VOD category's id, name and icon URL in package-visible fields, so classes of this
 * package can also reach them directly.
 */
package lorrevel.megaplay.content;

/**
 * toString leaves out iconUrl.
 */
public class VodCategory {
    String iconUrl,id,name;

    public String getIconUrl() {
        return iconUrl;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        // Example: id 7 and name Drama give Category {id:7, name:Drama}.
        return String.format("Category {id:%s, name:%s}", id, name);
    }
}
