// Stand-in for the chart library com.rentavan.charts (only part of it ships with the app):
// fired when a series style changes.
package com.rentavan.charts;

class StyleChangedEvent extends ChartEventDispatcher.Event<StyleChangedEvent.Handler> {

    static final ChartEventDispatcher.Type<Handler> TYPE = new ChartEventDispatcher.Type<Handler>();

    interface Handler {
        void onStyleChanged(StyleChangedEvent event);
    }

    /** Whether the chart should rebuild itself for this change. */
    final boolean autoRebuild;

    StyleChangedEvent(boolean autoRebuild) {
        this.autoRebuild = autoRebuild;
    }

    @Override
    ChartEventDispatcher.Type<Handler> getType() {
        return TYPE;
    }

    @Override
    void dispatch(Handler handler) {
        handler.onStyleChanged(this);
    }
}
