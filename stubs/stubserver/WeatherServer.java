package stubserver;

// SKELETON: the local stand-in for the weather servers; written in full on the server branch.
public class WeatherServer {
    /** Starts the server on 127.0.0.1:80 once per JVM; later calls do nothing. */
    public static synchronized void start() {
    }

    /** Stops it (the server-down case); start() brings it back. */
    public static synchronized void stop() {
    }
}
