package com.drabevik.pearl.widgets;

/**
 * The 3x2 vertical widget.
 */
public class WidgetProviderBigVertical extends WidgetProviderBase {
}
