import javax.realtime.*;

/**
 * A short tour of the library: a periodic thread, an event and its handler, a one-shot timer, a
 * scope. The handlers are daemons, so the program ends when main does.
 */
public class Example {
    public static void main(String[] args) throws Exception {
        RealtimeThread periodic = new RealtimeThread(null,
                new PeriodicParameters(null, new RelativeTime(50, 0)), null, null, null, () -> {
                    for (int release = 1; release <= 5; release++) {
                        RealtimeThread.waitForNextPeriod();
                        System.out.println("periodic release " + release);
                    }
                });
        periodic.start();
        periodic.join();

        AsyncEvent event = new AsyncEvent();
        event.addHandler(new AsyncEventHandler(true, () -> System.out.println("handler: event fired")));
        event.fire();

        AsyncEventHandler timerHandler = new AsyncEventHandler(true, () -> System.out.println("handler: timer fired"));
        OneShotTimer timer = new OneShotTimer(new RelativeTime(100, 0), timerHandler);
        timer.start();
        Thread.sleep(300);
        timer.destroy();

        LTMemory scope = new LTMemory(64 * 1024);
        RealtimeThread user = new RealtimeThread(null, null, null, null, null, () ->
                scope.enter(() -> {
                    scope.setPortal(new StringBuilder("portal set in ").append(scope));
                    System.out.println("portal read: " + scope.getPortal());
                }));
        user.start();
        user.join();
    }
}
