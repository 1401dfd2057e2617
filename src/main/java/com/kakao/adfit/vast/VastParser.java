/*
 * Parses a VAST XML string once, in the constructor, using an Android pull parser, and stores what
 * it finds in one shared ad builder that getAd turns into a VastAd. Parsing descends VAST, Ad,
 * InLine or Wrapper, Creatives, Creative, Linear. Each method starts on its own start tag and
 * returns after reaching its matching end tag, and most levels hand unhandled children to
 * skipElement. All methods write into the same builder, so a later element of the same kind
 * overwrites an earlier value.
 */
package com.kakao.adfit.vast;

import android.util.Xml;

import com.kakao.adfit.util.Logger;
import com.kakao.adfit.util.TextUtils;
import com.kakao.adfit.vast.SkipOffset.SkipOffsetBuilder;
import com.kakao.adfit.vast.Tracking.TrackingBuilder;
import com.kakao.adfit.vast.VastAd.VastAdBuilder;
import com.kakao.adfit.vast.VastMediaFile.VastMediaFileBuilder;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class VastParser {

    /**
     * Stays null only if parsing stops before the VAST root tag is matched; getAd then returns
     * null.
     */
    private VastAdBuilder adBuilder;
    /**
     * Replaced by the list from the most recent TrackingEvents element, and the same list object
     * is handed to the builder.
     */
    private List<Tracking> trackingEvents = new ArrayList<Tracking>();


    /**
     * Parses immediately. Any exception, such as a NumberFormatException from a non-numeric media
     * attribute, is logged instead of thrown, so the caller gets a partly filled or null ad.
     */
    public VastParser(String xml) {
        try {
            parse(xml);
        } catch (Exception e) {
            Logger.error("Error parsing VAST XML", e);
        }


    }

    /**
     * Reads the text of a simple element whose start tag is current and checks that the parser
     * ends on that element's end tag. An empty tagName returns "" without moving the parser.
     */
    private String readTagText(XmlPullParser parser, String tagName) throws IOException, XmlPullParserException {

        String text = "";

        if(TextUtils.isEmpty(tagName))
            return text;

        parser.require(XmlPullParser.START_TAG, null, tagName);
        text = readText(parser);
        parser.require(XmlPullParser.END_TAG, null, tagName);

        return text;


    }

    private void parse(String xml) throws IOException, XmlPullParserException {

        XmlPullParser parser = Xml.newPullParser();

        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(new StringReader(xml));
        // nextTag moves past the XML declaration and whitespace to the first tag, and require
        // throws unless that tag is VAST.
        parser.nextTag();


        parser.require(XmlPullParser.START_TAG, null, "VAST");

        adBuilder = new VastAdBuilder();

        // Each handler returns positioned on its child's end tag, so the next call to next moves
        // on to the following sibling.
        while (parser.next() != XmlPullParser.END_TAG) {

            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            String name = parser.getName();

            // Children of VAST other than Ad are skipped whole with skipElement.
            if (name.equals("Ad")) {
                String id = parser.getAttributeValue(null, "id");

                adBuilder.setId(id);
                parseAd(parser);
            } else {
                skipElement(parser);
            }

        }


    }

    /**
     * Stores the trimmed VASTAdTagURI text on the builder, which build does not copy into VastAd.
     */
    private void readAdTagUri(XmlPullParser parser) throws IOException, XmlPullParserException {
        String text;
        parser.require(XmlPullParser.START_TAG, null, "VASTAdTagURI");
        text = readText(parser);
        adBuilder.setAdTagUri(text);
        parser.require(XmlPullParser.END_TAG, null, "VASTAdTagURI");

    }

    /**
     * Passes InLine and Wrapper children to their parsers, and both of them feed the shared
     * builder.
     */
    private void parseAd(XmlPullParser parser) throws IOException, XmlPullParserException {

        parser.require(XmlPullParser.START_TAG, null, "Ad");
        String elementName;


        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            elementName = parser.getName();

            if (elementName.equals("InLine")) {
                Logger.debug("VAST file contains inline ad information.");
                parseInLine(parser);
            }

            if (elementName.equals("Wrapper")) {
                Logger.debug("VAST file contains wrapped ad information. [" + this.toString() + "]");
                parseWrapper(parser);
            }

        }


    }

    /**
     * Within a Creative only Linear is parsed. Its skipoffset attribute is turned into a
     * SkipOffset before the Linear body is read.
     */
    private void parseCreative(XmlPullParser parser) throws IOException, XmlPullParserException {

        parser.require(XmlPullParser.START_TAG, null, "Creative");
        String elementName;

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            elementName = parser.getName();
            if (elementName != null && elementName.equals("Linear")) {

                SkipOffsetBuilder skipOffsetBuilder = new SkipOffset.SkipOffsetBuilder();
                String skipoffset = parser.getAttributeValue(null, "skipoffset");
                // A value without a colon is treated as a percentage and loses its last character,
                // so "25%" becomes offset "25" with percent 0. A clock value such as "00:00:05" is
                // kept whole with percent 1. A missing attribute sets nothing.
                if (skipoffset != null && skipoffset.indexOf(":") < 0) {

                    skipoffset = skipoffset.substring(0, skipoffset.length() - 1);
                    skipOffsetBuilder.setPercent(0);
                    skipOffsetBuilder.setOffset(skipoffset);
                    adBuilder.setSkipOffset(skipOffsetBuilder.build());
                } else if (skipoffset != null && skipoffset.indexOf(":") >= 0) {
                    skipOffsetBuilder.setPercent(1);
                    skipOffsetBuilder.setOffset(skipoffset);
                    adBuilder.setSkipOffset(skipOffsetBuilder.build());
                }

                Logger.debug("Linear skip offset is " + adBuilder.build().toString());
                parseLinear(parser);
            } else if (elementName != null && elementName.equals("NonLinearAds")) {
                // Non-linear ads are skipped
                skipElement(parser);
            } else {
                skipElement(parser);
            }

        }

    }

    /**
     * Sends each Creative child to parseCreative. With several Linear creatives, values from later
     * ones overwrite those from earlier ones.
     */
    private void parseCreatives(XmlPullParser parser) throws IOException, XmlPullParserException {

        parser.require(XmlPullParser.START_TAG, null, "Creatives");
        String elementName;

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            elementName = parser.getName();


            if (elementName != null && elementName.equals("Creative")) {
                parseCreative(parser);
            } else {
                skipElement(parser);
            }
        }


    }

    /**
     * Reads the Impression and Error URLs as element text and descends into Creatives. A repeated
     * Impression or Error replaces the earlier value, so only the last one is kept.
     */
    private void parseInLine(XmlPullParser parser) throws IOException, XmlPullParserException {
        String elementName;
        parser.require(XmlPullParser.START_TAG, null, "InLine");

        while (parser.next() != XmlPullParser.END_TAG) {

            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            elementName = parser.getName();

            if (elementName != null && elementName.equals("Impression")) {

                adBuilder.setImpression(readTagText(parser, elementName));

                Logger.debug("Impression tracker url: " + adBuilder.build().getImpression());

            } else if (elementName != null && elementName.equals("Creatives")) {

                parseCreatives(parser);

            } else if (elementName != null && elementName.equals("Error")) {
                adBuilder.setError(readTagText(parser, elementName));
                Logger.debug("Error url: " + adBuilder.build().getError());
            } else {
                skipElement(parser);

            }
        }

    }

    /**
     * Fills duration, tracking events, media files and click URLs from one Linear element, each
     * trimmed element text stored as read.
     */
    private void parseLinear(XmlPullParser parser) throws IOException, XmlPullParserException {

        parser.require(XmlPullParser.START_TAG, null, "Linear");
        String elementName;

        while (parser.next() != XmlPullParser.END_TAG) {
            elementName = parser.getName();
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            if (elementName != null && elementName.equals("Duration")) {
                adBuilder.setDuration(readTagText(parser, elementName));

                Logger.debug("Video duration: " + adBuilder.build().getDuration());

            } else if (elementName != null && elementName.equals("TrackingEvents")) {
                trackingEvents = parseTrackingEvents(parser);
                adBuilder.setTrackingEvents(trackingEvents);
            } else if (elementName != null && elementName.equals("MediaFiles")) {
                parseMediaFiles(parser);
            } else if (elementName != null && elementName.equals("VideoClicks")) {
                parseVideoClicks(parser);
            } else {
                skipElement(parser);
            }
        }


    }

    /**
     * Collects MediaFile children into a fresh list and sets it on the builder after the
     * MediaFiles end tag, replacing any earlier list. A MediaFiles element with no MP4 entry still
     * sets an empty list.
     */
    private void parseMediaFiles(XmlPullParser parser) throws IOException, XmlPullParserException {

        parser.require(XmlPullParser.START_TAG, null, "MediaFiles");
        String elementName;


        List<VastMediaFile> mediaFiles = new ArrayList<VastMediaFile>();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            elementName = parser.getName();
            if (elementName != null && elementName.equals("MediaFile")) {

                parser.require(XmlPullParser.START_TAG, null, "MediaFile");
                // Attributes are read before readText, because they are only available while the
                // start tag is current and readText moves past it.
                String type = parser.getAttributeValue(null, "type");
                String bitrate = parser.getAttributeValue(null, "bitrate");
                String width = parser.getAttributeValue(null, "width");
                String height = parser.getAttributeValue(null, "height");
                String url = readText(parser);


                // Escaped entities left in the text are turned back into their characters, so
                // "a&amp;b" becomes "a&b".
                url = url.replaceAll("&amp;", "&");
                url = url.replaceAll("&lt;", "<");
                url = url.replaceAll("&gt;", ">");
                // Only MP4 media files are kept
                if (type != null && "video/mp4".equals(type)) {

                    VastMediaFileBuilder mediaFileBuilder = new VastMediaFile.VastMediaFileBuilder();
                    mediaFileBuilder.setUrl(url);

                    // A missing attribute becomes 0, so bitrate="500" with no width gives bitrate
                    // 500 and width 0.
                    mediaFileBuilder.setBitrate(bitrate != null ? Integer.valueOf(bitrate) : 0);
                    mediaFileBuilder.setWidth(width != null ? Integer.valueOf(width) : 0);
                    mediaFileBuilder.setHeight(height != null ? Integer.valueOf(height) : 0);
                    Logger.debug("MediaFile: " + mediaFileBuilder.toString());
                    mediaFiles.add(mediaFileBuilder.build());
                }

                // readText leaves the parser on the MediaFile end tag for both kept and dropped
                // entries, and this check confirms it.
                parser.require(XmlPullParser.END_TAG, null, "MediaFile");

            } else {
                skipElement(parser);
            }
        }
        adBuilder.setMediaFiles(mediaFiles);


    }

    /**
     * Advances one event. If that event is text, it returns the text trimmed and moves to the next
     * tag, which for a simple element is its end tag. Otherwise it returns "" and stays where it
     * is, for example on the end tag of an empty element.
     */
    private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {

        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            parser.nextTag();
        } else {
            Logger.debug("No text: " + parser.getName());
        }
        return result.trim();


    }

    /**
     * Builds one Tracking per Tracking child, mapping the event attribute through
     * TrackingEvent.fromName and taking the element text as its value. For example, <Tracking
     * event="start">u</Tracking> gives event start with value "u". Each call returns a new list.
     */
    private ArrayList<Tracking> parseTrackingEvents(XmlPullParser parser) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, "TrackingEvents");
        String elementName;
        ArrayList<Tracking> events = new ArrayList<Tracking>();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            elementName = parser.getName();
            if (elementName != null && elementName.equals("Tracking")) {
                String eventName = parser.getAttributeValue(null, "event");
                String offset = parser.getAttributeValue(null, "offset");
                Logger.debug("tracking event : " + eventName);
                parser.require(XmlPullParser.START_TAG, null, "Tracking");

                TrackingBuilder trackingBuilder = new Tracking.TrackingBuilder();

                trackingBuilder.setEvent(TrackingEvent.fromName(eventName))
                        .setValue(readText(parser)).setOffset(offset);
                Tracking tracking = trackingBuilder.build();

                events.add(tracking);
                Logger.debug("Added VAST tracking \"" + tracking.toString() + "\"");
                parser.require(XmlPullParser.END_TAG, null, "Tracking");
            } else {
                skipElement(parser);
            }

        }
        return events;
    }


    /**
     * Sets the ClickThrough and ClickTracking URLs from element text; if either repeats, only the
     * last one is kept.
     */
    private void parseVideoClicks(XmlPullParser parser) throws IOException, XmlPullParserException {

        parser.require(XmlPullParser.START_TAG, null, "VideoClicks");
        String elementName;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            elementName = parser.getName();


            if (elementName != null && elementName.equals("ClickThrough")) {
                adBuilder.setClickThrough(readTagText(parser, elementName));
                Logger.debug("Video clickthrough url: " + adBuilder.build().getClickThrough());
            } else if (elementName != null && elementName.equals("ClickTracking")) {

                adBuilder.setClickTracking(readTagText(parser, elementName));
                Logger.debug("Video clicktracking url: " + adBuilder.build().getClickTracking());

            } else {
                skipElement(parser);
            }
        }

    }


    /**
     * Works like parseInLine but also reads VASTAdTagURI. It has no Error branch, so an Error
     * inside a Wrapper goes to skipElement.
     */
    private void parseWrapper(XmlPullParser parser) throws IOException, XmlPullParserException {

        parser.require(XmlPullParser.START_TAG, null, "Wrapper");
        String elementName;

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            elementName = parser.getName();

            if (elementName != null && elementName.equals("Impression")) {

                adBuilder.setImpression(readTagText(parser, elementName));
                Logger.debug("Impression tracker url: " + adBuilder.build().getImpression());

            } else if (elementName != null && elementName.equals("Creatives")) {

                parseCreatives(parser);

            } else if (elementName != null && elementName.equals("VASTAdTagURI")) {

                readAdTagUri(parser);

            } else {
                skipElement(parser);
            }

        }
    }


    /**
     * Consumes the current element and all its descendants, leaving the parser on its matching end
     * tag. It must be called on a start tag, or it throws IllegalStateException.
     */
    private void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException {

        int eventType;
        int depth = 1;


        eventType = parser.getEventType();


        if (eventType != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }

        // Consume events until the matching end tag of the current element
        while (depth != 0) {

            // Depth counts open tags. For <a><b/></a> it goes 1, then 2 at b's start, 1 at b's end
            // and 0 at a's end, where the loop stops.
            eventType = parser.next();

            if (eventType == XmlPullParser.START_TAG) {
                depth++;
            } else if (eventType == XmlPullParser.END_TAG) {
                depth--;
            }
        }


    }

    /**
     * Builds a new VastAd from the builder's current values on each call, or returns null when the
     * VAST root was never matched.
     */
    public synchronized VastAd getAd() {

        return adBuilder == null ? null : adBuilder.build();
    }

}
