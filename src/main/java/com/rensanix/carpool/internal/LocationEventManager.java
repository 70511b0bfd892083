/*
 * Keeps a bounded, time-ordered sample of location events, thinning it by dropping the event whose
 * loss leaves the smallest time gap. A TreeMap orders live events by OrderedTimestamp. Each
 * event's weight is the span between its previous and next neighbours, and the two endpoints get
 * INFINITY. A min-heap over the weights, kept in heap_m with the inverse map heap_lookup_m, picks
 * the cheapest event for eviction once capacity is reached. Events live in fixed slots recycled
 * through avail_indices_m.
 */
package com.rensanix.carpool.internal;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.TreeMap;

public class LocationEventManager implements IEventManager {
    public static final long INFINITY = Long.MAX_VALUE;

    /**
     * Sizes every per-slot array. The store evicts as soon as it holds this many events, so at
     * most max_event_count_m - 1 remain after addEvent returns.
     */
    int max_event_count_m;
    int event_count_m;
    /**
     * Holds the position of the last live heap entry, and is -1 when the heap is empty.
     */
    int heap_end_index_m;
    EventGeneric events_m[];
    Long weights_m[];
    int heap_m[];
    /**
     * Maps a slot index to its heap position, and is -1 when the slot is not in the heap; every
     * heap move must update this and heap_m together.
     */
    int heap_lookup_m[];
    TreeMap<OrderedTimestamp, Integer> tree_map_m;
    LinkedList<Integer> avail_indices_m;

    private int heapLeft(int heap_index) {
        int lidx = (heap_index * 2) + 1;
        if(lidx > heap_end_index_m)
            lidx = -1;
        return lidx;
    }

    private int heapRight(int heap_index) {
        int ridx = (heap_index * 2) + 2;
        if(ridx > heap_end_index_m)
            ridx = -1;
        return ridx;
    }

    private int heapParent(int heap_index) {
        if(heap_index <= 0)
            return -1;
        // Both branches equal (i - 1) / 2 for positive i, so for example 5 and 6 both map to 2.
        int pidx = (heap_index % 2 == 1) ? (heap_index - 1) / 2 : (heap_index - 2) / 2;
        return pidx;
    }

    /**
     * Sifts an entry up while its weight is strictly below its parent's, swapping heap entries and
     * lookup positions in step.
     */
    private void heapPromote(int heap_index) {
        if(heap_index == 0)
            return;
        int hi = heap_index;
        int hpi = heapParent(heap_index);
        int ei = heap_m[hi];
        int epi = heap_m[hpi];
        if(weights_m[ei] < weights_m[epi]) {
            int t=heap_m[hi];
            heap_m[hi] = heap_m[hpi];
            heap_m[hpi] = t;
            heap_lookup_m[ei] = hpi;
            heap_lookup_m[epi] = hi;
            heapPromote(hpi);
        }
    }

    private int heapTop() {
        int event_index = heap_m[0];
        return event_index;
    }

    /**
     * Finds the slot's heap position through heap_lookup_m, so the slot must currently be in the
     * heap.
     */
    private void heapRemove(int event_index) {
        int heap_index = heap_lookup_m[event_index];
        heapUproot(heap_index);
        heap_lookup_m[event_index] = -1;
    }

    private void heapPop() {
        int event_index = heap_m[0];
        heapUproot(0);
        heap_lookup_m[event_index] = -1;
    }

    /**
     * Pulls the lighter child into the hole and recurses until the hole reaches a leaf, then fills
     * that leaf with the last entry and promotes it. With child weights 40 and 25, the right child
     * moves up; on equal weights the right child is chosen.
     */
    private void heapUproot(int heap_index) {
        int li = heapLeft(heap_index);
        int ri = heapRight(heap_index);

        if(li == -1 && ri == -1) {
            // leaf node
            int event_index = heap_m[heap_end_index_m];
            // Removing the last entry needs no fill, only shrinking the heap.
            if(heap_index == heap_end_index_m) {
                heap_m[heap_end_index_m] = -1;
                --heap_end_index_m;
            } else {
                heap_m[heap_index] = heap_m[heap_end_index_m];
                heap_lookup_m[event_index] = heap_index;
                heap_m[heap_end_index_m] = -1;
                --heap_end_index_m;
                heapPromote(heap_index);
            }
        } else if(ri == -1) {
            // left child only
            int event_index = heap_m[li];
            heap_m[heap_index] = event_index;
            heap_lookup_m[event_index] = heap_index;
            heapUproot(li);
        } else {
            // two children
            int event_index_left = heap_m[li];
            int event_index_right = heap_m[ri];
            double wl = weights_m[event_index_left];
            double wr = weights_m[event_index_right];
            if(wl < wr) {
                heap_m[heap_index] = event_index_left;
                heap_lookup_m[event_index_left] = heap_index;
                heapUproot(li);
            }
            else {
                heap_m[heap_index] = event_index_right;
                heap_lookup_m[event_index_right] = heap_index;
                heapUproot(ri);
            }
        }
    }

