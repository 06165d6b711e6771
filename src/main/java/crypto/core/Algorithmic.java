package crypto.core;

/**
 * An object with an algorithm-descriptive object.
 * An algorithmic implementation represents a usable
 * algorithm.  Algorithm objects themselves are
 * interface objects that do not encapsulate the actual
 * implemented algorithm; their purpose is to define what
 * an algorithm is.
 *
 * @see Algorithm
 */
public interface Algorithmic
{
    /** Returns this algorithmic's described algorithm. */
    Algorithm getAlgorithm();
}
