package app.fragments;

import he.a_2;

import td.b_2;

/**
 * Single app-wide bus; every posted object is pushed through one subject to all subscribers.
 */
public class EventBus {
    private static EventBus instance;

    /**
     * Lazy set-up without locking, so two threads calling first at once could make two buses.
     */
    public static EventBus getInstance() {
        if(instance == null) {
            instance = new EventBus();
        }
        return instance;
    }

    private final a_2<Object> subject = a_2.m();

    private EventBus() {

    }

    public b_2<Object> asObservable(){
        return subject;
    }

    public void post(Object o) {
        subject.d(o);
    }
}
