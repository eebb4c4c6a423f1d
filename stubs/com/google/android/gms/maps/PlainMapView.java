/*
 * Stand-in for the Play services map renderer, behind the real GoogleMap and CameraUpdateFactory
 * of play-services-maps 17.0.0. A plain view: it keeps the camera (target and zoom, Web Mercator
 * with 256 dp tiles, the target in the middle of the padded area), draws markers and polylines
 * (points, width, colour, pattern, visibility) on a background coloured by map type, gives the
 * visible region of the camera, shows a my-location button while the my-location layer and the
 * button are enabled, reports camera changes and long presses (the LatLng under the press), and
 * draws snapshots. The map's delegate interfaces are served by proxies answering only the calls
 * the app makes.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PointF;
import android.location.Location;
import android.location.LocationManager;
import android.os.RemoteException;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import com.google.android.gms.dynamic.IObjectWrapper;
import com.google.android.gms.dynamic.ObjectWrapper;
import com.google.android.gms.internal.maps.zzt;
import com.google.android.gms.internal.maps.zzz;
import com.google.android.gms.maps.internal.ICameraUpdateFactoryDelegate;
import com.google.android.gms.maps.internal.IGoogleMapDelegate;
import com.google.android.gms.maps.internal.IProjectionDelegate;
import com.google.android.gms.maps.internal.IUiSettingsDelegate;
import com.google.android.gms.maps.internal.zzan;
import com.google.android.gms.maps.internal.zzav;
import com.google.android.gms.maps.internal.zzbs;
import com.google.android.gms.maps.internal.zzl;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Dash;
import com.google.android.gms.maps.model.Gap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PatternItem;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.RuntimeRemoteException;
import com.google.android.gms.maps.model.VisibleRegion;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

public class PlainMapView extends FrameLayout {
    private static final int LAND_COLOR = 0xFFEDE7D9;
    private static final int IMAGERY_COLOR = 0xFF3E4A3D;
    private static final int MARKER_COLOR = 0xFFD32F2F;
    // Web Mercator ends at the latitude where the map is as high as it is wide.
    private static final double MAX_LATITUDE = 85.05112878;

    /** A polyline as the app drew it and last changed it. */
    private static class Line {
        final float width;
        final int color;
        final List<PatternItem> pattern;
        List<LatLng> points;
        boolean visible;

        Line(PolylineOptions options) {
            width = options.getWidth();
            color = options.getColor();
            pattern = options.getPattern();
            points = new ArrayList<>(options.getPoints());
            visible = options.isVisible();
        }
    }

    private final GoogleMap mMap;
    private final Button mMyLocationButton;
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final ArrayList<MarkerOptions> mMarkers = new ArrayList<>();
    private final ArrayList<Line> mLines = new ArrayList<>();
    private final int[] mPadding = new int[4];
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), 2, 0, 0);
    private int mMapType = GoogleMap.MAP_TYPE_NORMAL;
    private boolean mMyLocationEnabled;
    private boolean mMyLocationButtonEnabled = true;
    private zzl mCameraChangeListener;
    private zzan mLongClickListener;
    private zzav mMyLocationButtonListener;
    private boolean mPressed;
    private float mPressX;
    private float mPressY;

    private final Runnable mReportCamera = new Runnable() {
        @Override
        public void run() {
            if (mCameraChangeListener != null) {
                try {
                    mCameraChangeListener.onCameraChange(mCamera);
                } catch (RemoteException e) {
                    throw new RuntimeRemoteException(e);
                }
            }
        }
    };

    public PlainMapView(Context context) {
        super(context);
        setWillNotDraw(false);
        CameraUpdateFactory.zza(serve(ICameraUpdateFactoryDelegate.class,
                (proxy, method, args) -> cameraUpdate(method.getName(), args)));
        mMap = new GoogleMap(serve(IGoogleMapDelegate.class,
                (proxy, method, args) -> onMapCall(method.getName(), args)));

        mMyLocationButton = new Button(context);
        mMyLocationButton.setText("My location");
        mMyLocationButton.setOnClickListener(v -> onMyLocationButton());
        addView(mMyLocationButton, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        updateMyLocationButton();

        setOnLongClickListener(v -> {
            if (mLongClickListener != null) {
                try {
                    mLongClickListener.onMapLongClick(mPressed ? fromScreen(mPressX, mPressY) : mCamera.target);
                } catch (RemoteException e) {
                    throw new RuntimeRemoteException(e);
                }
            }
            return true;
        });
    }

    public GoogleMap getMap() {
        return mMap;
    }

    @SuppressWarnings("unchecked")
    private static <T> T serve(Class<T> type, InvocationHandler handler) {
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, handler);
    }

    // Camera updates are functions from the old camera to the new one.
    private static IObjectWrapper cameraUpdate(String call, Object[] args) {
        UnaryOperator<CameraPosition> update;
        switch (call) {
            case "newLatLng": {
                LatLng target = (LatLng) args[0];
                update = c -> new CameraPosition(target, c.zoom, c.tilt, c.bearing);
                break;
            }
            case "zoomTo": {
                float zoom = (Float) args[0];
                update = c -> new CameraPosition(c.target, zoom, c.tilt, c.bearing);
                break;
            }
            case "newLatLngZoom": {
                LatLng target = (LatLng) args[0];
                float zoom = (Float) args[1];
                update = c -> new CameraPosition(target, zoom, c.tilt, c.bearing);
                break;
            }
            default:
                // Only newLatLng, zoomTo and newLatLngZoom are served here. Every other
                // CameraUpdateFactory call, such as newLatLngBounds or zoomIn, throws
                // UnsupportedOperationException, where Play services would build an update.
                throw new UnsupportedOperationException(call);
        }
        return ObjectWrapper.wrap(update);
    }

    private Object onMapCall(String call, Object[] args) throws RemoteException {
        switch (call) {
            case "getCameraPosition":
                return mCamera;
            case "moveCamera":
            case "animateCamera":
                // No animation: the camera goes where the update puts it at once.
                moveCamera(ObjectWrapper.<UnaryOperator<CameraPosition>>unwrap((IObjectWrapper) args[0]));
                return null;
            case "addPolyline": {
                Line line = new Line((PolylineOptions) args[0]);
                mLines.add(line);
                invalidate();
                return serve(zzz.class, (proxy, method, lineArgs) -> onLineCall(line, method.getName(), lineArgs));
            }
            case "addMarker":
                mMarkers.add((MarkerOptions) args[0]);
                invalidate();
                // The returned Marker's delegate throws UnsupportedOperationException on every
                // call, so Marker.remove, setPosition and the rest fail here, unlike on the real
                // map; a marker goes away only through clear.
                return serve(zzt.class, (proxy, method, markerArgs) -> {
                    throw new UnsupportedOperationException(method.getName());
                });
            case "clear":
                mMarkers.clear();
                mLines.clear();
                invalidate();
                return null;
            case "setMapType":
                mMapType = (Integer) args[0];
                invalidate();
                return null;
            case "setMyLocationEnabled":
                mMyLocationEnabled = (Boolean) args[0];
                updateMyLocationButton();
                return null;
            case "getUiSettings":
                return serve(IUiSettingsDelegate.class, (proxy, method, uiArgs) -> onUiSettingsCall(method.getName(), uiArgs));
            case "getProjection":
                return serve(IProjectionDelegate.class, (proxy, method, projectionArgs) -> {
                    // The Projection serves getVisibleRegion only; toScreenLocation and
                    // fromScreenLocation throw here, while the real map converts between points
                    // and coordinates.
                    if (!method.getName().equals("getVisibleRegion")) {
                        throw new UnsupportedOperationException(method.getName());
                    }
                    return getVisibleRegion();
                });
            case "setOnCameraChangeListener":
                mCameraChangeListener = (zzl) args[0];
                return null;
            case "setOnMapLongClickListener":
                mLongClickListener = (zzan) args[0];
                return null;
            case "setOnMyLocationButtonClickListener":
                mMyLocationButtonListener = (zzav) args[0];
                return null;
            case "snapshot": {
                Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
                drawMap(new Canvas(bitmap));
                ((zzbs) args[0]).onSnapshotReady(bitmap);
                return null;
            }
            case "setPadding": {
                for (int i = 0; i < 4; i++) {
                    mPadding[i] = (Integer) args[i];
                }
                // The controls stay inside the padded area.
                LayoutParams params = (LayoutParams) mMyLocationButton.getLayoutParams();
                params.setMargins(0, mPadding[1], mPadding[2], 0);
                mMyLocationButton.setLayoutParams(params);
                invalidate();
                return null;
            }
            default:
                // Every GoogleMap call not listed above, such as addCircle or
                // setOnMapClickListener, throws UnsupportedOperationException here, where the real
                // map serves it.
                throw new UnsupportedOperationException(call);
        }
    }

    @SuppressWarnings("unchecked")
    private Object onLineCall(Line line, String call, Object[] args) {
        switch (call) {
            case "setPoints":
                line.points = new ArrayList<>((List<LatLng>) args[0]);
                break;
            case "setVisible":
                line.visible = (Boolean) args[0];
                break;
            default:
                // Only setPoints and setVisible are served; Polyline.remove, setColor, setWidth
                // and the other setters throw here, and width, colour and pattern stay as they
                // were when the line was added.
                throw new UnsupportedOperationException(call);
        }
        invalidate();
        return null;
    }

    private Object onUiSettingsCall(String call, Object[] args) {
        switch (call) {
            case "setMyLocationButtonEnabled":
                mMyLocationButtonEnabled = (Boolean) args[0];
                updateMyLocationButton();
                return null;
            case "setCompassEnabled":
                // The camera never turns or tilts here, so there is never a compass to show.
                return null;
            // Any other UiSettings call, such as setZoomControlsEnabled, throws here, where the
            // real map accepts it.
            default:
                throw new UnsupportedOperationException(call);
        }
    }

    private void moveCamera(UnaryOperator<CameraPosition> update) {
        mCamera = update.apply(mCamera);
        invalidate();
        // Moves in a row are reported once, with the camera they end at.
        removeCallbacks(mReportCamera);
        post(mReportCamera);
    }

    private void updateMyLocationButton() {
        mMyLocationButton.setVisibility(mMyLocationEnabled && mMyLocationButtonEnabled ? VISIBLE : GONE);
    }

    // A listener answering false leaves the default: the camera goes to the latest known fix.
    private void onMyLocationButton() {
        try {
            if (mMyLocationButtonListener != null && mMyLocationButtonListener.onMyLocationButtonClick()) {
                return;
            }
        } catch (RemoteException e) {
            throw new RuntimeRemoteException(e);
        }
        LocationManager manager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        Location latest = null;
        for (String provider : manager.getProviders(true)) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null && (latest == null || location.getTime() > latest.getTime())) {
                latest = location;
            }
        }
        if (latest != null) {
            LatLng target = new LatLng(latest.getLatitude(), latest.getLongitude());
            moveCamera(c -> new CameraPosition(target, c.zoom, c.tilt, c.bearing));
        }
    }

    // Like the map's drawing surface, it takes all the room it is given, even when asked to wrap its content.
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            mPressed = true;
            mPressX = event.getX();
            mPressY = event.getY();
        }
        return super.onTouchEvent(event);
    }

    // Projection: positions as fractions of the world's width, from its west and north edges.
    private double worldSize() {
        return 256 * getResources().getDisplayMetrics().density * Math.pow(2, mCamera.zoom);
    }

    private static double worldX(double longitude) {
        return (longitude + 180) / 360;
    }

    private static double worldY(double latitude) {
        double sin = Math.sin(Math.toRadians(Math.max(-MAX_LATITUDE, Math.min(MAX_LATITUDE, latitude))));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private float centreX() {
        return mPadding[0] + (getWidth() - mPadding[0] - mPadding[2]) / 2f;
    }

    private float centreY() {
        return mPadding[1] + (getHeight() - mPadding[1] - mPadding[3]) / 2f;
    }

    private LatLng fromScreen(float x, float y) {
        double x0 = worldX(mCamera.target.longitude) + (x - centreX()) / worldSize();
        double y0 = worldY(mCamera.target.latitude) + (y - centreY()) / worldSize();
        return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y0)))), x0 * 360 - 180);
    }

    private PointF toScreen(LatLng point) {
        double dx = worldX(point.longitude) - worldX(mCamera.target.longitude);
        // The copy of the world nearest to the camera.
        dx -= Math.rint(dx);
        double dy = worldY(point.latitude) - worldY(mCamera.target.latitude);
        return new PointF((float) (centreX() + dx * worldSize()), (float) (centreY() + dy * worldSize()));
    }

    private VisibleRegion getVisibleRegion() {
        LatLng nearLeft = fromScreen(0, getHeight());
        LatLng nearRight = fromScreen(getWidth(), getHeight());
        LatLng farLeft = fromScreen(0, 0);
        LatLng farRight = fromScreen(getWidth(), 0);
        return new VisibleRegion(nearLeft, nearRight, farLeft, farRight, new LatLngBounds(nearLeft, farRight));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawMap(canvas);
    }

    private void drawMap(Canvas canvas) {
        boolean imagery = mMapType == GoogleMap.MAP_TYPE_SATELLITE || mMapType == GoogleMap.MAP_TYPE_HYBRID;
        canvas.drawColor(imagery ? IMAGERY_COLOR : LAND_COLOR);
        mPaint.setStyle(Paint.Style.STROKE);
        for (Line line : mLines) {
            if (!line.visible || line.points.isEmpty()) {
                continue;
            }
            Path path = new Path();
            for (int i = 0; i < line.points.size(); i++) {
                PointF p = toScreen(line.points.get(i));
                if (i == 0) {
                    path.moveTo(p.x, p.y);
                } else {
                    path.lineTo(p.x, p.y);
                }
            }
            mPaint.setStrokeWidth(line.width);
            mPaint.setColor(line.color);
            mPaint.setPathEffect(dashes(line.pattern, line.width));
            canvas.drawPath(path, mPaint);
        }
        mPaint.setStyle(Paint.Style.FILL);
        mPaint.setPathEffect(null);
        mPaint.setColor(MARKER_COLOR);
        float radius = 8 * getResources().getDisplayMetrics().density;
        for (MarkerOptions marker : mMarkers) {
            if (marker.isVisible()) {
                PointF p = toScreen(marker.getPosition());
                // Every visible marker is drawn as a filled red circle of 8 dp radius at its
                // position, and its icon, anchor and title are ignored, unlike on the real map,
                // which draws the marker's icon.
                canvas.drawCircle(p.x, p.y, radius, mPaint);
            }
        }
    }

    // A stroke pattern as on/off lengths; a dot is as long as the line is wide.
    private static PathEffect dashes(List<PatternItem> pattern, float width) {
        if (pattern == null || pattern.isEmpty()) {
            return null;
        }
        ArrayList<Float> lengths = new ArrayList<>();
        for (PatternItem item : pattern) {
            boolean on = !(item instanceof Gap);
            if ((lengths.size() % 2 == 0) != on) {
                lengths.add(0f);
            }
            lengths.add(item instanceof Dash ? ((Dash) item).length : item instanceof Gap ? ((Gap) item).length : width);
        }
        if (lengths.size() % 2 == 1) {
            lengths.add(0f);
        }
        float[] intervals = new float[lengths.size()];
        for (int i = 0; i < intervals.length; i++) {
            intervals[i] = lengths.get(i);
        }
        return new DashPathEffect(intervals, 0);
    }
}
