/*
 * A serialisable record of saved app state that DatabaseManager writes and reads as one object. It
 * holds the app version, the coin balance, when coins were last charged, and the chosen landing
 * page.
 */
package com.quabedor.utils;

import java.io.Serializable;
import java.util.Date;

/**
 * The app's saved state: version, coin balance with the date coins were last charged, and the
 * landing page.
 */
public class DatabaseInformation implements Serializable {

    /**
     * A fixed id keeps files written earlier readable after compatible changes to the class.
     */
    private static final long serialVersionUID = 1L;

    private String appVersion;
    private int coins;
    private Date coinsDate;
    /**
     * This default applies only to a newly constructed object, such as the fresh one returned when
     * nothing is saved; a deserialised object keeps its stored value.
     */
    private LandingPageEnum landingPageEnum = LandingPageEnum.CHROMEWEBSTORE;

    public String getAppVersion() {
        return appVersion;
    }

    public void setAppVersion(String appVersion) {
        this.appVersion = appVersion;
    }

    public int getCoins() {
        return coins;
    }

    public void setCoins(int coins) {
        this.coins = coins;
    }

    public Date getCoinsDate() {
        return coinsDate;
    }

    public void setCoinsDate(Date coinsDate) {
        this.coinsDate = coinsDate;
    }

    public LandingPageEnum getLandingPageEnum() {
        return landingPageEnum;
    }

    public void setLandingPageEnum(LandingPageEnum landingPageEnum) {
        this.landingPageEnum = landingPageEnum;
    }
}
