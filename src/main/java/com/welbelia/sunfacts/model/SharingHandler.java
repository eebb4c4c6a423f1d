/*
 * Shares the current message through an Android send intent, attaching a screen image when a
 * screenshot share is requested and one can be made. The menu click first checks storage write
 * permission and asks for it through a dialog when it is missing. With a map present, the image
 * combines the window drawing with a map snapshot delivered asynchronously; without one, a helper
 * supplies the screenshot file, and when no image results plain text is shared. DataProvider
 * supplies the map, the message and the dialog theme.
 */
package com.welbelia.sunfacts.model;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.maps.GoogleMap;
import com.welbelia.sunfacts.Helpers;
import com.welbelia.sunfacts.R;

import java.io.File;
import java.io.FileOutputStream;

public class SharingHandler implements MenuItem.OnMenuItemClickListener {
    /**
     * Implemented by the hosting screen; a null getGoogleMap() selects the helper screenshot path.
     */
    public interface DataProvider {
        GoogleMap getGoogleMap();
        String getMessage();
        boolean useDarkTheme();
    }

    private final Activity mActivity;
    private final DataProvider mDataProvider;

    public SharingHandler(Activity activity, DataProvider dataProvider) {
        mActivity = activity;
        mDataProvider = dataProvider;
    }

    public void doShareIntent(boolean shareScreenshot) {
        boolean didShareScreenshot = false;
        // Read once up front, so the asynchronous callback shares the message as it was when
        // sharing began.
        final String message = mDataProvider.getMessage();

        if (shareScreenshot) {
            GoogleMap googleMap = mDataProvider.getGoogleMap();
            if (googleMap != null) {
                // Combine the screen content with the map snapshot and share the result
                googleMap.snapshot(new GoogleMap.SnapshotReadyCallback() {
                    @Override
                    public void onSnapshotReady(Bitmap snapshot) {
                        File imageFile = null;
                        try {
                            View rootView = mActivity.findViewById(android.R.id.content).getRootView();
                            // The window drawing cache gives the screen pixels; the map snapshot
                            // is painted over them at the map container's on-screen position.
                            rootView.setDrawingCacheEnabled(true);
                            Bitmap bitmap = rootView.getDrawingCache();
                            Bitmap finalBitmap = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig());
                            Canvas canvas = new Canvas(finalBitmap);
                            canvas.drawBitmap(bitmap, 0, 0, null);
                            // If R.id.locationMap is not in this activity's layout, the lookup
                            // returns null and the catch below drops the image.
                            RelativeLayout rlMap = (RelativeLayout) mActivity.findViewById(R.id.locationMap);
                            int[] mapLoc = new int[2];
                            rlMap.getLocationOnScreen(mapLoc);
                            canvas.drawBitmap(snapshot, mapLoc[0], mapLoc[1], null);

                            // Written to the public Pictures directory, the reason
                            // WRITE_EXTERNAL_STORAGE is checked before sharing.
                            imageFile = File.createTempFile(
                                    "SunFacts",
                                    ".jpg",
                                    Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));

                            FileOutputStream fos = new FileOutputStream(imageFile);
                            finalBitmap.compress(Bitmap.CompressFormat.JPEG, 90, fos);
                            fos.flush();
                            fos.close();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                            // Only the text is shared when the image could not be written.
                            imageFile = null;
                        }

                        Intent intent = new Intent();
                        intent.setAction(Intent.ACTION_SEND);
                        intent.removeExtra(Intent.EXTRA_TEXT);
                        intent.putExtra(Intent.EXTRA_TEXT, message);
                        if (imageFile != null) {
                            // The authority must match a FileProvider registered as the package
                            // name plus .provider, or getUriForFile throws
                            // IllegalArgumentException.
                            intent.putExtra(Intent.EXTRA_STREAM, FileProvider.getUriForFile(mActivity,
                                    mActivity.getApplicationContext().getPackageName() + ".provider", imageFile));
                            intent.setType("*/*");
                        } else {
                            intent.setType("text/plain");
                        }
                        try {
                            mActivity.startActivity(Intent.createChooser(intent, mActivity.getString(R.string.shareTitle)));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                });
                // Set before the snapshot arrives so the text-only intent below is not sent as
                // well; the callback has its own text-only fallback.
                didShareScreenshot = true;
            } else {
                // A null file falls through to the text-only share below.
                File imageFile = Helpers.takeScreenshotFile(mActivity);
                if (imageFile != null) {
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_SEND);
                    intent.removeExtra(Intent.EXTRA_TEXT);
                    intent.putExtra(Intent.EXTRA_TEXT, message);
                    intent.putExtra(Intent.EXTRA_SUBJECT, mActivity.getString(R.string.app_name));
                    intent.putExtra(Intent.EXTRA_STREAM,
                            FileProvider.getUriForFile(mActivity,
                                    mActivity.getApplicationContext().getPackageName() + ".provider",
                                    imageFile));
                    intent.setType("*/*");
                    mActivity.startActivity(Intent.createChooser(intent, mActivity.getString(R.string.shareTitle)));
                    didShareScreenshot = true;
                }
            }
        }

        // Reached when no screenshot was asked for or the helper gave no file; it starts without a
        // chooser and catches only SecurityException.
        if (!didShareScreenshot) {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_SEND);
            intent.removeExtra(Intent.EXTRA_TEXT);
            intent.putExtra(Intent.EXTRA_TEXT, message);
            intent.setType("text/plain");
            try {
                mActivity.startActivity(intent);
            } catch (SecurityException e) {
                Log.e("SunFacts", "Failed to share: " + e.getMessage());
            }
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        boolean canWriteStorage = ContextCompat.checkSelfPermission(mActivity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        // Without permission no share is started here; the request goes out with
        // DataModel.PERMISSION_REQUEST_STORAGE as its code.
        if (!canWriteStorage) {
            // Show Dialog which explains why we need permission to write data storage
            AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(mActivity,
                    mDataProvider.useDarkTheme() ? R.style.AlertDialogStyleDark : R.style.AlertDialogStyleLight);
            dlgBuilder.setMessage(R.string.permission_storage)
                    .setPositiveButton(R.string.do_continue, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(mActivity,
                            new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
                            DataModel.PERMISSION_REQUEST_STORAGE);
                }
            });
            dlgBuilder.show();
        } else {
            doShareIntent(true);
        }
        // The click is always reported as consumed.
        return true;
    }
}
