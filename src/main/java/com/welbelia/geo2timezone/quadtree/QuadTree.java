/*
 * Thin wrapper over a root QuadTreeNode that is given the tree bounds and the item factory. Counts
 * and point or rectangle queries all delegate to that root.
 */
package com.welbelia.geo2timezone.quadtree;

import java.util.ArrayList;

class QuadTree<T> {
    final QuadTreeNode<T> m_root;


    QuadTree(GeoRect bounds, IFactory<T> Tfactory) {
        m_root = new QuadTreeNode<T>(bounds, Tfactory);
    }


    public int Count() {
        return m_root.Count();
    }


    public int GetNodeCount() {
        return m_root.GetNodeCount();
    }


    public ArrayList<T> Query(GeoRect range) {
        return m_root.Query(range);
    }

    public ArrayList<T> Query(GeoPoint p){
        return m_root.Query(p);
    }


}
