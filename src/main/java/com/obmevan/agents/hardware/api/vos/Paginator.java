/*
 * Takes a snapshot of an iterable and serves it in fixed-size pages, clamping page numbers that
 * are out of range to the nearest valid page.
 */
package com.obmevan.agents.hardware.api.vos;

import com.google.common.collect.ImmutableList;

import java.util.List;

public class Paginator
{
    private final List _objects;
    private final int  _numPages;
    private final int  _perPage;

    public Paginator(final Iterable $objects, final int $perPage)
    {
        _objects = ImmutableList.copyOf($objects);
        _perPage = $perPage;
        // The page count rounds up: 25 objects at 10 per page give ceil(2.5) = 3 pages, and an
        // empty input gives 0 pages.
        _numPages = (int) Math.ceil(1d * _objects.size() / _perPage);
    }

    public List getPage(int $pageNumber)
    {
        $pageNumber = validatePageNumber($pageNumber);

        final int start  = $pageNumber * _perPage;
        // finish is capped at the list size, so with 25 objects at 10 per page, page 2 spans
        // indices 20 to 25.
        final int finish = (start + _perPage < _objects.size()) ? start + _perPage : _objects.size();

        return (_objects.size() >= finish) ? _objects.subList(start, finish) : _objects;
    }

    public int getTotal()
    {
        return _objects.size();
    }

    public int getNumPages()
    {
        return _numPages;
    }

    public int getNumPerPage()
    {
        return _perPage;
    }

    private int validatePageNumber(int $pageNumber)
    {
        // With zero pages every request clamps to page 0, and start and finish are both 0, which
        // yields an empty sublist.
        if ($pageNumber > _numPages - 1) $pageNumber = (_numPages != 0) ? _numPages - 1 : 0;
        if ($pageNumber < 0) $pageNumber = 0;
        return $pageNumber;
    }
}
