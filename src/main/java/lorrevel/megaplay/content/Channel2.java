package lorrevel.megaplay.content;

/**
 * A live stream, stored in the stream table.
 */
public class Channel2 extends Channel {
    private String number, categoryId, resource;
    private int archiveDays;
    private long watched;
    private boolean locked;

    public int getArchiveDays() {
        return archiveDays;
    }

    public String getCategoryId() {
        return categoryId;
    }

    public String getNumber() {
        return number;
    }

    /** The stream URL. */
    public String m() {
        return resource;
    }

    public long n() {
        return watched;
    }

    public boolean hasArchive() {
        return archiveDays > 0;
    }

    public boolean p() {
        return locked;
    }

    public void q(int archiveDays) {
        this.archiveDays = archiveDays;
    }

    public void r(String categoryId) {
        this.categoryId = categoryId;
    }

    public void s(boolean locked) {
        this.locked = locked;
    }

    public void t(String number) {
        this.number = number;
    }

    public void u(String resource) {
        this.resource = resource;
    }

    public void v(long watched) {
        this.watched = watched;
    }

    public boolean skipsEpgFocus() {
        return false;
    }
}
