/*
 * Provides one process-wide event channel, created on first use. post pushes any object into a
 * PublishSubject. Subscribers obtained from asObservable receive only objects posted after they
 * subscribe.
 */
package app.fragments;

import io.reactivex.rxjava3.core.Observable;
import io.reactivex.rxjava3.subjects.PublishSubject;

public class EventBus {
    private static EventBus instance;

    public static EventBus getInstance() {
        if(instance == null) {
            instance = new EventBus();
        }
        return instance;
    }

    private final PublishSubject<Object> subject = PublishSubject.create();

    private EventBus() {

    }

    public Observable<Object> asObservable(){
        return subject;
    }

    public void post(Object o) {
        subject.onNext(o);
    }
}
