package com.drabevik.pearl.widgets;

/**
 * The 2x1 vertical widget.
 */
public class WidgetProviderSmallVertical extends WidgetProviderBase {
}
