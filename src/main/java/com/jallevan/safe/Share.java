package com.jallevan.safe;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Sends the card picture and text to VK, Instagram or any app, or saves the picture to the
 * gallery, with Android's own intents.
 */
public class Share {
    private static final int VK_REQUEST = 101;

    private Activity activity;

    public Share(Activity activity) {
        this.activity = activity;
    }

    /**
     * type is "save", "vk", "in" or anything else, which gets the chooser; a null type throws
     * NullPointerException.
     */
    public void shareButtons(Bitmap picture, String type, String text) {
        if (type.equals("save")) {
            // insertImage returns the new image's URI as a string, or null when the insert fails.
            String saved = MediaStore.Images.Media.insertImage(activity.getContentResolver(), picture,
                    activity.getString(R.string.app_name), text);
            Toast.makeText(activity, saved != null ? R.string.saved : R.string.not_saved, Toast.LENGTH_SHORT).show();
            return;
        }

        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("image/png");
        send.putExtra(Intent.EXTRA_TEXT, text);
        // Lets the receiving app read the content URI without a permission of its own.
        send.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            // The app's cache needs no storage permission; FileProvider lends it to the receiver.
            File file = new File(activity.getCacheDir(), "share.png");
            FileOutputStream out = new FileOutputStream(file);
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.close();
            // getUriForFile throws unless a FileProvider with this authority covers the cache
            // folder; the fixed file name means each share overwrites the last picture.
            Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
            send.putExtra(Intent.EXTRA_STREAM, uri);
        } catch (IOException e) {
            // If writing fails, the intent still goes out, carrying only the text.
            e.printStackTrace();
        }

        if (type.equals("vk")) {
            send.setPackage("com.vkontakte.android");
        } else if (type.equals("in")) {
            send.setPackage("com.instagram.android");
        }

        // Without the wanted app installed, the chooser opens instead.
        if (send.getPackage() == null || send.resolveActivity(activity.getPackageManager()) == null) {
            send.setPackage(null);
            activity.startActivity(Intent.createChooser(send, activity.getString(R.string.share)));
        } else if (type.equals("vk")) {
            activity.startActivityForResult(send, VK_REQUEST);
        } else {
            activity.startActivity(send);
        }
    }

    /**
     * Takes the result of the VK share (0); any other request gives 1, for the activity to handle.
     */
    public int activityResultVK(int requestCode, int resultCode, Intent data) {
        if (requestCode == VK_REQUEST) {
            return 0;
        }
        return 1;
    }
}
