package com.api.framework.util;

import java.util.Vector;

/**
 * A Vector whose elements may be put in order with its sort(Comparator).
 */
@SuppressWarnings("serial")
public class SortableVector<E> extends Vector<E>
{
}
