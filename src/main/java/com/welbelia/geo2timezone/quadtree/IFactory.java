package com.welbelia.geo2timezone.quadtree;

/**
 * Makes empty items, which the quad tree reader then fills.
 */
public interface IFactory<T> {
    T newObject();
}
