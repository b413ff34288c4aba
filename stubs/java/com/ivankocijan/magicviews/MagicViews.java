// Stand-in for MagicViews: ignores the font folder; no layout of this app uses its widgets.
package com.ivankocijan.magicviews;

import android.content.Context;

public final class MagicViews {
    private MagicViews() {
    }

    public static void setFontFolderPath(Context context, String path) {
    }
}
