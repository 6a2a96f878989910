/*
 * Starts the three ways to attach content: a camera capture, a media picker and a file picker,
 * each completed by the activity through its request code (REQ_CAMERA, REQ_MEDIA, REQ_FILE).
 * Before launching the camera, launchCamera stores the output location on the activity, and
 * cameraMediaSize can report the byte size of a returned URI. Launch failures are caught and end
 * in a toast or a fallback picker, not an exception.
 */
package io.github.dalvatro.nyral;

import android.content.ClipData;
import android.content.ContentValues;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;

/**
 * Media picker, file picker and camera entry points.
 */
public final class MainActivityPickersKt {
    /**
     * Checks run in order. With no camera, a toast is shown. A missing CAMERA permission starts a
     * request and returns without capturing. Only after both checks is an output target created
     * and the capture intent launched.
     */
    public static final void launchCamera(MainActivity activity) {
        if (!hasUsableCamera(activity)) {
            Toast.makeText(activity, activity.getString(R.string.toast_no_camera), 0).show();
            return;
        }
        if (activity.checkSelfPermission("android.permission.CAMERA") != 0) {
            activity.requestPermissions(new String[]{"android.permission.CAMERA"}, activity.getREQ_CAMERA_PERM$app_release());
            return;
        }
        try {
            // The millisecond timestamp keeps the names of successive captures distinct.
            String fileName = "IMG_" + System.currentTimeMillis() + ".jpg";
            Uri outputUri;
            try {
                ContentValues values = new ContentValues();
                values.put("_display_name", fileName);
                values.put("mime_type", "image/jpeg");
                values.put("relative_path", Environment.DIRECTORY_PICTURES + "/Nyral");
                // Inserts an image row under Pictures/Nyral. Any failure, including a null result,
                // leads to the cache fallback.
                outputUri = activity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            } catch (Throwable th) {
                outputUri = null;
            }
            if (outputUri != null) {
                // Exactly one of pendingCameraUri and pendingCameraFile is set, which records
                // where the capture is written.
                activity.setPendingCameraUri$app_release(outputUri);
                activity.setPendingCameraFile$app_release(null);
            } else {
                // No MediaStore entry: write into the app's cache and share it via the app's own provider
                File file = new File(activity.getCacheDir(), "camera");
                file.mkdirs();
                // Earlier captures are deleted first, so only the new file is kept in this
                // directory.
                File[] oldFiles = file.listFiles();
                if (oldFiles != null) {
                    for (File oldFile : oldFiles) {
                        oldFile.delete();
                    }
                }
                activity.setPendingCameraUri$app_release(null);
                activity.setPendingCameraFile$app_release(new File(file, fileName));
                outputUri = new Uri.Builder().scheme("content").authority(activity.getPackageName() + ".files").path("/camera/").appendPath(fileName).build();
            }
            Intent intent = new Intent("android.media.action.IMAGE_CAPTURE").putExtra("output", outputUri);
            intent.setClipData(ClipData.newRawUri("camera_output", outputUri));
            // Flags 3 grant read and write URI permission, and the ClipData copy of the URI lets
            // that grant reach the camera app.
            intent.addFlags(3);
            activity.startActivityForResult(intent, activity.getREQ_CAMERA$app_release());
        } catch (Exception e) {
            // On failure, both pending fields are cleared and any MediaStore row already inserted
            // is deleted, so no empty image entry remains.
            activity.setPendingCameraFile$app_release(null);
            Uri pendingUri = activity.getPendingCameraUri$app_release();
            if (pendingUri != null) {
                try {
                    activity.getContentResolver().delete(pendingUri, null, null);
                } catch (Throwable ignored) {
                }
            }
            activity.setPendingCameraUri$app_release(null);
            Toast.makeText(activity, activity.getString(R.string.toast_picker_fail, e.getMessage()), 0).show();
        }
    }

