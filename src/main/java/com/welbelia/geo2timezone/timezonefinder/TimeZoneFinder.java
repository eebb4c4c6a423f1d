/*
 * Looks up a time zone name for a latitude and longitude from three binary asset files: a quadtree
 * that yields candidate zones for the point, a table of zone ID strings, and a file of zone
 * polygons. The public findTimeZone opens the assets and passes them to the private overload. That
 * overload queries the quadtree, fills in each candidate's name from the ID list, and returns it
 * directly when there is only one candidate. With several candidates it loads each candidate's
 * polygon and returns the first whose polygon contains the point, otherwise the one with the
 * nearest boundary.
 */
package com.welbelia.geo2timezone.timezonefinder;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.welbelia.geo2timezone.quadtree.BoundingBox;
import com.welbelia.geo2timezone.quadtree.Converter;
import com.welbelia.geo2timezone.quadtree.FileQuadTree;
import com.welbelia.geo2timezone.quadtree.GeoPoint;
import com.welbelia.geo2timezone.quadtree.GeoPolygon;
import com.welbelia.geo2timezone.quadtree.GeoRect;
import com.welbelia.geo2timezone.quadtree.GeoTzQT;
import com.welbelia.geo2timezone.quadtree.QtStreamReader;
import com.welbelia.geo2timezone.quadtree.TimeZoneShape;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class TimeZoneFinder {
  private static final String TAG = "TimeZoneFinder";

  private AssetManager assetManager;
  /**
   * Zone names indexed by each candidate's ID, read from tzIDs.bin on the first lookup that finds
   * a candidate and reused by later calls on the same instance while non-empty.
   */
  private ArrayList<String> timeZoneIDs = new ArrayList<String>();

  public TimeZoneFinder(Context context)
  {
    assetManager = context.getAssets();
  }

  // Ray casting point-in-polygon test.
  private boolean IsInTimeZone(GeoPoint point, GeoTzQT tz)
  {
    // Flipped once for each edge that the ray running from the point toward higher latitude
    // crosses, so an odd count means inside; a null polygon or one with fewer than three vertices
    // gives false.
    boolean isInTimeZoneFlag = false;

    if (((tz.Polygon) != null)
      && (tz.Polygon.size() >= 3)) {
      GeoPoint vertexA;
      GeoPoint vertexB;
      GeoPoint prevVertex;

      // Starting from the last vertex makes the first edge the closing one, from the last vertex
      // back to the first.
      prevVertex = tz.Polygon.get(tz.Polygon.size() - 1);

      for (GeoPoint vertexC : tz.Polygon) {

        // Polygon edge from A to B, ordered by longitude.
        if (vertexC.Longitude > prevVertex.Longitude) {
          vertexA = prevVertex;
          vertexB = vertexC;
        } else {
          vertexA = vertexC;
          vertexB = prevVertex;
        }

        //Test intersections of the line through the point with edge A, B.
        if (((vertexC.Longitude < point.Longitude) == (point.Longitude <= prevVertex.Longitude)) // Point longitude between the edge vertices.
          // Point lies on one side of the edge A-B.
          && (((point.Latitude - vertexA.Latitude)
          * (vertexB.Longitude - vertexA.Longitude))
          < ((vertexB.Latitude - vertexA.Latitude)
          * (point.Longitude - vertexA.Longitude)))) {
          // The first test holds only when the point's longitude lies in the half-open range
          // between the edge's ends, so a shared vertex counts once and edges of equal longitude
          // never count; since B has the larger longitude, the second test means the point is
          // below the edge there. Example: edge (0,0)-(2,2), point (1,0): 0 < 1 <= 2, and 0*2 = 0
          // < 2*1 = 2, so the flag flips.
          isInTimeZoneFlag = !isInTimeZoneFlag;
        }

        prevVertex = vertexC;
      }
    }
    return isInTimeZoneFlag;
  }

  private TimeZoneShape LoadTimeZoneShape(InputStream ins, int ShapeID)
  {
    TimeZoneShape tzShape = null;
    DataInputStream dis = null;
    try {
      dis = new DataInputStream(ins);
      // Rewinds the polygon stream, which is reused for every candidate, so the offset arithmetic
      // below starts from the file's beginning.
      dis.reset();
      final long shapeCount = QtStreamReader.ReadUInt32(dis);
      if (ShapeID < shapeCount) {
        dis.skipBytes(ShapeID * 4);//skip unneeded
        final long currShapeStart = QtStreamReader.ReadUInt32(dis);
        // Offsets count from the start of the file. Example: ShapeID 2, offset 100: after the
        // count the position is 4, skipping 8 gives 12, reading the offset gives 16, and skipping
        // 100-8-8 = 84 lands on 100.
        dis.skipBytes((int) (currShapeStart - (ShapeID * 4) - 4 - 4));//skip unneeded
        // The bounding box is left as constructed; only the points are read.
        final BoundingBox boundingBox = new BoundingBox();
        final ArrayList<GeoPoint> shapePoints = new ArrayList<GeoPoint>();
        // A shape record is a point count followed by that many pairs of unsigned 32-bit x
        // (longitude) and y (latitude) values, converted by Converter.
        for (long pointIndex = 0, pointCount = QtStreamReader.ReadUInt32(dis); pointIndex < pointCount; pointIndex++) {
          final long uX = QtStreamReader.ReadUInt32(dis);
          final long uY = QtStreamReader.ReadUInt32(dis);
          final double longitude = Converter.Pu2Geox(uX);
          final double latitude = Converter.Pu2Geoy(uY);
          shapePoints.add(new GeoPoint(longitude, latitude));
        }
        // A shape with no points, a ShapeID beyond the count or a read failure leaves tzShape
        // null.
        if (shapePoints.size() > 0) {
          tzShape = new TimeZoneShape(ShapeID, boundingBox, new GeoPolygon(shapePoints));
        }
      }
    } catch (IOException e) {
      e.printStackTrace();
    } catch (Exception e) {
      Log.i("LSC", e.getLocalizedMessage());
    }
    return tzShape;
  }

  // Distance of a point from a line segment, in degrees.
  private double distanceOfPointFromLine(GeoPoint point, GeoPoint lineVertex1, GeoPoint lineVertex2)
  {
    double linelongitude1, linelatitude1;
    double linelongitude2, linelatitude2;

    linelongitude1 = lineVertex1.Longitude;
    linelatitude1 = lineVertex1.Latitude;
    linelongitude2 = lineVertex2.Longitude;
    linelatitude2 = lineVertex2.Latitude;

    // Squared segment length; u is the point's projection onto the segment's line as a fraction of
    // that length.
    double pd2 = (linelongitude2 - linelongitude1) * (linelongitude2 - linelongitude1)
      + (linelatitude2 - linelatitude1) * (linelatitude2 - linelatitude1);

    double u = ((point.Longitude - linelongitude1)
      * (linelongitude2 - linelongitude1)
      + (point.Latitude - linelatitude1)
      * (linelatitude2 - linelatitude1))
      / pd2;

    GeoPoint PointOnLine;

    // Clamping u to [0,1] picks the nearest point of the segment, not of the whole line. Example:
    // segment (0,0)-(2,0), point (1,1): u = 2/4 = 0.5, nearest (1,0), distance 1; point (3,1): u =
    // 1.5, so vertex2 (2,0), distance about 1.414.
    if (u < 0) {
      PointOnLine = lineVertex1;
    } else if (u > 1) {
      PointOnLine = lineVertex2;
    } else {
      PointOnLine = new GeoPoint(linelongitude1 + u * (linelongitude2 - linelongitude1),
        linelatitude1 + u * (linelatitude2 - linelatitude1));
    }

    double dp2 = (point.Longitude - PointOnLine.Longitude) * (point.Longitude - PointOnLine.Longitude)
      + (point.Latitude - PointOnLine.Latitude) * (point.Latitude - PointOnLine.Latitude);

    // A zero-length segment makes u 0/0, which is NaN, so the else branch runs and NaN is
    // returned.
    return Math.sqrt(dp2);
  }

  private double distanceOfPointFromPoly(GeoPoint point, ArrayList<GeoPoint> polygon)
  {
    // Returned unchanged for an empty polygon; NaN distances never pass the < test below.
    double minDistance = 10000;

    for (int pos = 0; pos < polygon.size(); pos++) {
      // Position 0 pairs with the last vertex, so the closing edge is measured too.
      int prevPos = pos - 1;
      if (prevPos < 0) {
        prevPos = polygon.size() - 1;
      }
      GeoPoint line1 = polygon.get(prevPos);
      GeoPoint line2 = polygon.get(pos);
      double distance = distanceOfPointFromLine(point, line1, line2);
      if (distance < minDistance) {
        minDistance = distance;
      }
    }

    return minDistance;
  }

  /**
   * Opens the assets on every call and returns an empty string when no candidate is found or an
   * exception is thrown; the arguments are latitude first, while the quadtree query and GeoPoint
   * take longitude first.
   */
  public String findTimeZone(double lat, double lon)
  {
    String timeZoneString = "";
    try {
      InputStream qtBinFile = assetManager.open("quadtree.bin");
      InputStream polyBinFile = assetManager.open("tz_polygons.bin");
      InputStream tzsBinFile = assetManager.open("tzIDs.bin");

      if ((qtBinFile != null) && (polyBinFile != null) && (tzsBinFile != null)) {
        timeZoneString = findTimeZone(qtBinFile, polyBinFile, tzsBinFile, lat, lon);

        qtBinFile.close();
        polyBinFile.close();
        tzsBinFile.close();
      }
    } catch (IOException e) {
      e.printStackTrace();
    } catch (Exception e) {
      Log.e(TAG, "Failed to get time zone");
    }

    return timeZoneString;
  }

  private String findTimeZone(InputStream qtBinFileStream,
                              InputStream polyBinFileStream,
                              InputStream tzsBinFileStream,
                              double lat,
                              double lon)
  {
    String timeZoneString = "";
    final FileQuadTree<GeoTzQT> quadTree = new FileQuadTree<GeoTzQT>(new GeoRect(), new GeoTzQT());
    final ArrayList<GeoTzQT> geoTimeZone = quadTree.FileQuery(qtBinFileStream, lon, lat);
    int timeZoneNum = geoTimeZone.size();
    if (timeZoneNum > 0) {
      // Parsed only while the cache is empty; the file begins with a 32-bit count, and each entry
      // is a one-byte length followed by that many UTF-8 bytes.
      if (timeZoneIDs.size() == 0) {
        //Load timezone IDs
        DataInputStream dis = null;
        try {
          dis = new DataInputStream(tzsBinFileStream);
          final long idCount = QtStreamReader.ReadUInt32(dis);
          for (long id = 0; id < idCount; id++) {
            // read all characters in the string
            final int characterCount = dis.readByte();
            final byte[] stringBytes = new byte[characterCount];

            if (dis.read(stringBytes) != -1) {
              // Store time zone ID in list.
              String tzid = new String(stringBytes, "UTF-8");
              timeZoneIDs.add(tzid);
            }
          }
          // Closing the wrapper also closes tzsBinFileStream.
          dis.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }

      for (GeoTzQT tz : geoTimeZone) {
        // An ID beyond the loaded list leaves TZID as it was.
        if (timeZoneIDs.size() > tz.ID) {
          tz.TZID = timeZoneIDs.get(tz.ID);
        }

        // Load time zone shape data.
        if (timeZoneNum > 1) { // Needed only if time zone ambiguous.
          final TimeZoneShape tzShape = LoadTimeZoneShape(polyBinFileStream, tz.ShapeID);
          if (tzShape != null) {
            tz.Polygon = tzShape.Polygon.Points;
          }
        }
      }

      if (timeZoneNum == 1) {// Unambiguous case
        timeZoneString = geoTimeZone.get(0).TZID;
      } else {// ambiguous case - test time zone shapes
        // Distances stay aligned with geoTimeZone by index because the loop breaks only on a
        // match, and the nearest search below runs only when there was none.
        ArrayList<Double> tzDistance = new ArrayList<Double>();
        GeoPoint point = new GeoPoint(lon, lat);
        for (GeoTzQT tz : geoTimeZone) {
          if (IsInTimeZone(point, tz)) {
            timeZoneString = tz.TZID;
            break;
          }
          tzDistance.add(distanceOfPointFromPoly(point, tz.Polygon));
        }

        if (timeZoneString.equals("")) {// no match found
          // find nearest
          int nearestIndex = 0;
          // Strict < keeps the first of equal distances, and if every distance is 180 or more
          // index 0 is used. Example: distances 0.4, 0.1, 0.1 pick index 1.
          double nearestDistance = 180.0;
          int index = 0;
          for (double distance : tzDistance) {
            if (distance < nearestDistance) {
              nearestDistance = distance;
              nearestIndex = index;
            }
            index++;
          }
          timeZoneString = geoTimeZone.get(nearestIndex).TZID;
        }
      }
    }

    return timeZoneString;
  }
}
