package crypto.core;

/**
 * Identified by name alone; the name is stored as given.
 */
public class NamedAlgorithm implements Algorithm
{
    protected String name;

    /** Creates a NamedAlgorithm with the given name. */
    public NamedAlgorithm (String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
