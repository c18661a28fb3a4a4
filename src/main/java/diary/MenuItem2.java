/*
 * Holds a start and end index pair, an icon media object, a list of media objects and a title. The
 * title starts empty and is the only field that can change after construction.
 */
package diary;

import java.util.List;

import media.MediaObject;

class MenuItem2 {
    private final int start;
    private final int end;
    private final MediaObject icon;
    private final List<MediaObject> items;
    private String title = "";

    public MenuItem2(int start, int end, MediaObject icon, List<MediaObject> items) {
        this.start = start;
        this.end = end;
        this.icon = icon;
        this.items = items;
    }

    public int getEnd() {
        return end;
    }

    public int getStart() {
        return start;
    }

    public List<MediaObject> getItems() {
        return items;
    }

    public MediaObject getIcon() {
        return icon;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * The no-argument form sets both bounds to 0 and leaves the icon and items null.
     */
    public MenuItem2() {
        start = 0;
        end = 0;
        icon = null;
        items = null;
    }
}
