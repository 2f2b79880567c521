/*
 * Tests of Contents' lookup order: the 4DLive folder, then the app's files folder, and the
 * experience file's fallback name.
 */
package com.dalvezo.fdlive.f1;

import android.content.Context;
import android.content.ContextWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ContentsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * createNewFile returns false when the file already exists, so the assertion also fails if an
     * earlier step left a file with that name.
     */
    private File create(File dir, String name) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        assertTrue(file.createNewFile());
        return file;
    }

    @Test
    public void findsEachFileIn4DLiveThenInTheAppFilesFolder() throws Exception {
        File appFiles = context.getExternalFilesDir(null);
        // ROOT_DIR is read by name through reflection as a path string, so renaming that field
        // breaks this test.
        File rootDir = new File(ReflectionHelpers.<String>getStaticField(Contents.class, "ROOT_DIR"));
        // With no file in either folder, the lookup still returns the path in the app folder
        // rather than null, so callers can get a File that does not exist yet.
        assertEquals(new File(appFiles, "intro.mp4"), Contents.getIntroFile(context));

        assertEquals(create(appFiles, "intro.mp4"), Contents.getIntroFile(context));
        assertEquals(create(appFiles, "graph.mp4"), Contents.getGraphFile(context));
        assertEquals(create(appFiles, "location.mp4"), Contents.getLocationFile(context));

        // A copy in the root folder wins over the one already in the app folder. It is deleted in
        // finally so it cannot change later lookups, even when the assertion fails.
        File inRoot = create(rootDir, "intro.mp4");
        try {
            assertEquals(inRoot, Contents.getIntroFile(context));
        } finally {
            inRoot.delete();
        }
    }

    @Test
    public void anUnavailableSecondVolumeFallsBackToTheAppFilesFolder() {
        File appFiles = context.getExternalFilesDir(null);
        // The second volume is reported as null, which Android returns for a volume that is not
        // mounted; the lookup must skip that entry rather than fail.
        Context unmounted = new ContextWrapper(context) {
            @Override
            public File[] getExternalFilesDirs(String type) {
                return new File[] {appFiles, null};
            }
        };
        assertEquals(new File(appFiles, "intro.mp4"), Contents.getIntroFile(unmounted));
    }

    @Test
    public void experienceFallsBackToTheA90File() throws Exception {
        File appFiles = context.getExternalFilesDir(null);
        File a90 = create(appFiles, "experience_A90.mp4");
        // At first only the A90 name exists, so it is returned; once experience.mp4 exists too,
        // that name takes precedence.
        assertEquals(a90, Contents.getExperienceFile(context));
        assertEquals(create(appFiles, "experience.mp4"), Contents.getExperienceFile(context));
    }
}
