package backend;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** What the backend stand-in has received, read by the tests. */
public class Received {

    /** The values of each form submission, as sent. */
    public static List<String> submissions(BackendServer server) {
        synchronized (server.submissions) {
            return new ArrayList<String>(server.submissions);
        }
    }

    /** The usage events stored so far. */
    @SuppressWarnings("unchecked")
    public static List<String> events(BackendServer server) throws Exception {
        Field events = ContentStore.class.getDeclaredField("events");
        events.setAccessible(true);
        synchronized (server.content) {
            return new ArrayList<String>((List<String>) events.get(server.content));
        }
    }

    /** The push registrations stored so far, device id to token. */
    @SuppressWarnings("unchecked")
    public static Map<String, String> registrations(BackendServer server) throws Exception {
        Field registrations = ContentStore.class.getDeclaredField("registrations");
        registrations.setAccessible(true);
        synchronized (server.content) {
            return new HashMap<String, String>((Map<String, String>) registrations.get(server.content));
        }
    }
}
