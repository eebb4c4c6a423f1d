/*
 * Quadtree node over geographic rectangles whose items implement IHasRect, which is why they are
 * cast to it. It works in two modes. In memory, m_nodes holds the child nodes and Query walks
 * them. From a file, Read parses a node's bounds, child offsets and items from a stream, and
 * FileQuery descends one child at a time by reading it at its stored offset. Quadrants are built
 * in the order top-left, bottom-left, top-right, bottom-right, and FileQuery matches stored
 * offsets to quadrants by that index.
 */
package com.welbelia.geo2timezone.quadtree;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;

class QuadTreeNode<T> {
    private final ArrayList<T> m_contents = new ArrayList<T>();
    /**
     * Filled only by CreateSubNodes; Read records child offsets in m_nodes_offsets instead.
     */
    private final ArrayList<QuadTreeNode<T>> m_nodes = new ArrayList<QuadTreeNode<T>>(4);
    /**
     * Stream offsets of the children, in quadrant order, as read by Read and used by FileQuery.
     */
    private final ArrayList<Long> m_nodes_offsets = new ArrayList<Long>(4);
    private final IFactory<T> m_Tfactory;
    private GeoRect Bounds;

    public QuadTreeNode(GeoRect rect,IFactory<T> Tfactory) {
        Bounds = rect;
        m_Tfactory = Tfactory;
    }


    private void CreateSubNodes() {
        // A node with an area of at most 10 square degrees gets no children. A 4 by 2 box (area 8)
        // stays a leaf, while an 8 by 4 box splits into four 4 by 2 quadrants.
        if (Bounds.Width()*Bounds.Height() <= 10) return;

        double x2 = Bounds.Width() / 2;
        double y2 = Bounds.Height() / 2;

        m_nodes.add(new QuadTreeNode<T>(new GeoRect(Bounds.TopLeft, new GeoPoint(Bounds.TopLeft.Longitude + x2, Bounds.TopLeft.Latitude - y2)),m_Tfactory));
        m_nodes.add(new QuadTreeNode<T>( new GeoRect(new GeoPoint(Bounds.TopLeft.Longitude, Bounds.TopLeft.Latitude - y2), new GeoPoint(Bounds.TopLeft.Longitude + x2, Bounds.BottomRight.Latitude) ),m_Tfactory));
        m_nodes.add(new QuadTreeNode<T>( new GeoRect(new GeoPoint(Bounds.TopLeft.Longitude + x2, Bounds.TopLeft.Latitude),new GeoPoint(Bounds.BottomRight.Longitude, Bounds.TopLeft.Latitude - y2) ),m_Tfactory));
        m_nodes.add(new QuadTreeNode<T>( new GeoRect(new GeoPoint(Bounds.TopLeft.Longitude + x2, Bounds.TopLeft.Latitude - y2),Bounds.BottomRight),m_Tfactory));
    }

    private ArrayList<Long> SubNodesOffsets() {
        return m_nodes_offsets;
    }


    ArrayList<T> Contents() {
        return m_contents;
    }


    public int Count() {
        int result = 0;

        // Totals the items in this node and in all its in-memory descendants.
        for (QuadTreeNode<T> q : m_nodes) result += q.Count();
        result += Contents().size();
        return result;
    }


    /**
     * Collects the items at this node whose rectangle contains the point. If the node has stored
     * child offsets, it then reads the first quadrant that contains the point from the stream and
     * recurses, so only one path from the root is read. Quadrant edges are inclusive, so a point
     * on a shared edge goes to the first matching quadrant in order.
     */
    public ArrayList<T> FileQuery(DataInputStream istream,double longitude, double latitude) throws IOException {
        ArrayList<T> result = new ArrayList<T>();

        for (T item : Contents())
            if (((IHasRect) item).Rectangle().Contains(longitude,latitude)) result.add(item);

        double x2 = Bounds.Width() / 2;
        double y2 = Bounds.Height() / 2;
        ArrayList<GeoRect> nodes = new ArrayList<GeoRect>();



        // Same layout as CreateSubNodes. With bounds (0, 10)-(10, 0), both halves are 5, so the
        // first quadrant is (0, 10)-(5, 5) and the last is (5, 5)-(10, 0).
        nodes.add(new GeoRect(Bounds.TopLeft, new GeoPoint(Bounds.TopLeft.Longitude + x2, Bounds.TopLeft.Latitude - y2)) );
        nodes.add(new GeoRect( new GeoPoint(Bounds.TopLeft.Longitude, Bounds.TopLeft.Latitude - y2), new GeoPoint(Bounds.TopLeft.Longitude + x2, Bounds.BottomRight.Latitude) ) );
        nodes.add(new GeoRect( new GeoPoint(Bounds.TopLeft.Longitude + x2, Bounds.TopLeft.Latitude),new GeoPoint(Bounds.BottomRight.Longitude, Bounds.TopLeft.Latitude - y2) ) );
        nodes.add(new GeoRect( new GeoPoint(Bounds.TopLeft.Longitude + x2, Bounds.TopLeft.Latitude - y2),Bounds.BottomRight) );

        if (SubNodesOffsets().size() > 0)
        {
            int i = 0;
            for (GeoRect node : nodes) {
                boolean b = node.Contains(longitude,latitude);
                if (b) {
                    QuadTreeNode<T> q = new QuadTreeNode<T>(node, m_Tfactory);
                    // Read rewinds with reset, so the stream must be marked where the offsets
                    // start counting.
                    q.Read(istream, SubNodesOffsets().get(i));
                    result.addAll(q.FileQuery(istream, longitude, latitude));
                    // Only the first quadrant that contains the point is followed.
                    break;
                }
                i++;
            }
        }

        return result;
    }

