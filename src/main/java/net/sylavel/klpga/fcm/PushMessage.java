/*
 * Mutable holder for one push notification's content: title, body, media type, two image URLs and
 * a landing page. It can be built from explicit values, left empty, or filled from an FCM
 * RemoteMessage's data map, and its setters return this so callers can chain overrides.
 */
package net.sylavel.klpga.fcm;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class PushMessage {

    public String title;
    public String message;
    /**
     * Compared against "image" when choosing the notification and dialog layout.
     */
    public String mediaType;
    public String smallMediaUrl;    // small image url
    public String largeMediaUrl;    // large image url
    public String landingPageUrl;

    public PushMessage(String title, String message, String mediaType, String smallMediaUrl,
                       String largeMediaUrl, String landingPageUrl) {
        this.title = title;
        this.message = message;
        this.mediaType = mediaType;
        this.smallMediaUrl = smallMediaUrl;
        this.largeMediaUrl = largeMediaUrl;
        this.landingPageUrl = landingPageUrl;
    }


    public PushMessage() {
    }

    /**
     * Each field comes from one data key; an absent key leaves that field null, e.g. a payload
     * without "media2_url" leaves largeMediaUrl null.
     */
    public PushMessage(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();

        this.title = data.get("title");
        this.message = data.get("message");
        this.mediaType = data.get("media_type");
        this.smallMediaUrl = data.get("media1_url");
        this.largeMediaUrl = data.get("media2_url");
        this.landingPageUrl = data.get("landing_page_url");
    }

    /**
     * Returns this so calls can chain.
     */
    public PushMessage setTitle(String title) {
        this.title = title;
        return this;
    }

    public PushMessage setMessage(String message) {
        this.message = message;
        return this;
    }

    public PushMessage setMediaType(String mediaType) {
        this.mediaType = mediaType;
        return this;
    }

    public PushMessage setSmallMediaUrl(String smallMediaUrl) {
        this.smallMediaUrl = smallMediaUrl;
        return this;
    }

    public PushMessage setLargeMediaUrl(String largeMediaUrl) {
        this.largeMediaUrl = largeMediaUrl;
        return this;
    }

    public PushMessage setLandingPageUrl(String landingPageUrl) {
        this.landingPageUrl = landingPageUrl;
        return this;
    }
}
