package org.openjfx.programmerfx.util;

/**
 * Checked exception, so callers must catch or declare it.
 */
public class CustomException extends Exception
{
    /**
     * Simple constructor
     */
    public CustomException()
    {
    }

    /**
     * Constructor with a message
     *
     * @param message Exception message for user
     */
    public CustomException(String message)
    {
        super(message);
    }
}
