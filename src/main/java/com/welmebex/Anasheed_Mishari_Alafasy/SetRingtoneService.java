/*
 * Handles one request at a time on the IntentService worker thread. The ringtone type picks both a
 * public external-storage folder and the media-store flag column. The stream from openAudio is
 * written into that folder by copy, and the copy is inserted into the media store so that its
 * content URI can become the system default. The result goes out only through
 * LocalBroadcastManager, so only receivers in the app's own process hear it.
 */
package com.welmebex.Anasheed_Mishari_Alafasy;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Makes an episode the default ringtone, notification or alarm sound (extra RINGTONE_TYPE, a
 * RingtoneManager type): copies its audio (AUDIO_ITEM; an asset is read from AUDIO_FOLDER) into
 * the matching folder on external storage, registers the copy with the media store and sets it
 * as the default of that type. Answers RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /**
     * The keys are the full literal strings, so a sender must put its extras under exactly these
     * names.
     */
    private static final String EXTRA_AUDIO_ITEM = "com.welmebex.Anasheed_Mishari_Alafasy.SetRingtoneService.AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = "com.welmebex.Anasheed_Mishari_Alafasy.SetRingtoneService.AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = "com.welmebex.Anasheed_Mishari_Alafasy.SetRingtoneService.RINGTONE_TYPE";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // A missing type becomes TYPE_RINGTONE, which also reaches the last branch below.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Stays ERROR unless both the insert and setActualDefaultRingtoneUri succeed; each caught
        // exception leaves it unchanged.
        String result = "ERROR";
        try {
            String directory;
            String columnName;
            // Any other type, TYPE_ALL for example, falls into the ringtone branch.
            if (type == RingtoneManager.TYPE_NOTIFICATION) {
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                columnName = MediaStore.Audio.Media.IS_NOTIFICATION;
            } else if (type == RingtoneManager.TYPE_ALARM) {
                directory = Environment.DIRECTORY_ALARMS;
                columnName = MediaStore.Audio.Media.IS_ALARM;
            } else {
                directory = Environment.DIRECTORY_RINGTONES;
                columnName = MediaStore.Audio.Media.IS_RINGTONE;
            }
            File folderFile = Environment.getExternalStoragePublicDirectory(directory);
            // The result of mkdirs is ignored. If the folder cannot be made, the FileOutputStream
            // in copy throws IOException and the answer is ERROR.
            folderFile.mkdirs();
            File file = new File(folderFile, item.isRemote() ? URLUtil.guessFileName(item.uri, null, null) : new File(item.uri).getName());
            copy(openAudio(item, folder), file);

            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title != null ? item.title : file.getName());
            String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
            String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
            // Only the flag for the chosen type is set, so the sound is marked as that kind alone.
            values.put(columnName, true);
            // getContentUriForPath chooses the internal or the external audio table by the file's
            // path. A null return is handled below without an exception.
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = "RINGTONE_SET";
            }
        } catch (IOException e) {
            e.printStackTrace();
        } catch (RuntimeException e) {
            // For example a SecurityException without the permission to write settings.
            e.printStackTrace();
        }
        // Example: "com.welmebex.Anasheed_Mishari_Alafasy.SetRingtoneService.RINGTONE_SET".
        Intent answer = new Intent("com.welmebex.Anasheed_Mishari_Alafasy.SetRingtoneService." + result);
        // An intent matches only filters that hold all of its categories, so receivers must list
        // CATEGORY_DEFAULT.
        answer.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
    }

    /** An asset is read from folder/uri (uri alone without a folder), a file from its path, anything else from its URL. */
    private InputStream openAudio(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            // Example: folder "audio" and uri "a.mp3" open the asset "audio/a.mp3".
            return getAssets().open(folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri);
        } else if (item.isLocalFile()) {
            return new FileInputStream(item.uri);
        }
        // Reached by every item that is neither an asset nor a local file.
        return HttpUtils.openConnection(item.uri, "audio/*", null, 30000, 60000).getInputStream();
    }

    private static void copy(InputStream in, File file) throws IOException {
        // The outer finally closes the input even when the output file cannot be created. The
        // output is closed before the input.
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[16 * 1024];
                int count;
                // read may return fewer bytes than the buffer holds, so only count bytes are
                // written. A 3000-byte file takes one read of 3000 and then -1.
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }
    }
}
