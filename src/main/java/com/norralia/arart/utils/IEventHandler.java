/*
 * Callback that receives an Event, which DownloadTask delivers before posting it.
 */
package com.norralia.arart.utils;

public interface IEventHandler {
    void onEvent(Event event);
}
