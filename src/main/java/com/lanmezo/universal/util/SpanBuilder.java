package com.lanmezo.universal.util;

import android.text.SpannableStringBuilder;
import android.text.Spanned;

import androidx.annotation.NonNull;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Builds styled text with nested spans: a pushed span starts at the current end of the text, and
 * pop() applies the last pushed span over everything appended since.
 */
public class SpanBuilder {

    private static final class OpenSpan {
        final Object span;
        final int start;

        OpenSpan(Object span, int start) {
            this.span = span;
            this.start = start;
        }
    }

    private final SpannableStringBuilder text = new SpannableStringBuilder();
    private final Deque<OpenSpan> openSpans = new ArrayDeque<>();

    public SpanBuilder append(CharSequence value) {
        text.append(value);
        return this;
    }

    public SpanBuilder append(char value) {
        text.append(value);
        return this;
    }

    public SpanBuilder pushSpan(@NonNull Object span) {
        openSpans.push(new OpenSpan(span, text.length()));
        return this;
    }

    /**
     * Closes the last opened span. A span over no text is dropped, as is a pop with none open.
     */
    public SpanBuilder pop() {
        final OpenSpan open = openSpans.poll();
        if (open != null && open.start < text.length()) {
            text.setSpan(open.span, open.start, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return this;
    }

    /**
     * The text built so far; spans still open are left out.
     */
    @NonNull
    public CharSequence build() {
        return new SpannableStringBuilder(text);
    }
}
