// Stand-in for the task type that the Firebase, Play Core and HMS calls return (not the real SDK).
// A task is pending until the service (a stand-in, or a test playing the service) completes it;
// listeners added after completion run at once, on the caller's thread.
package com.google.android.gms.tasks;

import java.util.ArrayList;
import java.util.List;

public class j_2<T> {
    public interface Success<T> { void a(T result); }
    public interface Failure { void a(Exception e); }
    public interface Canceled { void a(); }
    public interface Complete<T> { void a(j_2<T> task); }

    private boolean complete, canceled;
    private T result;
    private Exception exception;
    private final List<Object> listeners = new ArrayList<>();

    public static <T> j_2<T> succeeded(T result) { j_2<T> t = new j_2<>(); t.setResult(result); return t; }
    public static <T> j_2<T> failed(Exception e) { j_2<T> t = new j_2<>(); t.setException(e); return t; }

    public j_2<T> g(Success<T> l) { return add(l); }
    public j_2<T> e(Failure l) { return add(l); }
    public j_2<T> a(Canceled l) { return add(l); }
    public j_2<T> c(Complete<T> l) { return add(l); }

    /** Whether the task completed with a result. */
    public synchronized boolean q() { return complete && !canceled && exception == null; }
    public synchronized T m() { return result; }

    public void setResult(T value) { finish(value, null, false); }
    public void setException(Exception e) { finish(null, e, false); }
    public void cancel() { finish(null, null, true); }

    private j_2<T> add(Object l) {
        synchronized (this) {
            if (!complete) { listeners.add(l); return this; }
        }
        fire(l);
        return this;
    }

    private void finish(T value, Exception e, boolean cancel) {
        List<Object> pending;
        synchronized (this) {
            if (complete) throw new IllegalStateException("Task is already complete");
            complete = true; result = value; exception = e; canceled = cancel;
            pending = new ArrayList<>(listeners);
            listeners.clear();
        }
        for (Object l : pending) fire(l);
    }

    @SuppressWarnings("unchecked")
    private void fire(Object l) {
        if (l instanceof Complete) ((Complete<T>) l).a(this);
        else if (canceled) { if (l instanceof Canceled) ((Canceled) l).a(); }
        else if (exception != null) { if (l instanceof Failure) ((Failure) l).a(exception); }
        else if (l instanceof Success) ((Success<T>) l).a(result);
    }
}
