package backend;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/** The push registrations the backend stand-in has received (device id to token), read by the tests. */
public class Registrations {

    @SuppressWarnings("unchecked")
    public static Map<String, String> of(BackendServer server) throws Exception {
        Field registrations = ContentStore.class.getDeclaredField("registrations");
        registrations.setAccessible(true);
        synchronized (server.content) {
            return new HashMap<String, String>((Map<String, String>) registrations.get(server.content));
        }
    }
}
