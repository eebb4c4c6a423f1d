/*
 * Quadtree item that pairs a time-zone id with a bounding rectangle, a shape id and an optional
 * polygon. Items are either built in full through the constructor, or created blank by newObject
 * and then filled by Load from a binary stream. Rectangle exposes the box to the tree's
 * intersection and containment tests.
 */
package com.welbelia.geo2timezone.quadtree;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class GeoTzQT implements IHasRect, IFactory<GeoTzQT> {
    public int ID;
    public String TZID;
    private GeoRect BBox;
    public int ShapeID;
    public ArrayList<GeoPoint> Polygon;

    public GeoTzQT() {

    }


    /**
     * Reads a record made of a 16-bit id, four 32-bit coordinates in left, top, right, bottom
     * order converted by Converter, then a 16-bit shape id. TZID and Polygon are not read here.
     */
    @Override
    public void Load(DataInputStream istream) {
        try {

            ID = QtStreamReader.ReadShort(istream);
            double Left = Converter.Pu2Geox(QtStreamReader.ReadUInt32(istream));
            double Top = Converter.Pu2Geoy(QtStreamReader.ReadUInt32(istream));
            double Right = Converter.Pu2Geox(QtStreamReader.ReadUInt32(istream));
            double Bottom = Converter.Pu2Geoy(QtStreamReader.ReadUInt32(istream));
            GeoPoint tl = new GeoPoint(Left,Top);
            GeoPoint br = new GeoPoint(Right,Bottom);

            BBox = new GeoRect(tl,br);
            ShapeID = QtStreamReader.ReadShort(istream);
        } catch (IOException e) {
            // On an I/O error the trace is printed and the item keeps whatever fields were read
            // before it.
            e.printStackTrace();
        }
    }

    @Override
    public GeoRect Rectangle() {
        return BBox;
    }


    public GeoTzQT(int id, String tzid, GeoRect bbox, int shapeid, ArrayList<GeoPoint> polygon) {
        ID = id;
        TZID = tzid;
        BBox = bbox;
        ShapeID = shapeid;
        Polygon = polygon;
    }

    @Override
    public GeoTzQT newObject() {
        return new GeoTzQT();
    }

}
