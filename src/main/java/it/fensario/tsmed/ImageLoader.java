package it.fensario.tsmed;

import android.content.Context;

/** Image loader of PanelAdapter: only constructed, it loads nothing. */
public class ImageLoader {

    public ImageLoader(Context context) {
    }
}
