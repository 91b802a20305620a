/*
 * Holds one native ad's content. Image, title, logo and text are fixed when the object is built.
 * Icon, landing page, action and index are set afterwards; until then they are null or 0.
 */
package com.prilador.sdk;

/**
 * 原生广告数据
 */
public class NativeAdInfo {

    private String imageUrl;
    private String title;
    private String adLogo;
    private String text;
    private String iconUrl;
    private String landingPage;
    /**
     * This class never interprets the value; it stays 0 until setAction runs.
     */
    private int action;
    private int index;

    /**
     * No argument is checked, so any of the four may be null, and the getters return exactly what
     * was passed.
     */
    public NativeAdInfo(String imageUrl, String title, String adLogo, String text) {
        this.imageUrl = imageUrl;
        this.title = title;
        this.adLogo = adLogo;
        this.text = text;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getTitle() {
        return title;
    }

    public String getAdLogo() {
        return adLogo;
    }

    public String getText() {
        return text;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public String getLandingPage() {
        return landingPage;
    }

    public void setLandingPage(String landingPage) {
        this.landingPage = landingPage;
    }

    public int getAction() {
        return action;
    }

    public void setAction(int action) {
        this.action = action;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }
}
