/*
 * Carries one tracking entry: the event kind, the element text as its value, and an optional
 * offset attribute. It is filled in through the nested builder and read back only through getters.
 */
package com.kakao.adfit.vast;

public class Tracking {

    private TrackingEvent event;
    private String value;
    private String offset;

    private Tracking(TrackingBuilder builder) {
        event = builder.event;
        value = builder.value;
        offset = builder.offset;
    }

    public TrackingEvent getEvent() {
        return event;
    }

    public String getOffset() {
        return offset;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "Tracking [event=" + event + ", value=" + value + ", offset =" + offset + "]";
    }

    /**
     * Collects the three values through chained setters. build copies the current references into
     * a new Tracking, so changing the builder afterwards does not alter entries already built.
     */
    public static final class TrackingBuilder {

        private TrackingEvent event;
        private String offset;
        private String value;

        public Tracking build() {
            return new Tracking(this);
        }

        public TrackingBuilder setEvent(TrackingEvent event) {
            this.event = event;
            return this;
        }

        public TrackingBuilder setOffset(String offset) {
            this.offset = offset;
            return this;
        }

        public TrackingBuilder setValue(String value) {
            this.value = value;
            return this;
        }

    }
}
