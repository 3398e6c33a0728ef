/*
 * Wraps an iterator and yields only the elements that a subclass's accept approves, keeping one
 * accepted element fetched ahead. Both constructors fetch the first such element, and each next
 * returns it and fetches the following one, so hasNext does no work.
 */
package de.melletor.common.collection;

import java.util.Iterator;

public abstract class FilterIterator implements Iterator
{
    private Iterator      _items;
    private Object        _nextObject = null;
    private Object        _userObject;

    
    public FilterIterator( Iterator items )
    {
        _items = items;
        _nextObject = getNextMatching();
    }

    public FilterIterator( Iterator items, Object userObject )
    {
        _items = items;
        // Set before the first fetch, so accept can already read it through getUserObject while
        // the constructor runs.
        _userObject = userObject;
        _nextObject = getNextMatching();
    }


    @Override
    public boolean hasNext()
    {
        // A null lookahead marks the end, so an accepted null element also ends iteration; after
        // the end, next keeps returning null.
        return _nextObject != null;
    }


    @Override
    public Object next()
    {
        Object result = _nextObject;
        _nextObject = getNextMatching();
        return result;
    }


    private Object getNextMatching()
    {
        Object matchingObject = null;
        boolean found = false;
        while ( _items.hasNext() && !found )
        {
            matchingObject = _items.next();
            found = accept( matchingObject );
        }
        if ( !found )
        {
            return null;
        }
        return matchingObject;
    }


    public abstract boolean accept( Object o );


    @Override
    public void remove() throws UnsupportedOperationException
    {
        throw new UnsupportedOperationException();
    }

    
    protected Object getUserObject()
    {
        return _userObject;
    }
}
