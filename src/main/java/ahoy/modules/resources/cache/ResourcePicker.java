/*
 * Answers whether a given resource should be stored by a cache.
 */
package ahoy.modules.resources.cache;

import ahoy.modules.resources.ResourceDescriptor;

public interface ResourcePicker {

  public boolean caches(ResourceDescriptor res);

}
