/*
 * Keeps the highest-priority system events when space runs out. The PriorityQueue sorts by
 * getEventPriority ascending, so its head is the lowest-priority event held and is the one
 * displaced.
 */
package com.rensanix.carpool.internal;

import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.PriorityQueue;

public class SystemEventManager implements IEventManager {
    PriorityQueue<EventGeneric> pq_m;
    int max_pq_size_m;

    public SystemEventManager(int pq_size) {
        pq_m = new PriorityQueue<EventGeneric>( pq_size, new Comparator<EventGeneric>() {
            @Override
            public int compare(EventGeneric a, EventGeneric b) {
                return (a.getEventPriority() < b.getEventPriority()) ? -1 : (a.getEventPriority() > b.getEventPriority()) ? 1 : 0;
            }
        } );
        max_pq_size_m = pq_size;
    }

    @Override
    public LinkedList<EventGeneric> getLogEventList() {
        // The list follows the PriorityQueue's iteration order, which is not sorted by priority.
        LinkedList<EventGeneric> event_generic_list = new LinkedList<EventGeneric>();
        Iterator<EventGeneric> it = pq_m.iterator();
        while (it.hasNext()) {
            EventGeneric e = it.next();
            event_generic_list.add(e);
        }
        return event_generic_list;
    }

    @Override
    public int eventCount() {
        return pq_m.size();
    }

    @Override
    public void addEvent(EventGeneric e) {
        EventGeneric head = pq_m.peek();
        // When full, a new event replaces the head only if its priority is strictly higher,
        // otherwise it is dropped. A full queue holding a pulse (0) takes an echo (10) by removing
        // that pulse, but it rejects any further pulse.
        if(pq_m.size() == max_pq_size_m && head != null) {
            int new_priority = e.getEventPriority();
            int head_priority = head.getEventPriority();
            if (new_priority > head_priority) {
                pq_m.remove();
                pq_m.add(e);
            }
        }
        else
            pq_m.add(e);
    }

    @Override
    public void clear() {
        pq_m.clear();
    }
}
