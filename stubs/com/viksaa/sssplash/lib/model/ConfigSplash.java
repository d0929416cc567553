// Stand-in for the splash screen library, which no registry here serves: the settings a splash
// activity fills in from initSplash.
package com.viksaa.sssplash.lib.model;

import com.daimajia.androidanimations.library.Techniques;

public class ConfigSplash {

    private int backgroundColor;
    private int animCircularRevealDuration;
    private int logoSplash;
    private int animLogoSplashDuration;
    private Techniques animLogoSplashTechnique;
    private String titleSplash;
    private float titleTextSize;
    private int animTitleDuration;
    private Techniques animTitleTechnique;

    /** A colour resource id. */
    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public int getBackgroundColor() {
        return backgroundColor;
    }

    /** Milliseconds. */
    public void setAnimCircularRevealDuration(int animCircularRevealDuration) {
        this.animCircularRevealDuration = animCircularRevealDuration;
    }

    public int getAnimCircularRevealDuration() {
        return animCircularRevealDuration;
    }

    /** The reveal's origin: unused, as the stand-in reveals with a fade. */
    public void setRevealFlagX(int revealFlagX) {
    }

    /**
     * Dropped like the X flag, whereas the library keeps it to place its circular reveal.
     */
    public void setRevealFlagY(int revealFlagY) {
    }

    /** A drawable resource id. */
    public void setLogoSplash(int logoSplash) {
        this.logoSplash = logoSplash;
    }

    public int getLogoSplash() {
        return logoSplash;
    }

    /** Milliseconds. */
    public void setAnimLogoSplashDuration(int animLogoSplashDuration) {
        this.animLogoSplashDuration = animLogoSplashDuration;
    }

    public int getAnimLogoSplashDuration() {
        return animLogoSplashDuration;
    }

    public void setAnimLogoSplashTechnique(Techniques animLogoSplashTechnique) {
        this.animLogoSplashTechnique = animLogoSplashTechnique;
    }

    public Techniques getAnimLogoSplashTechnique() {
        return animLogoSplashTechnique;
    }

    public void setTitleSplash(String titleSplash) {
        this.titleSplash = titleSplash;
    }

    public String getTitleSplash() {
        return titleSplash;
    }

    /** In sp. */
    public void setTitleTextSize(float titleTextSize) {
        this.titleTextSize = titleTextSize;
    }

    public float getTitleTextSize() {
        return titleTextSize;
    }

    /** Milliseconds. */
    public void setAnimTitleDuration(int animTitleDuration) {
        this.animTitleDuration = animTitleDuration;
    }

    public int getAnimTitleDuration() {
        return animTitleDuration;
    }

    public void setAnimTitleTechnique(Techniques animTitleTechnique) {
        this.animTitleTechnique = animTitleTechnique;
    }

    public Techniques getAnimTitleTechnique() {
        return animTitleTechnique;
    }
}
