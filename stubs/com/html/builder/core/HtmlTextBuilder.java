// Stand-in for an HTML text builder library: builds a small HTML string (coloured font runs, plain
// text, bold) for Html.fromHtml.
package com.html.builder.core;

import android.text.TextUtils;

public class HtmlTextBuilder {
    private final StringBuilder html = new StringBuilder();
    private int openTags;

    public Font font() {
        return new Font(this);
    }

    public HtmlTextBuilder append(String text) {
        html.append(TextUtils.htmlEncode(text));
        return this;
    }

    /** Opens a bold run that lasts to the end of the text. */
    public HtmlTextBuilder openTag() {
        html.append("<b>");
        openTags++;
        return this;
    }

    @Override
    public String toString() {
        StringBuilder out = new StringBuilder(html);
        for (int n = 0; n < openTags; n++) {
            out.append("</b>");
        }
        return out.toString();
    }

    /** A font run: its colour and text are written to the builder by close(). */
    public static class Font {
        private final HtmlTextBuilder builder;
        private Integer color;
        private final StringBuilder text = new StringBuilder();

        Font(HtmlTextBuilder builder) {
            this.builder = builder;
        }

        public Font color(int color) {
            this.color = color;
            return this;
        }

        public Font text(String text) {
            this.text.append(TextUtils.htmlEncode(text));
            return this;
        }

        public HtmlTextBuilder close() {
            builder.html.append("<font");
            if (color != null) {
                builder.html.append(String.format(" color=\"#%06X\"", 0xFFFFFF & color));
            }
            builder.html.append('>').append(text).append("</font>");
            return builder;
        }
    }
}
