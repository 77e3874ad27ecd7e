package ahoy.utils;

import java.net.MalformedURLException;
import java.net.URL;

public class URLs {

    /**
     * The static resource with this id on the host, e.g. ("http://h/mobile", "a.png") gives
     * "http://h/mobile/a.png".
     */
    public static URL staticURLById(String host, String id) throws MalformedURLException {
        return new URL(host.endsWith("/") ? host + id : host + "/" + id);
    }
}
