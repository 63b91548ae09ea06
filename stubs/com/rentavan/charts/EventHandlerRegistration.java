// Stand-in for the chart library com.rentavan.charts (only part of it ships with the app):
// what registering an event handler returns. Nothing unregisters in this stand-in, so it holds nothing.
package com.rentavan.charts;

final class EventHandlerRegistration {
}
