/*
 * Resolves the File for each bundled video and data file. It checks a 4DLive folder in the primary
 * external storage first, then the app's external files directory. If neither holds the file, it
 * falls back to a 4DLive folder on a second storage volume when one exists. The returned File need
 * not exist, so callers get a path even when nothing was found.
 */
package com.dalvezo.fdlive.f1;

import android.content.Context;
import android.os.Environment;

import java.io.File;

public class Contents {

    /**
     * Built once when the class loads, from the primary external storage root.
     */
    private static final String ROOT_DIR = Environment.getExternalStorageDirectory() + "/4DLive";
    public static final String introFile = "intro.mp4";
    public static final String broadcastFile = "broadcast.mp4";
    public static final String experienceFile = "experience.mp4";
    public static final String experienceA90File = "experience_A90.mp4";

    public static File getIntroFile(Context context) {
        return getFile(context, introFile);
    }

    public static File getBroadcastFile(Context context) {
        return getFile(context, broadcastFile);
    }

    /**
     * Uses the experience_A90 name only when the main experience file is not found at the path it
     * resolves to.
     */
    public static File getExperienceFile(Context context) {
        File file = getFile(context, experienceFile);

        if (file == null || !file.exists()) {
            file = getFile(context, experienceA90File);
        }

        return file;
    }

    public static File getGraphFile(Context context) {
        // The graph and location file names come from string resources, not constants.
        String name = context.getString(R.string.graph_file_name);
        return getFile(context, name);
    }

    public static File getLocationFile(Context context) {
        String name = context.getString(R.string.location_file_name);
        return getFile(context, name);
    }

    private static File getFile(Context context, String path) {
        File file = new File(ROOT_DIR, path);
        if (file.exists()) return file;

        File f = new File(context.getExternalFilesDir(null), path);
        if (f.exists()) return f;

        // dirs[1] is the app's directory on a second volume, e.g.
        // /storage/1234-5678/Android/data/<pkg>/files. The text before "/Android" is the volume
        // root, so the result becomes /storage/1234-5678/4DLive/<path>. Its existence is not
        // checked. An unavailable volume's entry is null.
        File[] dirs = context.getExternalFilesDirs(null);
        if (dirs.length > 1 && dirs[1] != null) {
            String[] split = dirs[1].toString().split("/Android");
            file = new File(split[0]+"/4DLive", path);
        } else {
            // With no second volume available, the app-directory path is returned even though it
            // was just found not to exist.
            file = f;
        }
        return file;
    }

}
