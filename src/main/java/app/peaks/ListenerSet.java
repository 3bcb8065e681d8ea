package app.peaks;

import android.os.Handler;

import java.util.HashSet;
import java.util.Set;

public class ListenerSet {
    public static interface Listener {
        void onEvent();
    }

    // per-subscriber state: a counter and the handler to post on
    public class Subscriber {
        public int count;
        public Handler handler;
        public Subscriber(){
            count = 0;
            // Handler() binds to the creating thread's Looper, so subscribers must be created on a
            // Looper thread.
            handler = new Handler();
        }
    }


    public final long timeoutMs;
    public final int capacity;
    public Listener listener;
    // set of all subscribers subscribing to this listener set
    public Set<Subscriber> subscribers;

    public ListenerSet(int maxSize, long timeoutMs, Listener listener) {
        this.capacity = maxSize;
        this.timeoutMs = timeoutMs;
        this.listener = listener;
        this.subscribers = new HashSet<>();
    }

}
