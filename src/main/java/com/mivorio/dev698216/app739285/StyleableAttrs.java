package com.mivorio.dev698216.app739285;

/**
 * The styleable attribute arrays the app's custom views read, from res/values/attrs.xml.
 */
public final class StyleableAttrs
{
    private StyleableAttrs()
    {
    }

    public static final class Styleable
    {
        /**
         * fitTo (flags: width 0x1, height 0x2), heightRatio, ratioParent, widthRatio: indices 0 to 3,
         * the order aapt gives them in R.styleable.
         */
        public static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        /**
         * duration (index 0), in milliseconds.
         */
        public static final int[] SlidingPanel = R.styleable.SlidingPanel;

        private Styleable()
        {
        }
    }
}
