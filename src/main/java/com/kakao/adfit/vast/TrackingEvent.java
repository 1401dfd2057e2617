/*
 * Names the tracking events the parser recognises and maps attribute text to them, falling back to
 * unknown.
 */
package com.kakao.adfit.vast;

import com.kakao.adfit.util.TextUtils;

public enum TrackingEvent {

    creativeView, start, complete, firstQuartile, midpoint, thirdQuartile, progress, mute, unmute, pause, resume, rewind, skip, thirtySeconds, unknown;

    /**
     * Returns the constant whose name equals the given text, and unknown when the text is empty or
     * matches no constant.
     */
    public static TrackingEvent fromName(String name) {
        if (TextUtils.isEmpty(name))
            return unknown;

        for (TrackingEvent event : values()) {
            if (TextUtils.equals(event.name(), name))
                return event;
        }

        return TrackingEvent.unknown;
    }

}
