// Stand-in for the chart library com.rentavan.charts (only part of it ships with the app):
// hands events to the handlers registered for their type.
package com.rentavan.charts;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class ChartEventDispatcher {

    static final class Type<H> {
    }

    abstract static class Event<H> {
        abstract Type<H> getType();

        abstract void dispatch(H handler);
    }

    private final Map<Type<?>, List<Object>> handlers = new HashMap<Type<?>, List<Object>>();

    <H> EventHandlerRegistration register(Type<H> type, H handler) {
        List<Object> list = handlers.get(type);
        if (list == null) {
            list = new ArrayList<Object>();
            handlers.put(type, list);
        }
        list.add(handler);
        return new EventHandlerRegistration();
    }

    @SuppressWarnings("unchecked")
    <H> void fire(Event<H> event) {
        List<Object> list = handlers.get(event.getType());
        if (list != null) {
            for (Object handler : new ArrayList<Object>(list)) {
                event.dispatch((H) handler);
            }
        }
    }
}
