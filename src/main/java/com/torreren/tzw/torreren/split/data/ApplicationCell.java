package com.torreren.tzw.torreren.split.data;

/**
 * One launchable app as the page's appList gets it; the icon is a Base64 PNG.
 */
public class ApplicationCell {
    private String appName;
    private String packageName;
    private String base64Icon;

    public ApplicationCell(String appName, String packageName, String base64Icon) {
        this.appName = appName;
        this.packageName = packageName;
        this.base64Icon = base64Icon;
    }

    public String getAppName() {
        return appName;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getBase64Icon() {
        return base64Icon;
    }
}
