/*
 * Describes one playable media file: its URL plus bitrate, width and height as integers. Values
 * are set through the nested builder and read back through getters. The parser builds these only
 * for entries of type video/mp4 and passes 0 for any numeric attribute that is missing.
 */
package com.kakao.adfit.vast;

public class VastMediaFile {

    private int bitrate;
    private int width;
    private int height;
    private String url;

    private VastMediaFile(VastMediaFileBuilder builder) {
        this.bitrate = builder.bitrate;
        this.width = builder.width;
        this.height = builder.height;
        this.url = builder.url;
    }


    public int getBitrate() {
        return bitrate;
    }

    public int getHeight() {
        return height;
    }

    public String getUrl() {
        return url;
    }


    public int getWidth() {
        return width;
    }


    @Override
    public String toString() {
        return "VastMediaFile [britrate=" + bitrate + ", width=" + width + ", height=" + height + ","
                + "url=" + url + "]";
    }

    /**
     * Fields start as 0 and null, so any setter left uncalled leaves that default in the built
     * VastMediaFile.
     */
    public static final class VastMediaFileBuilder {

        private int bitrate;
        private int width;
        private int height;
        private String url;

        public VastMediaFile build() {
            return new VastMediaFile(this);
        }

        public VastMediaFileBuilder setBitrate(int bitrate) {
            this.bitrate = bitrate;
            return this;
        }

        public VastMediaFileBuilder setWidth(int width) {
            this.width = width;
            return this;
        }

        public VastMediaFileBuilder setUrl(String url) {
            this.url = url;
            return this;
        }

        public VastMediaFileBuilder setHeight(int height) {
            this.height = height;
            return this;
        }
    }

}
