package app.filelist;

import folder.FolderItem;

/**
 * A screen that lists the objects of one folder.
 */
public interface ObjectAdapterListener {

    /**
     * The folder whose objects the screen shows.
     */
    FolderItem getObjectFolder();
}
