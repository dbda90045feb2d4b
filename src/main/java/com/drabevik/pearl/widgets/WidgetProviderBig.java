package com.drabevik.pearl.widgets;

/**
 * The 4x2 widget.
 */
public class WidgetProviderBig extends WidgetProviderBase {
}
