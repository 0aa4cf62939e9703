/*
 * Bitmap cache keyed by resource id, with size, capacity, clearing and lookup.
 */
package evlevo.fancybg;

import android.graphics.Bitmap;

public interface FancyCache {

    int getSize();

    int getMaxSize();

    void clear();

    boolean put(int resId, Bitmap bitmap);

    Bitmap get(int resId);
}
