package app.files;

import java.util.Date;

import geo.GeoPoint;

/**
 * What a file tells about itself: its title (the file name), where it was taken and when. The
 * location and the date may be null; the date can be filled in later with a fallback.
 */
public class FileInfo {
    private final String title;
    private final GeoPoint source;
    private Date date;

    public FileInfo(String title, GeoPoint source, Date date) {
        this.title = title;
        this.source = source;
        this.date = date;
    }

    public String getTitle() {
        return title;
    }

    /**
     * The location the file was taken at, or null.
     */
    public GeoPoint getSource() {
        return source;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }
}