    /**
     * An end index at or past capacity means the bookkeeping is out of range, so this throws; a
     * heap holding max_event_count_m entries counts as full.
     */
    private boolean heapIsFull() throws RuntimeException {
        if(heap_end_index_m >= max_event_count_m)
            throw new RuntimeException("Heap:  unexpected condition");
        return (heap_end_index_m == max_event_count_m - 1);
    }

    private void heapAdd(int event_index) throws RuntimeException {
        // A full heap leaves the slot out silently.
        if(heapIsFull())
            return;
        ++heap_end_index_m;
        heap_m[heap_end_index_m] = event_index;
        heap_lookup_m[event_index] = heap_end_index_m;
        heapPromote(heap_end_index_m);
    }

    /**
     * lowerEntry returns only strictly lower keys, so an event never finds itself as its own
     * neighbour.
     */
    private int emTimeSortedPrevious(OrderedTimestamp ots) {
        int lower_event_idx=-1;
        Map.Entry<OrderedTimestamp, Integer> lower_map = tree_map_m.lowerEntry(ots);
        if(lower_map != null)
            lower_event_idx = lower_map.getValue();
        return lower_event_idx;
    }

    private int emTimeSortedNext(OrderedTimestamp ots) {
        int higher_event_idx =-1;
        Map.Entry<OrderedTimestamp, Integer> higher_map = tree_map_m.higherEntry(ots);
        if(higher_map != null)
            higher_event_idx = higher_map.getValue();
        return higher_event_idx;
    }

    /**
     * Sets the weight to the gap left if this event were dropped. For events at 0, 10 and 30 ms,
     * the middle one gets 30 - 0 = 30, and the first and last, each lacking one neighbour, get
     * INFINITY.
     */
    private void setWeight(int event_index) {
        OrderedTimestamp ots = events_m[event_index].getOrderedTimestamp();
        int prev_event_index = emTimeSortedPrevious(ots);
        int next_event_index = emTimeSortedNext(ots);

        if(prev_event_index != -1 && next_event_index != -1) {
            long delta = events_m[next_event_index].epochElapsedMs() - events_m[prev_event_index].epochElapsedMs();
            weights_m[event_index] = delta;
        }
        else {
            weights_m[event_index] = INFINITY;
        }
    }

    private void emUpdateNeighbors(OrderedTimestamp ots) {
        // the left and righ neighbors in time
        // only the left and right neighbors need updates when a new node is inserted
        int ei_prev = emTimeSortedPrevious(ots);
        // A weight can rise or fall while heapPromote only moves up, so each neighbour is taken
        // out and reinserted to restore heap order.
        if(ei_prev != -1) {
            setWeight(ei_prev);
            heapRemove(ei_prev);
            heapAdd(ei_prev);
        }
        int ei_next = emTimeSortedNext(ots);
        if(ei_next != -1) {
            setWeight(ei_next);
            heapRemove(ei_next);
            heapAdd(ei_next);
        }
    }

    /**
     * The TreeMap entry comes first so that the neighbours see the new event, and the weight is
     * set before heapAdd because placement reads it. With no free slot the event is dropped.
     */
    private void emAddEvent(EventGeneric e) {
        if (avail_indices_m.size() > 0) {
            int event_index = avail_indices_m.poll();
            events_m[event_index] = e;
            OrderedTimestamp ots = e.getOrderedTimestamp();
            tree_map_m.put(ots, event_index);
            setWeight(event_index);
            heapAdd(event_index);
            emUpdateNeighbors(ots);
            ++event_count_m;
        }

        // With capacity 3, the third add evicts the lowest-weight event and leaves two; an
        // INFINITY endpoint is picked only when nothing lighter remains.
        if(event_count_m == max_event_count_m) {
            int event_top = heapTop();
            heapPop();
            emRemoveEvent(event_top);
        }
    }

    /**
     * The event must already be out of the heap, as heapPop ensures. Its TreeMap entry is removed
     * before reweighting, so the neighbours measure the gap across it.
     */
    private void emRemoveEvent(int event_index) {
        OrderedTimestamp ots = events_m[event_index].getOrderedTimestamp();
        tree_map_m.remove(ots);
        events_m[event_index] = null;
        weights_m[event_index] = null;
        emUpdateNeighbors(ots);
        avail_indices_m.add(event_index);
        --event_count_m;
    }

