// Stand-in for the Audience Network ads library, which no registry here serves: banner sizes.
package com.facebook.ads;

public enum AdSize {
    BANNER_HEIGHT_50(50);

    /** In dp. */
    final int height;

    AdSize(int height) {
        this.height = height;
    }
}
