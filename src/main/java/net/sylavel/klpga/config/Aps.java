/*
 * Jackson-bound holder for the "aps" block of a push payload: alert text, title, link and two
 * image URLs. The @JsonCreator constructor maps the snake_case keys onto fields, while the no-arg
 * constructor and setters let code build one by hand, and toString gives a multi-line dump for
 * logs. Message holds one of these as a nested object.
 */
package net.sylavel.klpga.config;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonRootName;

/**
 * Gives the wrapper key Jackson uses when root wrapping or unwrapping is turned on; without that
 * setting the annotation has no effect.
 */
@JsonRootName("aps")
public class Aps {

    private String alert;
    private String title;
    private String linkUrl;
    private String popupImage;
    private String bannerImage;

    /**
     * Keys absent from the JSON arrive as null, so any getter can return null.
     */
    @JsonCreator
    public Aps(
            @JsonProperty("alert") String alert,
            @JsonProperty("title") String title,
            @JsonProperty("link_url") String linkUrl,
            @JsonProperty("popup_image") String popupImage,
            @JsonProperty("banner_image") String bannerImage
    ) {
        this.alert = alert;
        this.title = title;
        this.linkUrl = linkUrl;
        this.popupImage = popupImage;
        this.bannerImage = bannerImage;
    }

    public Aps() {
    }

    public String getAlert() {
        return alert;
    }

    public void setAlert(String alert) {
        this.alert = alert;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getLinkUrl() {
        return linkUrl;
    }

    public void setLinkUrl(String linkUrl) {
        this.linkUrl = linkUrl;
    }

    public String getPopupImage() {
        return popupImage;
    }

    public void setPopupImage(String popupImage) {
        this.popupImage = popupImage;
    }

    public String getBannerImage() {
        return bannerImage;
    }

    public void setBannerImage(String bannerImage) {
        this.bannerImage = bannerImage;
    }

    @Override
    public String toString() {
        // Each label is padded on the right to 20 columns by %-20s, e.g. "alert" becomes "alert"
        // plus 15 spaces, so the values line up; null fields print as "null".
        return "\n" +
                "======================================================================\n" +
                "                  [ APS : " + title + " ]\n" +
                "===================================================================\n" +
                "\n" +
                "[\n" +
                "[" + "   - " + String.format("%-20s", "alert") + "] = " + alert + "\n" +
                "[" + "   - " + String.format("%-20s", "title") + "] = " + title + "\n" +
                "[" + "   - " + String.format("%-20s", "linkUrl") + "] = " + linkUrl + "\n" +

                "]" + String.format("%-20s", "popupImage") + "] = " + popupImage + "\n" +
                "]" + String.format("%-20s", "bannerImage") + "] = " + bannerImage + "\n" +
                "]\n" +
                "===================================================================\n";
    }

}
