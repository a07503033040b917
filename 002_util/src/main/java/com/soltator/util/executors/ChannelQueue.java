package com.soltator.util.executors;

/**
 * A simple linked queue whose poll only synchronizes when it is nearly empty.
 */
public class ChannelQueue<O> {

    /**
     * Holds the lock throughout, so a poll that empties the queue cannot interleave with linking
     * the new tail.
     */
    public synchronized void add(O o) {
        Link t = tail;
        if (t == null) {
            head = tail = new Link(o);
        } else {
            tail = (t.next = new Link(o));
            if (head == t || head == null) {
                synchronized (this) {
                    tail = t.next;
                    if (head == null)
                        head = tail;
                }
            }
        }
    }

    class Link {
        public Link(O item) {
            this.item = item;
        }

        O item;
        Link next = null;
    }

    volatile Link head = null, tail = null;

    public O poll() {
        Link h = head;
        if (h == null)
            return null;
        // With one link left, the lock decides whether poll empties the queue or a concurrent add
        // has already linked a new tail.
        if (head == tail) {
            synchronized (this) {
                if (head == tail) {
                    head = tail = null;
                    return h.item;
                }
            }
        }
        head = head.next;
        return h.item;
    }

    public boolean isEmpty() {
        return head == null;
    }
}
