// Stand-in for the Audience Network ads library, which no registry here serves: no network, no
// real ads.
package com.facebook.ads;

/** An ad that can be loaded and then released. */
public interface Ad {
    void loadAd();
    void destroy();
}
