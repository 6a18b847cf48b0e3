package io.renvaza.event;

/**
 * The base of every result and event that an execution hands back: it holds the time the event happened at.
 */
public abstract class Event {
    private long mTime;

    public final long getTime() {
        return mTime;
    }

    public final void setTime(long time) {
        mTime = time;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " time=" + mTime;
    }
}
