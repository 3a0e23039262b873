package com.api.tools;

import com.api.applications.boxer.ui.datareview.models.IDataReviewViewerModel;
import com.api.applications.boxer.ui.imageviewers.ViewerImagePanel;
import com.api.framework.util.Debug;

import java.lang.reflect.InvocationTargetException;

import javax.swing.SwingUtilities;

/**
 * Animates a viewer over its time points or its z-sections: run() steps the viewer's data review
 * selection through the range in the play mode's order, one frame every delay, and returns when a
 * one-way mode has shown its range or when another thread stops it. The viewer loads each frame
 * on the event thread before the next one is chosen.
 */
public class AnimationToolModel
{
    /**
     * The order the frames are shown in.
     */
    public enum PlayMode
    {
        /** Forward and back again, repeated. */
        PLAY_METHOD_PING_PONG,
        /** Forward, repeated. */
        PLAY_METHOD_LOOP,
        /** Backward, once. */
        PLAY_METHOD_BACKWARD,
        /** Forward, once. */
        PLAY_METHOD_FORWARD
    }

    private int m_Delay = 0;
    private int m_LoopDelay = 0;
    private IDataReviewViewerModel m_Model;
    private boolean m_LoopThruT = true;
    private boolean m_LoopThruZ = false;
    private int m_StartT = 0;
    private int m_EndT = 0;
    private int m_StartZ = 0;
    private int m_EndZ = 0;
    private int m_Increment = 1;
    private PlayMode m_PlayMode = PlayMode.PLAY_METHOD_LOOP;
    private boolean m_Running = false;
    private boolean m_StopRequested = false;

    /**
     * @param delay the time each frame is shown, in milliseconds
     */
    public synchronized void setDelay(int delay)
    {
        m_Delay = Math.max(0, delay);
    }

    /**
     * @return the time each frame is shown, in milliseconds
     */
    public synchronized int getDelay()
    {
        return m_Delay;
    }

    /**
     * @param loopDelay the pause before a repeating mode starts its range again, in milliseconds
     */
    public synchronized void setLoopDelay(int loopDelay)
    {
        m_LoopDelay = Math.max(0, loopDelay);
    }

    /**
     * @param panel the viewer shown, which loads the frames its selection chooses
     * @param model the selection the frames are chosen in
     */
    public synchronized void setViewerImagePanel(ViewerImagePanel panel, IDataReviewViewerModel model)
    {
        m_Model = model;
    }

    /**
     * @param loop true to animate over the time points
     */
    public synchronized void setLoopThruT(boolean loop)
    {
        m_LoopThruT = loop;
    }

    /**
     * @return true when the animation is over the time points
     */
    public synchronized boolean isLoopThruT()
    {
        return m_LoopThruT;
    }

    /**
     * @param loop true to animate over the z-sections (when not over the time points)
     */
    public synchronized void setLoopThruZ(boolean loop)
    {
        m_LoopThruZ = loop;
    }

    public synchronized void setStartT(int start)
    {
        m_StartT = start;
    }

    public synchronized void setEndT(int end)
    {
        m_EndT = end;
    }

    public synchronized void setStartZ(int start)
    {
        m_StartZ = start;
    }

    public synchronized void setEndZ(int end)
    {
        m_EndZ = end;
    }

    /**
     * @param increment the step between the time points (or z-sections) shown, at least 1
     */
    public synchronized void setIncrement(int increment)
    {
        m_Increment = Math.max(1, increment);
    }

    public synchronized void setPlayMode(PlayMode mode)
    {
        m_PlayMode = mode;
    }

    /**
     * @return the time point or z-section indexes of one pass of the play mode, every increment'th
     *         from the start, e.g. 0 1 2 1 for ping-pong over 0 to 2, or 0 2 4 2 with increment 2
     *         over 0 to 5
     */
    public synchronized int[] getPlaySequence()
    {
        int start = m_LoopThruT ? m_StartT : m_StartZ;
        int end = m_LoopThruT ? m_EndT : m_EndZ;
        int count = Math.max(0, (end - start + m_Increment) / m_Increment);
        int back = (m_PlayMode == PlayMode.PLAY_METHOD_PING_PONG) ? Math.max(0, count - 2) : 0;
        int[] sequence = new int[count + back];
        for (int i = 0; i < count; i++)
        {
            sequence[i] = (m_PlayMode == PlayMode.PLAY_METHOD_BACKWARD) ? end - i * m_Increment : start + i * m_Increment;
        }
        for (int i = 0; i < back; i++)
        {
            sequence[count + i] = sequence[count - 2 - i];
        }
        return sequence;
    }

    /**
     * Shows a frame: sets the selection's time point (or z-section) and waits until the viewer has
     * loaded it.
     *
     * @param index the time point or z-section
     */
    public void showFrame(final int index)
    {
        final IDataReviewViewerModel model;
        final boolean overT;
        synchronized (this)
        {
            model = m_Model;
            overT = m_LoopThruT || !m_LoopThruZ;
        }
        if (model == null)
        {
            return;
        }
        Runnable show = new Runnable()
        {
            @Override
            public void run()
            {
                if (overT)
                {
                    model.setDRTimeIndex(index);
                }
                else
                {
                    model.setDRZIndex(index);
                }
            }
        };
        if (SwingUtilities.isEventDispatchThread())
        {
            show.run();
            return;
        }
        try
        {
            SwingUtilities.invokeAndWait(show);
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
        catch (InvocationTargetException e)
        {
            Debug.warn("The animation frame " + index + " could not be shown", e);
        }
    }

    /**
     * @return true while run() animates
     */
    public synchronized boolean isRunning()
    {
        return m_Running;
    }

    /**
     * Animates until a one-way mode has shown its range or synchronizedStop() is called; blocks,
     * so it runs on a worker thread.
     */
    public void run()
    {
        synchronized (this)
        {
            if (m_Running)
            {
                return;
            }
            m_Running = true;
            m_StopRequested = false;
        }
        try
        {
            boolean repeat;
            do
            {
                int[] sequence = getPlaySequence();
                for (int index : sequence)
                {
                    if (_isStopRequested())
                    {
                        return;
                    }
                    showFrame(index);
                    _pause(getDelay());
                }
                synchronized (this)
                {
                    repeat = (m_PlayMode == PlayMode.PLAY_METHOD_LOOP) || (m_PlayMode == PlayMode.PLAY_METHOD_PING_PONG);
                    repeat &= sequence.length > 0;
                }
                if (repeat)
                {
                    _pause(m_LoopDelay);
                }
            }
            while (repeat && !_isStopRequested());
        }
        finally
        {
            synchronized (this)
            {
                m_Running = false;
                notifyAll();
            }
        }
    }

    /**
     * Stops the animation and waits until run() has returned.
     */
    public synchronized void synchronizedStop()
    {
        m_StopRequested = true;
        notifyAll();
        long until = System.currentTimeMillis() + 5000;
        while (m_Running && (System.currentTimeMillis() < until))
        {
            try
            {
                // the worker may wait for the event thread, which may be this one: wait briefly
                // and let it finish its frame
                wait(20);
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                return;
            }
            if (SwingUtilities.isEventDispatchThread())
            {
                return;
            }
        }
    }

    private synchronized boolean _isStopRequested()
    {
        return m_StopRequested;
    }

    private synchronized void _pause(int milliseconds)
    {
        long until = System.currentTimeMillis() + milliseconds;
        while (!m_StopRequested && (System.currentTimeMillis() < until))
        {
            try
            {
                wait(Math.max(1, until - System.currentTimeMillis()));
            }
            catch (InterruptedException e)
            {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }
}
