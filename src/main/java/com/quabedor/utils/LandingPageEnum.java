package com.quabedor.utils;

/**
 * The pages the spinner offers. Each text is the page's entry in R.array.spinner_list_item_array.
 */
public enum LandingPageEnum {
    DEVELOPERDASHBOARD("Developer Dashboard"),
    DEVELOPERDASHBOARDNEW("New Dev Dashboard"),
    CHROMEWEBSTORE("Chrome Web Store");

    private final String text;

    LandingPageEnum(String text) {
        this.text = text;
    }

    @Override
    public String toString() {
        return text;
    }
}
