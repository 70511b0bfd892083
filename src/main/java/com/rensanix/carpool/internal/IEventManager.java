/*
 * Defines the common contract of the bounded event stores: add, list, count and clear.
 */
package com.rensanix.carpool.internal;

import java.util.LinkedList;

public interface IEventManager {
    void addEvent(EventGeneric e);
    LinkedList<EventGeneric> getLogEventList();
    int eventCount();
    void clear();
}
