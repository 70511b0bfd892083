/*
 * Buffers outgoing events in three capped managers (echo, system and location) and stages them for
 * sending in checkpoints. setCheckpoint drains every manager into staged_events_m, grouped by
 * event type, and returns that staging as a JSON object of string arrays. resetCheckpoint pushes
 * the staged events back into the managers. The next setCheckpoint discards any staging that was
 * not reset.
 */
package com.rensanix.carpool;

import com.rensanix.carpool.internal.EventGeneric;
import com.rensanix.carpool.internal.IEventManager;
import com.rensanix.carpool.internal.LocationEventManager;
import com.rensanix.carpool.internal.SystemEventManager;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;

////////////////////////////////////////////////////////////////////////////////////////////////////
//
// Provides a kind of managed pair of in- and out-boxes.

public class EventQueues {

    public static final String ECHO_QUEUE = "echo";
    public static final String SYSTEM_QUEUE = "system";
    public static final String LOCATION_QUEUE = "location";

    IEventManager echo_event_manager_m;
    IEventManager system_event_manager_m;
    IEventManager location_event_manager_m;

    /**
     * Maps each event type to its events and holds the last checkpoint until it is reset or
     * replaced.
     */
    HashMap<String,LinkedList<EventGeneric>> staged_events_m;

    public EventQueues() {
        staged_events_m = new HashMap<String,LinkedList<EventGeneric>>();

        // Echo uses the same manager type and capacity as the system queue; only location uses
        // LocationEventManager.
        echo_event_manager_m = new SystemEventManager(Constants.SYSTEM_EVENT_MANAGER_SIZE);
        system_event_manager_m = new SystemEventManager(Constants.SYSTEM_EVENT_MANAGER_SIZE);
        location_event_manager_m =
                new LocationEventManager(Constants.LOCATION_EVENT_MANAGER_SIZE);
    }

    public void addEvent(EventGeneric evt, String queue_name) {
        MyLogger.output("EventQueues.addEvent()");
        // A queue name that matches none of the three constants drops the event without error.
        if ( queue_name.equals(ECHO_QUEUE) ) {
            echo_event_manager_m.addEvent(evt);
        } else if ( queue_name.equals(SYSTEM_QUEUE) ) {
            system_event_manager_m.addEvent(evt);
        } else if ( queue_name.equals(LOCATION_QUEUE) ) {
            location_event_manager_m.addEvent(evt);
        }
    }

    // Moves all queued events into the staging table, grouped by event type, and returns them
    // as JSON.
    public String setCheckpoint() {
        MyLogger.output("EventQueues.setCheckpoint() -- ");

        // Clearing first means that staging from an earlier checkpoint which was never reset is
        // lost here.
        staged_events_m.clear();
        hashCollect(location_event_manager_m.getLogEventList().iterator());
        // Each manager is cleared right after it is collected, so from here until resetCheckpoint
        // the staged copy is the only copy.
        location_event_manager_m.clear();

        hashCollect(system_event_manager_m.getLogEventList().iterator());
        system_event_manager_m.clear();

        hashCollect(echo_event_manager_m.getLogEventList().iterator());
        echo_event_manager_m.clear();

        return hashToJson();
    }

    public void resetCheckpoint() {
        MyLogger.output("EventQueues.resetCheckpoint()");
        for ( String key : staged_events_m.keySet() ) {
            IEventManager em = null;
            // Keys are event types, not queue names. Type "loc" returns to the location manager,
            // "echo" to the echo manager, and every other type to the system manager.
            if ( "loc".equals(key) ) {
                em = location_event_manager_m;
            } else if ( "echo".equals(key) ) {
                em = echo_event_manager_m;
            } else { // we've only allowed for these three
                em = system_event_manager_m; // system needs to be the last one
            }
            for ( EventGeneric evt : staged_events_m.get(key) ) {
                em.addEvent(evt);
            }
        }
        staged_events_m.clear();
    }

    ////////////////
    // helpers

    private void hashCollect(Iterator<EventGeneric> it) {
        MyLogger.output("EventQueues.hashCollect()");

        while ( it.hasNext() ) {
            EventGeneric e = it.next();
            String etype = e.getEventType();
            // Creates the list on the first event of each type, so events keep their arrival order
            // within a type.
            if ( !staged_events_m.containsKey(etype) ) {
                staged_events_m.put(etype, new LinkedList<EventGeneric>());
            }
            staged_events_m.get(etype).add(e);
        }
    }

    private String hashToJson() {
        MyLogger.output("EventQueues.hashToJson()");

        // build up some JSON here unconditionally regardless of content
        StringBuilder sb = new StringBuilder();
        // Example: staging {loc: [a, b]} with pack results p1 and p2 gives {"loc":["p1","p2"]},
        // and empty staging gives {}. Key order follows HashMap iteration, not insertion.
        sb.append("{");
        for ( Iterator<String> key_it = staged_events_m.keySet().iterator() ;
                key_it.hasNext() ; ) {
            String key = key_it.next();
            sb.append(String.format("\"%s\":[", key));
            for ( Iterator<EventGeneric> evt_it = staged_events_m.get(key).iterator() ;
                    evt_it.hasNext() ; ) {
                EventGeneric evt = evt_it.next();
                try {
                    sb.append(String.format("\"%s\"", evt.pack()));
                    if ( evt_it.hasNext() ) sb.append(",");
                } catch (IOException e) {
                    MyLogger.exception(e);
                }
            }
            // A last event that failed to pack leaves the comma after the one before it.
            if ( sb.charAt(sb.length() - 1) == ',' ) sb.setLength(sb.length() - 1);
            sb.append("]");
            if ( key_it.hasNext() ) sb.append(",");
        }
        sb.append("}");


        return sb.toString();
    }
}
