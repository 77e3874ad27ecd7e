/*
 * An empty public class with no fields or methods.
 */
package ahoy.modules.resources;

public class Loader {
}
