/*
 * Callbacks for page index changes and confirmed single taps.
 */
package eu.brisario.android.commons.gallery;

public interface GalleryListener {
	void onIndexChanged(int from, int to);

	void onTap();
}
