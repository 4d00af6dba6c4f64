// Stand-in for VectorChildFinder (the small "vector child finder" library whose classes the app
// keeps in its own package), which is not served to this build. Written from its one caller
// (TournamentActivity): it shows a vector drawable resource in an ImageView and finds its
// <path> elements by android:name so their fill colour can be changed.
package org.torrolia.www.adventure.vectorchildfinder;

import android.content.Context;
import android.widget.ImageView;

public class VectorChildFinder {

    private final VectorDrawableCompat vectorDrawable;

    public VectorChildFinder(Context context, int vectorRes, ImageView imageView) {
        vectorDrawable = VectorDrawableCompat.create(context, vectorRes);
        if (vectorDrawable != null) {
            imageView.setImageDrawable(vectorDrawable);
        }
    }

    /** The path with this android:name, or null when there is none. */
    public VectorDrawableCompat.VFullPath findPathByName(String pathName) {
        return vectorDrawable == null ? null : vectorDrawable.findPath(pathName);
    }
}
