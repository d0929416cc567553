package com.quabedor.utils;

/**
 * Asset files injected into pages. Each text is the file name in the assets folder.
 */
public enum ScriptsEnum {
    CSSTYLE("style.css"),
    JQUERY("jquery.min.js"),
    JSCRIPT("script.js"),
    LOGOUT("logout.js");

    private final String fileName;

    ScriptsEnum(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public String toString() {
        return fileName;
    }
}
