/*
 * Names a resource by one of three keys, a server id, an external url or a local name, each set by
 * its own static factory, plus an optional tag. The kind predicates and toURL decide by which key
 * is set. The two cache-name methods hash a key with MD5, compute the name on first call and keep
 * it.
 */
package ahoy.modules.resources;

import ahoy.Ahoy;
import ahoy.AhoyImpl;
import ahoy.modules.resources.cache.Cache;
import ahoy.utils.Crypto;
import ahoy.utils.URLs;

import java.net.MalformedURLException;
import java.net.URL;

public class ResourceDescriptor {
    public String id;
    public String url;
    public String name;
    public String tag;

    /**
     * Computed lazily and never reset, so changing url, id, name or tag after the first call
     * leaves the returned names unchanged.
     */
    private String cacheFileName;
    private String cacheFileNameWithTag;

    /**
     * Instances come only from the static factories.
     */
    private ResourceDescriptor() { }

    public String cacheFileName() {
        if (cacheFileName == null) {
            // The hashed key prefers url, then id, then name; for example withId("a") hashes "a"
            // and appends a dot and Cache.CACHE_FILE_EXTENSION.
            cacheFileName = Crypto.md5(url != null ? url : (id == null ? name : id)) + "." + Cache.CACHE_FILE_EXTENSION;
        }
        return cacheFileName;
    }

    public String cacheFileNameWithTag() {
        if (cacheFileNameWithTag == null) {
            // Same hash as cacheFileName, with "-" and the tag before the extension when a tag is
            // set, so each tag of one resource gets its own file name.
            cacheFileNameWithTag = Crypto.md5(url != null ? url : (id == null ? name : id)) + (tag == null ? "" : "-" + tag) + "." + Cache.CACHE_FILE_EXTENSION;
        }
        return cacheFileNameWithTag;
    }

    public static ResourceDescriptor withId(String id) {
        ResourceDescriptor resource = new ResourceDescriptor();
        resource.id = id;
        return resource;
    }

    public static ResourceDescriptor withUrl(String url) {
        ResourceDescriptor resource = new ResourceDescriptor();
        resource.url = url;
        return resource;
    }

    public static ResourceDescriptor withLocal(String local) {
        ResourceDescriptor resource = new ResourceDescriptor();
        resource.name = local;
        return resource;
    }

    /**
     * Must come before the first cacheFileNameWithTag call, or the tag is not reflected in the
     * kept name.
     */
    public ResourceDescriptor setTag(String tag) {
        this.tag = tag;
        return this;
    }

    public boolean isServerResource() {
        return id != null;
    }

    public boolean isExternalResource() {
        // External means neither id nor name is set, which is what withUrl produces; a name makes
        // a descriptor local even if other keys are set.
        return name == null && !isServerResource();
    }

    public boolean isLocalResource() {
        return name != null;
    }

    public URL toURL() throws MalformedURLException {
        // Server resources get a URL built from the configured host and the id, and external ones
        // parse url; local ones yield null. An unparsable url throws MalformedURLException.
        return isServerResource() ? URLs.staticURLById(((AhoyImpl) Ahoy.instance).config().host, id) : (isExternalResource() ? new URL(url) :  null);
    }

    @Override
    public String toString() {
        return "Resource " + (id != null ? id : (url != null ? url : name));
    }
}
