/*
 * Stand-in for material-intro's SimpleSlide (not served): one guide page with title, description,
 * image, background colour, an optional call-to-action button and an optional permission.
 */
package com.heinrichreimersoftware.materialintro.slide;

import android.view.View;

public class SimpleSlide {

    public final int title;
    public final int description;
    public final int image;
    public final int background;
    public final int backgroundDark;
    public final CharSequence buttonCtaLabel;
    public final int buttonCtaLabelRes;
    public final View.OnClickListener buttonCtaClickListener;
    public final String permission;

    private SimpleSlide(Builder builder) {
        title = builder.title;
        description = builder.description;
        image = builder.image;
        background = builder.background;
        backgroundDark = builder.backgroundDark;
        buttonCtaLabel = builder.buttonCtaLabel;
        buttonCtaLabelRes = builder.buttonCtaLabelRes;
        buttonCtaClickListener = builder.buttonCtaClickListener;
        permission = builder.permission;
    }

    public static class Builder {
        private int title;
        private int description;
        private int image;
        private int background;
        private int backgroundDark;
        private CharSequence buttonCtaLabel;
        private int buttonCtaLabelRes;
        private View.OnClickListener buttonCtaClickListener;
        private String permission;

        public Builder title(int title) {
            this.title = title;
            return this;
        }

        public Builder description(int description) {
            this.description = description;
            return this;
        }

        public Builder image(int image) {
            this.image = image;
            return this;
        }

        public Builder background(int background) {
            this.background = background;
            return this;
        }

        public Builder backgroundDark(int backgroundDark) {
            this.backgroundDark = backgroundDark;
            return this;
        }

        public Builder buttonCtaLabel(CharSequence label) {
            this.buttonCtaLabel = label;
            return this;
        }

        public Builder buttonCtaLabel(int label) {
            this.buttonCtaLabelRes = label;
            return this;
        }

        public Builder buttonCtaClickListener(View.OnClickListener listener) {
            this.buttonCtaClickListener = listener;
            return this;
        }

        /**
         * The flag is ignored, so a slide never scrolls, unlike the library, where true makes long
         * slide content scrollable.
         */
        public Builder scrollable(boolean scrollable) {
            return this;
        }

        public Builder permission(String permission) {
            this.permission = permission;
            return this;
        }

        public SimpleSlide build() {
            return new SimpleSlide(this);
        }
    }
}
