package com.welbelia.geo2timezone.quadtree;

import java.io.DataInputStream;

/**
 * An item of the quad tree: it has a bounding rectangle and reads itself from the tree file.
 */
public interface IHasRect {
    GeoRect Rectangle();

    void Load(DataInputStream istream);
}
