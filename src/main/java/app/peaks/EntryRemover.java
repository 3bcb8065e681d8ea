/*
 * Runnable that, when run, removes one subscriber entry from its ListenerSet's subscriber set;
 * removing an absent entry does nothing.
 */
package app.peaks;

public class EntryRemover implements Runnable {
    public final ListenerSet owner;
    public final ListenerSet.Subscriber entry;

    public EntryRemover(ListenerSet owner, ListenerSet.Subscriber entry) {
        this.owner = owner;
        this.entry = entry;
    }

    @Override
    public void run() {
        owner.subscribers.remove(entry);
    }
}
