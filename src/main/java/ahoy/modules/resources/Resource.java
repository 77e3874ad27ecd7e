/*
 * A plain holder whose only member is a public descriptor field.
 */
package ahoy.modules.resources;

public class Resource {
    public ResourceDescriptor descriptor;
}
