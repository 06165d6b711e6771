package crypto.core;

/**
 * Describes an algorithm by its name.
 */
public interface Algorithm
{
    /** Returns the name of this algorithm. */
    String getName();
}
