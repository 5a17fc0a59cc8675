package unnamed;

import java.net.MalformedURLException;
import java.net.URL;

public final class Defaults {
    private Defaults() {}

    /**
     * Where the offers server answers, ending in '/'. A setting, not an address in code: taken from the
     * system property "offers.baseUrl" (null when unset, so requests fail), and tests set it directly.
     */
    public static URL baseUrl = fromProperty("offers.baseUrl");

    private static URL fromProperty(String name) {
        String value = System.getProperty(name);
        try {
            // A malformed value gives null just like an unset one, so loading this class never
            // throws.
            return value == null ? null : new URL(value);
        } catch (MalformedURLException e) {
            return null;
        }
    }
}