    public int GetNodeCount() {
        // Starts at 1 for this node and adds every descendant node.
        int result = 1;
        for (QuadTreeNode<T> q : m_nodes) result += q.GetNodeCount();
        return result;
    }

    boolean IsEmpty() {
        // True when the bounds are empty or no child nodes were created in memory.
        return Bounds.IsEmpty || m_nodes.size() == 0;
    }


    /**
     * Adds this node's items whose rectangles intersect the range, then visits the children. A
     * child whose bounds fully contain the range is searched alone and ends the loop. A child
     * lying fully inside the range adds its whole subtree without tests. A child that only
     * overlaps the range is searched recursively.
     */
    public ArrayList<T> Query(GeoRect range) {
        ArrayList<T> result = new ArrayList<T>();
        for (T item : Contents())
            if (range.IntersectsWith(((IHasRect) item).Rectangle())) result.add(item);

        for (QuadTreeNode<T> q : m_nodes) {

            if (q.IsEmpty()) continue;
            if (q.Bounds.Contains(range)) {
                // Ussually only find one per level
                result.addAll(q.Query(range));
                break;
            }

            if (range.Contains(q.Bounds))
                result.addAll(q.SubTreeContents());
            else if (q.Bounds.IntersectsWith(range))
                result.addAll(q.Query(range));

        }
        return result;
    }

    void Read(DataInputStream istream,long offset) throws IOException {

            // reset goes back to the stream's mark, so offset counts from that mark and not from
            // the current position.
            istream.reset();
            istream.skipBytes((int)offset);
            Read(istream);

    }

    public ArrayList<QuadTreeNode<T>> SubNodes() {
        return m_nodes;
    }


    /**
     * Returns every item in this node and its in-memory descendants, children first, without any
     * geometric test.
     */
    ArrayList<T> SubTreeContents() {
        ArrayList<T> result = new ArrayList<T>();
        for (QuadTreeNode<T> q : m_nodes) result.addAll(q.SubTreeContents());
        result.addAll(Contents());
        return result;
    }


    /**
     * Reads four 32-bit coordinates (left, top, right, bottom) converted by Converter, then a
     * 32-bit child count and that many 32-bit offsets. It then reads a 32-bit item count followed
     * by the items, each parsed by its own Load.
     */
    public void Read(DataInputStream istream) {
        try {

            double Left = Converter.Pu2Geox(QtStreamReader.ReadUInt32(istream));
            double Top = Converter.Pu2Geoy(QtStreamReader.ReadUInt32(istream));
            double Right = Converter.Pu2Geox(QtStreamReader.ReadUInt32(istream));
            double Bottom = Converter.Pu2Geoy(QtStreamReader.ReadUInt32(istream));
            GeoPoint tl = new GeoPoint(Left,Top);
            GeoPoint br = new GeoPoint(Right ,Bottom);

            Bounds = new GeoRect(tl,br);
            long i;
            long subNodeCount = QtStreamReader.ReadUInt32(istream);
            // First the stream offsets of the sub nodes
            for (i = 0L; i < subNodeCount; ++i) {
                long offset = QtStreamReader.ReadUInt32(istream);
                SubNodesOffsets().add(offset);
            }
            // Then the content
            long contentCount = QtStreamReader.ReadUInt32(istream);

            for (i = 0L; i < contentCount; ++i) {

                // Without a factory no item is created, so the item bytes are left unread.
                if (m_Tfactory != null) {
                    T item = m_Tfactory.newObject();
                    ((IHasRect) item).Load(istream);
                    Contents().add(item);
                }
            }
        } catch (IOException e) {
            // An I/O error is printed, and the node keeps whatever was read before it.
            e.printStackTrace();
        }
    }

    /**
     * Adds the items whose rectangle contains the point, then descends into the first non-empty
     * child whose bounds contain it and stops there. Unlike the range query, at most one child is
     * searched per level.
     */
    public ArrayList<T> Query(GeoPoint p) {

        ArrayList<T> result = new ArrayList<T>();
        for (T item : Contents())
            if (((IHasRect) item).Rectangle().Contains(p)) result.add(item);

        for (QuadTreeNode<T> q : m_nodes) {

            if (q.IsEmpty()) continue;
            if (q.Bounds.Contains(p)) {
                // Ussually only find one per level
                result.addAll(q.Query(p));
                break;
            }

        }
        return result;}}
