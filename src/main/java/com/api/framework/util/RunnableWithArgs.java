/*
 * Base for Runnables that take their inputs at construction and read them back in run() through
 * getArgs().
 */
package com.api.framework.util;

/**
 * A Runnable that carries the values it works on, so that an anonymous subclass handed to
 * another thread (such as the event thread) reads them from its own copy.
 */
public abstract class RunnableWithArgs implements Runnable
{
    private final Object[] m_Args;


    /**
     * Creates a runnable that carries the given values.
     * @param args the values run() reads through getArgs(), in this order.
     */
    public RunnableWithArgs(Object... args)
    {
        // Varargs keep the array itself, so a caller that passes an existing Object[] shares it
        // with this runnable.
        m_Args = args;
    }


    /**
     * @return the values given to the constructor, in their order.
     */
    public Object[] getArgs()
    {
        // Hands out the stored array, not a copy; changes to it are seen by run().
        return m_Args;
    }
}
