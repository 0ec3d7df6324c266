package com.pritador.twentyfortyeight.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.support.v4.content.FileProvider;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Toast;

import com.pritador.twentyfortyeight.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Builds share, email and website intents, and writes screenshots of the game view to external
 * storage.
 */
public final class ShareUtils {

    private static final Bitmap.CompressFormat imageCompressFormat = Bitmap.CompressFormat.JPEG;

    public static void openWebsite(Context context) {
        // website_uri is tried first, and website_url is used only when no activity handles it.
        // The fallback call is not guarded, so an ActivityNotFoundException from it reaches the
        // caller.
        final Uri uri = Uri.parse(context.getString(R.string.website_uri));
        Intent i = new Intent(Intent.ACTION_VIEW, uri);
        try {
            context.startActivity(i);
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse(context.getString(R.string.website_url))));
        }
    }

    /**
     * Always passes makeVisible as true, so the user gets a toast and a media-scan broadcast.
     */
    public static Uri takeScreenshot(Activity activity, View view, String rulesName) {
        return saveScreenshot(activity, view, rulesName, true);
    }

    /**
     * Takes a screenshot of the given view and its children and writes it to a bitmap. Optionally
     * makes the screenshot visible to the other apps on the device.
     */
    private static Uri saveScreenshot(Context context, View view, String rulesName, boolean makeVisible) {
        // A null view returns null before any directory or file is created.
        if (view == null) {
            return null;
        }

        // Prepare the path that the image will be saved to.
        File screenshotParentFile = Environment.getExternalStorageDirectory();
        // Locale.US keeps the yyyyMMdd_HHmmss digits ASCII whatever the device locale is. Two
        // shots of the same rules within one second get the same name, and the later one
        // overwrites the earlier.
        String screenshotFilename = "screenshot_" + rulesName + "_"
                + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date())
                + ".jpeg";
        File screenshotDirFile = new File(screenshotParentFile,
                context.getString(R.string.game_screenshots_dir_filepart));
        // The result of mkdirs is ignored. If the directory is missing, createNewFile throws
        // IOException and null is returned.
        screenshotDirFile.mkdirs();
        File imageFile = new File(screenshotDirFile, screenshotFilename);
        try {
            imageFile.createNewFile();
        } catch (IOException e) {
            Log.e("ShareUtils", "failed to create screenshot image file", e);
            return null;
        }

        // Create the screenshot bitmap and put it in the image file.
        Rect visibleFrame = new Rect();
        // Only the visible display frame is captured. The canvas is shifted by the frame's
        // top-left corner, so a frame with top 72 draws the view 72 px higher and the bitmap
        // starts at the frame's edge.
        view.getWindowVisibleDisplayFrame(visibleFrame);
        final int frameOffsetX = visibleFrame.left;
        final int frameOffsetY = visibleFrame.top;
        final int frameWidth = visibleFrame.right - visibleFrame.left;
        final int frameHeight = visibleFrame.bottom - visibleFrame.top;
        Bitmap b =
                Bitmap.createBitmap(frameWidth, frameHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        // save() and restore() keep the translation from outliving this draw.
        canvas.save();
        canvas.translate(-frameOffsetX, -frameOffsetY);
        view.draw(canvas);
        canvas.restore();

        OutputStream imageFileOutputStream = null;
        try {
            imageFileOutputStream = new FileOutputStream(imageFile);
            // Written at quality 100 in the format set by imageCompressFormat.
            if (!b.compress(imageCompressFormat, 100, imageFileOutputStream)) {
                return null;
            }
        } catch (FileNotFoundException e) {
            Log.e("ShareUtils", "failed to save screenshot image file", e);
            return null;
        } finally {
            // The stream is closed on both success and failure. An image that failed to flush or
            // close is incomplete, so null is returned.
            if (imageFileOutputStream != null) {
                try {
                    imageFileOutputStream.flush();
                    imageFileOutputStream.close();
                } catch (IOException e) {
                    return null;
                }
            }
        }

        // Fetch the image file's URI using a content provider.
        Uri uri = FileProvider.getUriForFile(context,
                "com.pritador.twentyfortyeight.provider", imageFile);

        // With makeVisible false, as in sendFeedback, no toast is shown and no scan broadcast is
        // sent.
        if (makeVisible) {
            // Make this screenshot visible to other apps.
            Toast.makeText(context, R.string.save_screenshot_successful, Toast.LENGTH_SHORT).show();
            Intent scan = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            scan.setData(Uri.fromFile(imageFile));
            view.getContext().sendBroadcast(scan);
        }

        return uri;
    }

    /**
     * Launches an activity chooser menu that lets the user select one of the installed apps on his
     * phone and send the generated image to for sharing with others.
     */
    public static void shareScreenshot(Context context, Uri uri, long score, String rulesDescription) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);

        // Add a little flavor text to the chooser menu with a witty share message.
        String scoreRulesMessage =
                context.getString(R.string.screenshot_share_flavor_text, score, rulesDescription);
        intent.putExtra(Intent.EXTRA_TEXT, scoreRulesMessage);

        // Attach the screenshot in the share intent, and make sure that the URI
        // is readable by the app that it will be shared with.
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setType("image/jpeg");
        // Without this flag, the receiving app could not open the content URI from the
        // FileProvider.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(Intent.createChooser(intent,
                context.getText(R.string.share_dialog_title)));
    }

    public static void composeEmail(Context context) {
        String developerEmailAddress = context.getString(R.string.developer_email_address);

        // Launch an activity to handle the composed email message.
        context.startActivity(new Intent(Intent.ACTION_SENDTO,
                Uri.fromParts("mailto", developerEmailAddress, null)));
    }

    public static void sendFeedback(Context context, View gameplayRootView) {
        // Get the developer's support email address from the strings.xml file.
        String developerEmailAddress =
                context.getString(R.string.developer_email_address);
        String feedbackEmailSubject =
                context.getString(R.string.feedback_email_subject);
        String feedbackEmailChooserTitle =
                context.getString(R.string.feedback_email_chooser_dialog_title);

        // The header holds the version code, API level, device name and screen metrics, with a
        // prompt below it for the user's text.
        String feedbackHeader = buildFeedbackHeader(context);

        // Take a screenshot and send over the screenshot URI so the developer knows exactly what the
        // user experienced.
        Uri screenshotUri = saveScreenshot(context, gameplayRootView, "debug_feedback", false);

        // Send the email!
        Intent intent = new Intent(Intent.ACTION_SENDTO,
                Uri.fromParts("mailto", developerEmailAddress, null));
        intent.putExtra(Intent.EXTRA_SUBJECT, feedbackEmailSubject);
        intent.putExtra(Intent.EXTRA_TEXT, feedbackHeader);
        // The attachment is optional; screenshotUri is null when the view was null or the file
        // could not be written.
        if (screenshotUri != null) {
            intent.putExtra(Intent.EXTRA_STREAM, screenshotUri);
            // The mail app can open the provider URI only through this grant, which covers the
            // intent's ClipData.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                intent.setClipData(ClipData.newRawUri(null, screenshotUri));
            }
        }
        context.startActivity(Intent.createChooser(intent, feedbackEmailChooserTitle));
    }

    private static String buildFeedbackHeader(Context context) {
        String separator = "----------------------------------------";
        return separator +
                "\nApp version code: " + ShareUtils.getAppVersionCode(context) +
                "\nAPI level: " + Build.VERSION.SDK_INT +
                "\nDevice: " + ShareUtils.getDeviceName() +
                "\nScreen: " + ShareUtils.getScreenInfo(context) +
                "\n" + separator + "\n\n" +
                "Write your feedback below:\n\n";
    }

    private static String getAppVersionCode(Context context) {
        try {
            PackageManager pm = context.getPackageManager();
            PackageInfo pi = pm.getPackageInfo(context.getPackageName(), 0);
            return Integer.toString(pi.versionCode);
        } catch (PackageManager.NameNotFoundException e) {
        }
        // Returned when the package lookup throws NameNotFoundException.
        return "N/A";
    }

    private static String getDeviceName() {
        return Build.MANUFACTURER + " " + Build.MODEL + " (" + Build.PRODUCT + ")";
    }

    private static String getScreenInfo(Context context) {
        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) context
                .getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(dm);
        // Example: "1080x1920, 3.0f", meaning width x height in pixels, then the density.
        return dm.widthPixels + "x" + dm.heightPixels + ", " + dm.density + "f";
    }

    public static void shareApp(Context context) {
        // Setup the share intent.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT,
                context.getString(R.string.app_share_flavor_text));
        context.startActivity(Intent.createChooser(shareIntent, context.getString(R.string.share_dialog_title)));
    }
}
