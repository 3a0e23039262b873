/*
 * A TransferHandler that drags a viewer's key between components. Its owner's role is decided by
 * instanceof: an IKeyProvider can be dragged from, an IObjectTransfer can be dropped onto, and an
 * owner that is both can do both. The key travels as a String in a StringSelection, so the
 * receiver gets the string form of the dragged key together with its own key as an object. A drop
 * whose key string equals the receiver's own is refused.
 */
package com.api.applications.boxer.ui.panels.utils;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;

import javax.swing.JComponent;
import javax.swing.TransferHandler;

/**
 * Drags a data review viewer's key from one component to another. The owner gives the key of its
 * component (IKeyProvider) and, as a drop target, is told the dragged key and its own
 * (IObjectTransfer); a drop onto the component the drag started from does nothing.
 */
@SuppressWarnings("serial")
public class DataReviewTransferHandler extends TransferHandler
{
    /**
     * Takes a dropped key.
     */
    public interface IObjectTransfer
    {
        /**
         * @param srcObj    the key of the component dragged from
         * @param targetObj the key of the component dropped onto
         */
        void transferObject(Object srcObj, Object targetObj);
    }

    /**
     * Gives the key of a component.
     */
    public interface IKeyProvider
    {
        /**
         * @return the component's key
         */
        Object getKey();
    }

    /**
     * May implement one interface, both or neither; with neither, the component can neither be
     * dragged from nor dropped onto.
     */
    private final Object m_Owner;

    /**
     * @param owner an IKeyProvider to drag from, an IObjectTransfer to drop onto, or both
     */
    public DataReviewTransferHandler(Object owner)
    {
        m_Owner = owner;
    }

    @Override
    public int getSourceActions(JComponent component)
    {
        // Offers copy only, so Swing never asks the source to remove anything after a drop.
        return (m_Owner instanceof IKeyProvider) ? COPY : NONE;
    }

    @Override
    protected Transferable createTransferable(JComponent component)
    {
        // Swing calls this only when getSourceActions offered an action, so the owner is an
        // IKeyProvider here; a null key is sent as the text "null".
        return new StringSelection(String.valueOf(((IKeyProvider) m_Owner).getKey()));
    }

    @Override
    public boolean canImport(TransferSupport support)
    {
        // Accepts only plain-text drops, and only when the owner can receive them.
        return (m_Owner instanceof IObjectTransfer) && support.isDataFlavorSupported(DataFlavor.stringFlavor);
    }

    @Override
    public boolean importData(TransferSupport support)
    {
        if (!canImport(support))
        {
            return false;
        }
        try
        {
            Object source = support.getTransferable().getTransferData(DataFlavor.stringFlavor);
            // An owner that is not an IKeyProvider has no key of its own, and its target is null.
            Object target = (m_Owner instanceof IKeyProvider) ? ((IKeyProvider) m_Owner).getKey() : null;
            // Compares string forms: dragging key 7 back onto a component whose key is 7 gives "7"
            // against "7" and is refused, and so is a drop onto any other component whose key has
            // the same text.
            if (source.equals(String.valueOf(target)))
            {
                return false;
            }
            ((IObjectTransfer) m_Owner).transferObject(source, target);
            return true;
        }
        catch (Exception e)
        {
            // Any failure, whether reading the transfer data or thrown by transferObject, is
            // reported to Swing as a refused drop, and the exception is discarded.
            return false;
        }
    }
}
