package com.welbelia.geo2timezone.quadtree;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/**
 * A quad tree read from a file: only the nodes on the path to the queried point are loaded.
 * The root node is at the start of the file.
 */
public class FileQuadTree<T> {
    private final QuadTreeNode<T> m_root;

    public FileQuadTree(GeoRect bounds, IFactory<T> Tfactory) {
        m_root = new QuadTreeNode<T>(bounds, Tfactory);
    }

    public ArrayList<T> FileQuery(InputStream istream, double longitude, double latitude) {
        DataInputStream dis = new DataInputStream(istream);
        try {
            m_root.Read(dis, 0L);
            return m_root.FileQuery(dis, longitude, latitude);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return new ArrayList<T>();
    }
}
