package org.lanreren.swf;

/**
 * A listener for SWF events.
 */
public abstract class SwfListener
{
    private static void cleanup()
    {
        // No state as yet.
    }

    public static void reset()
    {
        // No state as yet.
    }

    /**
     * Does nothing yet; the movie passed in is neither read nor kept, and the other hooks are
     * equally empty.
     */
    public final void applyTo(final SwfMovie swf)
    {
        // No state as yet.
    }

    public static void begin()
    {
        // No state as yet.
    }

    public static void end()
    {
        // No state as yet.
    }

    public static void flush()
    {
        // No state as yet.
    }
}
