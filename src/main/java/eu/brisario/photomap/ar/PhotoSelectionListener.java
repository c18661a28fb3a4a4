/*
 * Receives the media objects chosen among the AR markers; ARFragment opens them.
 */
package eu.brisario.photomap.ar;

import media.MediaObject;

import java.util.List;

public interface PhotoSelectionListener
{
	void onPhotosChosen(List<MediaObject> selection);
}
