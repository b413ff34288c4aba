// Stand-in for MagicViews: keeps the font folder; no layout of this app uses its widgets.
package com.ivankocijan.magicviews;

import android.content.Context;

public final class MagicViews {
    private static String sFontFolderPath;

    private MagicViews() {
    }

    public static void setFontFolderPath(Context context, String path) {
        sFontFolderPath = path;
    }

    public static String getFontFolderPath() {
        return sFontFolderPath;
    }
}