    /**
     * Returns to the constructor's empty state, with every slot back on the free list.
     */
    private void emClear() {
        event_count_m = 0;
        heap_end_index_m = -1;
        tree_map_m.clear();
        avail_indices_m.clear();
        for (int i = 0; i < max_event_count_m; ++i) {
            // the available list maintains unused indices for future use
            avail_indices_m.add(i);

            events_m[i] = null;
            weights_m[i] = null;
            heap_m[i] = -1;
            heap_lookup_m[i] = -1;
        }
    }

    @Override
    public void addEvent(EventGeneric e) {
        emAddEvent(e);
    }

    @Override
    public void clear() {
        emClear();
    }

    /**
     * Lists the epoch milliseconds of the live events in timestamp order, separated by spaces, for
     * example "0 10 30".
     */
    public String dumpEvents() {
        Collection<Integer> event_indices = tree_map_m.values();
        Iterator<Integer> event_iterator = event_indices.iterator();
        int event_index;
        long offset;
        StringBuilder sb = new StringBuilder();
        while(event_iterator.hasNext()) {
            event_index = event_iterator.next();
            offset = events_m[event_index].epochElapsedMs();
            sb.append(String.valueOf(offset));
            if(event_iterator.hasNext())
                sb.append(" ");
        }
        return sb.toString();
    }

    /**
     * Checks that no parent outweighs either child over positions 0 to heap_end_index_m.
     */
    private boolean heapCheck() {
        for(int i=0; i <= heap_end_index_m; ++i ) {
            int li = heapLeft(i);
            int ri = heapRight(i);
            if((li != -1 && weights_m[heap_m[i]] > weights_m[heap_m[li]])
               || (ri != -1 && weights_m[heap_m[i]] > weights_m[heap_m[ri]]))
                return false;
        }
        return true;
    }

    /**
     * Prints each array for positions 0 to event_count_m, then throws if heapCheck fails.
     */
    public void dumpEventsVerbose() throws RuntimeException {
        int i;
        System.out.print(String.format("%-10s", "Index"));
        for (i=0; i <= event_count_m; ++i)
            System.out.print(String.format("%12d", i));
        System.out.println();

        System.out.print(String.format("%-10s", "Heap"));
        for (i=0; i <= event_count_m; ++i)
            System.out.print(String.format("%12d", heap_m[i]));
        System.out.println();

        System.out.print(String.format("%-10s", "Lookup"));
        for (i=0; i <= event_count_m; ++i)
            System.out.print(String.format("%12d", heap_lookup_m[i]));
        System.out.println();

        System.out.print(String.format("%-10s", "Time"));
        for (i=0; i <= event_count_m; ++i)
            if(events_m[i] == null)
                System.out.print(String.format("%12s", "_"));
            else
                System.out.print(String.format("%12d", events_m[i].epochElapsedMs()));
        System.out.println();

        // Weights above 1e12 ms, INFINITY included, print as Inf.
        System.out.print(String.format("%-10s", "Weights"));
        for (i=0; i <= event_count_m; ++i)
            if(weights_m[i] == null)
                System.out.print(String.format("%12s", "_"));
            else if(weights_m[i] > 1e12)
                System.out.print(String.format("%12s", "Inf"));
            else
                System.out.print(String.format("%12d", weights_m[i]));
        System.out.println();

        if(!heapCheck())
            throw new RuntimeException("HeapCheck failed");
        else
            System.out.println("HeapCheck passed");

        System.out.println("\n");
    }

    @Override
    public int eventCount() {
        return event_count_m;
    }

    /**
     * The list is built in slot order, not in time order.
     */
    @Override
    public LinkedList<EventGeneric> getLogEventList() {
        LinkedList<EventGeneric> event_generic_list = new LinkedList<EventGeneric>();
        for(int i = 0; i < max_event_count_m; ++i) {
            EventGeneric event = events_m[i];
            if(event != null)
                event_generic_list.add(event);
        }
        return event_generic_list;
    }

    public LocationEventManager(int max_event_count) {
        max_event_count_m = max_event_count;
        event_count_m = 0;
        heap_end_index_m = -1;
        events_m = new EventGeneric[max_event_count_m];
        weights_m = new Long[max_event_count_m];
        heap_m = new int[max_event_count_m];
        heap_lookup_m = new int[max_event_count_m];
        tree_map_m = new TreeMap<OrderedTimestamp, Integer>();
        avail_indices_m = new LinkedList<Integer>();
        for (int i = 0; i < max_event_count_m; ++i) {
            // the available list maintains unused indices for future use
            avail_indices_m.add(i);

            weights_m[i] = null;

            // heap_m will contain values for elements up to heap_end_index_m.
            //  anything after heap_end_index_m is uninitialized and arbitrary
            //  all values are the locations in events_m
            heap_m[i] = -1;

            //  heap_lookup_m uses the event index to get the heap address
            heap_lookup_m[i] = -1;
        }
    }
}
