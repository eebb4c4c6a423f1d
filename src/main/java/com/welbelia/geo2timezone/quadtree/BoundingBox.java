package com.welbelia.geo2timezone.quadtree;

/**
 * The bounding box of a time zone shape. The shape file holds none, so it stays empty.
 */
public class BoundingBox {
    public BoundingBox() {
    }
}
