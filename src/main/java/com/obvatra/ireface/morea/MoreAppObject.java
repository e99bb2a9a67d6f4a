/*
 * Carries the display and store data for one promoted app, read by ActionMoreApp and MoreAppDialog
 * and checked by RemotesMoreApp.
 */
package com.obvatra.ireface.morea;

/**
 * Plain holder for one promoted app; packageName is the package passed to the store launcher and the
 * install check.
 */
public class MoreAppObject {

    private String packageName;
    /**
     * Handed straight to Glide.load for the icon view; linkBanner plays the same role for the
     * dialog's cover image.
     */
    private String linkIcon;
    private String des;
    private String linkBanner;
    private String name;
    private int priority;
    /**
     * Held as display text, not a number. It goes straight to TextView.setText, so any formatting
     * must already be in the string; mTotalDownload is used the same way.
     */
    private String mNumberRate;
    private String mTotalDownload;

    /**
     * The first five and the last two arguments are all Strings, so a swap compiles without error
     * and then shows data in the wrong views or opens the wrong store page.
     */
    public MoreAppObject(String packageName, String linkIcon, String des, String linkBanner, String name, int priority, String numberRate, String totalDownload) {
        this.packageName = packageName;
        this.linkIcon = linkIcon;
        this.des = des;
        this.linkBanner = linkBanner;
        this.name = name;
        this.priority = priority;
        this.mNumberRate = numberRate;
        this.mTotalDownload = totalDownload;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getLinkIcon() {
        return linkIcon;
    }

    public void setLinkIcon(String linkIcon) {
        this.linkIcon = linkIcon;
    }

    public String getDes() {
        return des;
    }

    public void setDes(String des) {
        this.des = des;
    }

    public String getLinkBanner() {
        return linkBanner;
    }

    public void setLinkBanner(String linkBanner) {
        this.linkBanner = linkBanner;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public String getmNumberRate() {
        return mNumberRate;
    }

    public void setmNumberRate(String mNumberRate) {
        this.mNumberRate = mNumberRate;
    }

    public String getmTotalDownload() {
        return mTotalDownload;
    }

    public void setmTotalDownload(String mTotalDownload) {
        this.mTotalDownload = mTotalDownload;
    }
}
