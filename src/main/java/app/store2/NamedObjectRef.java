/*
 * Pairs a media object with a name and a label in package-visible fields.
 */
package app.store2;

import media.MediaObject;

public class NamedObjectRef {
    MediaObject item;
    String name;
    String label;

    public NamedObjectRef(MediaObject item, String name, String label) {
        this.item = item;
        this.name = name;
        this.label = label;
    }

}
