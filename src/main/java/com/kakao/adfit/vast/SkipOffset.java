/*
 * Holds one skip offset read from a Linear element's skipoffset attribute and is built only
 * through the nested builder. The parser sets percent to 0 for a value without a colon and to 1
 * for a clock value.
 */
package com.kakao.adfit.vast;

public class SkipOffset {

    private int percent;
    private String offset;

    private SkipOffset(SkipOffsetBuilder builder) {
        percent = builder.percent;
        offset = builder.offset;
    }

    @Override
    public String toString() {
        // A percent of 0 adds "%" to the text, so offset "25" prints as "SkipOffset [offset
        // =25%]", while percent 1 prints the offset alone.
        return "SkipOffset [offset =" + offset + (percent == 0 ? "%" : "") + "]";
    }

    public static final class SkipOffsetBuilder {

        private String offset;
        private int percent;

        public SkipOffset build() {
            return new SkipOffset(this);
        }

        public SkipOffsetBuilder setOffset(String offset) {
            this.offset = offset;
            return this;
        }

        public SkipOffsetBuilder setPercent(int percent) {
            this.percent = percent;
            return this;
        }

    }

}
