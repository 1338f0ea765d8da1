package app.database;

public interface Callback2 {
    void onFinished();
}
