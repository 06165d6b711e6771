/*
 * Padding failure that records either an empty-input case, via the no-argument constructor, or a
 * count of unhandled bytes; for example, 3 gives "Bad padding: 3 input bytes not handled."
 */
package crypto.core;

public class BadPaddingException extends Exception
{
    protected int unhandledBytes = 0;
    protected boolean emptyInput = false;

    public BadPaddingException() {
        super ("Bad padding.");
        emptyInput = true;
    }

    public BadPaddingException (int remaining) {
        super ("Bad padding: " + remaining + " input bytes not handled.");
        this.unhandledBytes = remaining;
    }

    public boolean isEmptyInput() {
        return emptyInput;
    }

    public int getUnhandledBytes() {
        return unhandledBytes;
    }
}