    /**
     * Returns false only when the device declares no camera feature or reports an empty camera id
     * list. A missing CameraManager or an unreadable list counts as usable.
     */
    public static final boolean hasUsableCamera(MainActivity activity) {
        if (!activity.getPackageManager().hasSystemFeature("android.hardware.camera.any") && !activity.getPackageManager().hasSystemFeature("android.hardware.camera")) {
            return false;
        }
        Object systemService = activity.getSystemService("camera");
        CameraManager cameraManager = systemService instanceof CameraManager ? (CameraManager) systemService : null;
        if (cameraManager == null) {
            return true;
        }
        String[] cameraIds = null;
        try {
            cameraIds = cameraManager.getCameraIdList();
        } catch (Exception e) {
            // the list could not be read; treat the camera as usable
        }
        return cameraIds == null || cameraIds.length != 0;
    }

    public static final long cameraMediaSize(MainActivity activity, Uri uri) {
        long size = 0L;
        // The _size column is read first. A missing row, a failure or a value of 0 moves on to the
        // descriptor length.
        try (Cursor cursor = activity.getContentResolver().query(uri, new String[]{"_size"}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                size = cursor.getLong(0);
            }
        } catch (Throwable th) {
            size = 0L;
        }
        if (size > 0) {
            return size;
        }
        // Fall back to the length of the file descriptor
        long length = 0L;
        try (AssetFileDescriptor descriptor = activity.getContentResolver().openAssetFileDescriptor(uri, "r")) {
            if (descriptor != null) {
                // getLength can return UNKNOWN_LENGTH (-1), which is passed back unchanged. 0 is
                // returned when the descriptor cannot be opened.
                length = descriptor.getLength();
            }
        } catch (Throwable th) {
            length = 0L;
        }
        return length;
    }

    /**
     * Tries the system photo picker only from API 33, then ACTION_PICK, then a document picker for
     * images and videos. Each later step runs only if the launch before it threw.
     */
    public static final void pickMedia(MainActivity activity) {
        if (Build.VERSION.SDK_INT >= 33) {
            try {
                // The photo picker allows up to 6 items, limited to images and videos.
                activity.startActivityForResult(new Intent("android.provider.action.PICK_IMAGES").putExtra("android.provider.extra.PICK_IMAGES_MAX", 6).putExtra("android.intent.extra.MIME_TYPES", new String[]{"image/*", "video/*"}), activity.getREQ_MEDIA$app_release());
                return;
            } catch (Exception e) {
                // fall through to the older pickers
            }
        }
        try {
            // This fallback offers images only, with multiple selection.
            activity.startActivityForResult(new Intent("android.intent.action.PICK").setType("image/*").putExtra("android.intent.extra.ALLOW_MULTIPLE", true), activity.getREQ_MEDIA$app_release());
        } catch (Exception e) {
            startPickMixedMime(activity, activity.getREQ_MEDIA$app_release());
        }
    }

    public static final void pickFile(MainActivity activity) {
        startPick(activity, "android.intent.action.OPEN_DOCUMENT", "*/*", activity.getREQ_FILE$app_release());
    }

    /**
     * OPENABLE limits results to documents that can be opened as streams. A failed launch shows a
     * toast with the exception message instead of throwing.
     */
    public static final void startPick(MainActivity activity, String action, String mime, int code) {
        Intent intent = new Intent(action).setType(mime).addCategory("android.intent.category.OPENABLE").putExtra("android.intent.extra.ALLOW_MULTIPLE", true);
        try {
            activity.startActivityForResult(intent, code);
        } catch (Exception e) {
            Toast.makeText(activity, activity.getString(R.string.toast_picker_fail, e.getMessage()), 0).show();
        }
    }

    public static final void startPickMixedMime(MainActivity activity, int code) {
        Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT").setType("*/*").addCategory("android.intent.category.OPENABLE").putExtra("android.intent.extra.MIME_TYPES", new String[]{"image/*", "video/*"}).putExtra("android.intent.extra.ALLOW_MULTIPLE", true);
        try {
            activity.startActivityForResult(intent, code);
        } catch (Exception e) {
            Toast.makeText(activity, activity.getString(R.string.toast_picker_fail, e.getMessage()), 0).show();
        }
    }
}
