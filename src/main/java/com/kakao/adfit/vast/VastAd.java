/*
 * Holds the result of parsing one VAST document: impression, error and click URLs, the duration
 * text, the media files and the tracking entries. Values are gathered in the nested builder while
 * parsing. Each build call copies them into a new VastAd, so an ad reflects only what had been set
 * before it was built.
 */
package com.kakao.adfit.vast;

import java.util.List;

public class VastAd {

    private String clickThrough;

    private String clickTracking;

    /**
     * Kept as the Duration element's text, for example "00:00:30", with no conversion to a number.
     */
    private String duration;

    private String error;

    private String impression;

    /**
     * The lists are the builder's own references, so a later change to the same list object also
     * shows in ads already built.
     */
    private List<VastMediaFile> mediaFiles;

    private List<Tracking> trackingEvents;


    private VastAd(VastAdBuilder adBuilder) {
        // The id, skip offset, ad tag URI and type are not stored, so no getter exposes them.
        error = adBuilder.error;
        impression = adBuilder.impression;
        duration = adBuilder.duration;
        trackingEvents = adBuilder.trackingEvents;
        clickThrough = adBuilder.clickThrough;
        clickTracking = adBuilder.clickTracking;
        mediaFiles = adBuilder.mediaFiles;
    }

    public String getClickThrough() {
        return clickThrough;
    }

    public String getClickTracking() {
        return clickTracking;
    }

    public String getDuration() {
        return duration;
    }

    public String getError() {
        return error;
    }

    public String getImpression() {
        return impression;
    }

    public List<VastMediaFile> getMediaFiles() {
        return mediaFiles;
    }

    public List<Tracking> getTrackingEvents() {
        return trackingEvents;
    }

    /**
     * Gathers every value the parser reads, including id, ad tag URI and skip offset, although
     * build does not pass those on. Each setter returns the builder, so calls can be chained.
     */
    public static final class VastAdBuilder {

        private String id;
        private String error;
        private String impression;
        private String adTagUri;
        private String duration;
        private SkipOffset skipOffset;
        private List<Tracking> trackingEvents;
        private String clickTracking;
        private String clickThrough;
        private List<VastMediaFile> mediaFiles;
        private VastAdType type;

        /**
         * May be called any number of times. The parser calls it during parsing to log single
         * values and again in getAd, and each call yields a fresh VastAd.
         */
        public VastAd build() {
            return new VastAd(this);
        }

        public VastAdBuilder setAdTagUri(String adTagUri) {
            this.adTagUri = adTagUri;
            return this;
        }

        public VastAdBuilder setClickThrough(String clickThrough) {
            this.clickThrough = clickThrough;
            return this;
        }

        public VastAdBuilder setClickTracking(String clickTracking) {
            this.clickTracking = clickTracking;
            return this;
        }

        public VastAdBuilder setDuration(String duration) {
            this.duration = duration;
            return this;
        }

        public VastAdBuilder setError(String error) {
            this.error = error;
            return this;
        }

        public VastAdBuilder setId(String id) {
            this.id = id;
            return this;
        }

        public VastAdBuilder setImpression(String impression) {
            this.impression = impression;
            return this;
        }

        public VastAdBuilder setMediaFiles(List<VastMediaFile> mediaFiles) {
            this.mediaFiles = mediaFiles;
            return this;
        }

        public VastAdBuilder setSkipOffset(SkipOffset skipOffset) {
            this.skipOffset = skipOffset;
            return this;
        }

        public VastAdBuilder setTrackingEvents(List<Tracking> trackingEvents) {
            this.trackingEvents = trackingEvents;
            return this;
        }

    }

    public static class VastAdType {
    }

}
