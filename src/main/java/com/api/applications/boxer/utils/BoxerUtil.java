/*
 * Works out where the program keeps its data. A root folder, from the boxer.datadir system
 * property or .boxer in the home folder, holds one folder per product, which holds a shared folder
 * and one folder per user name. The getters create their folders on demand, and the shared folder
 * is filled once from the application's factory copy. Alongside are helpers for characters that
 * file names may not hold, for deleting files, for aligning two clocks in different time zones and
 * for decimal rounding. The instance methods go through the one instance from getSharedInstance,
 * made when the class loads.
 */
package com.api.applications.boxer.utils;

import com.api.framework.applications.BaseApplication;
import com.api.framework.util.Debug;
import com.api.framework.util.Platform;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

/**
 * The user's data folders and the log file of the running program.
 */
public class BoxerUtil
{
    /**
     * Characters that file names and annotations may not hold.
     */
    private static final String SPECIAL_CHARACTERS = "\\/:*?\"<>|";

    /**
     * Time zones differ by whole quarter hours.
     */
    private static final long QUARTER_HOUR_MS = 15L * 60 * 1000;

    private static BoxerUtil s_Instance = new BoxerUtil();

    public static BoxerUtil getSharedInstance()
    {
        return s_Instance;
    }

    /**
     * @return the running product's data folder.
     */
    private File _getProductDataDir()
    {
        return getProductDataDir(BaseApplication.getInstance().getApplicationFolderName());
    }

    /**
     * @return the data folder of the product of the folder name, under the start argument datadir
     *         or else the folder .boxer in the user's home.
     */
    public File getProductDataDir(String folderName)
    {
        // The property is read on every call, so a value set after start moves the folders found
        // later as well.
        File root = new File(System.getProperty("boxer.datadir", Platform.getHomeDir() + File.separator + ".boxer"));
        return new File(root, folderName);
    }

    /**
     * @return the folder shared by every user of this product. When missing it is created with the
     *         factory contents of the application folder's shared folder, as an installer would.
     */
    public String getUserAppDataDir_shared()
    {
        File shared = new File(_getProductDataDir(), "shared");
        // Copied only when the folder does not exist yet; once it exists, even after a copy that
        // failed part way, the factory contents are not copied again.
        if (!shared.exists())
        {
            _copyFolder(new File(Platform.getApplicationDir(), "shared").toPath(), shared.toPath());
        }
        return _mkdirs(shared);
    }

    /**
     * @return the current user's own folder of this product, created when missing.
     */
    public String getUserAppDataDir_personal()
    {
        // One folder per login name from user.name, so the users of one machine keep separate
        // files.
        return _mkdirs(new File(_getProductDataDir(), System.getProperty("user.name")));
    }

    /**
     * @return the log file that Debug writes to.
     */
    public String getFullLogFileName()
    {
        return new File(getUserAppDataDir_personal(), BaseApplication.getInstance().getApplicationFolderName() + ".log").getAbsolutePath();
    }

    /**
     * @return the places to look for the outside program, in order: the program in each folder the
     *         settings name (relative folders under the application folder), then in the
     *         application's bin folder.
     */
    public String[] getProgramPath(String programName)
    {
        java.util.List<String> paths = new java.util.ArrayList<>();
        for (String folder : com.api.applications.boxer.config.BoxerConfigEngine.getSharedInstance().getBoxerApplicationConfigInfo()
            .getProgramFolders())
        {
            File dir = new File(folder);
            // Example: a folder "tools" becomes the program in the tools folder of the application
            // folder; an absolute folder is used as given. The settings folders come first and the
            // bin folder is the last place.
            paths.add(new File(dir.isAbsolute() ? dir : new File(Platform.getApplicationDir(), folder), programName).getAbsolutePath());
        }
        paths.add(new File(new File(Platform.getApplicationDir(), "bin"), programName).getAbsolutePath());
        return paths.toArray(new String[0]);
    }

    /**
     * @return true when the text holds a character that file names may not hold.
     */
    public boolean containsSpecialCharacters(String text)
    {
        // chars() yields each UTF-16 unit as an int, which indexOf looks up directly.
        return text.chars().anyMatch(c -> SPECIAL_CHARACTERS.indexOf(c) >= 0);
    }

    /**
     * @return the text with each character that file names may not hold replaced.
     */
    public String replaceSpecialCharacters(String text, String replacement)
    {
        StringBuilder result = new StringBuilder();
        for (char c : text.toCharArray())
        {
            // Example: "a/b:c" with replacement "_" gives "a_b_c"; the replacement may be empty or
            // longer than one character.
            result.append(SPECIAL_CHARACTERS.indexOf(c) >= 0 ? replacement : String.valueOf(c));
        }
        return result.toString();
    }

    /**
     * Deletes the files; a file that cannot be deleted is logged.
     */
    public void deleteFiles(File[] files)
    {
        for (File file : files)
        {
            // Null entries and files already gone are skipped without a warning.
            if (file != null && file.exists() && !file.delete())
            {
                Debug.warn(this, "Cannot delete " + file);
            }
        }
    }

    /**
     * The correction to add to times of a clock that may run in another time zone (the
     * instrument's image time stamps) to get times of the reference clock: the difference of the
     * two times of about the same moment, rounded to whole quarter hours. Besides the zone
     * difference the two times must be less than 7.5 minutes apart; 0 when the clocks share a
     * zone.
     *
     * @param time_ms      a time of the other clock, in ms since 1970
     * @param reference_ms the reference clock's time of about the same moment, in ms since 1970
     * @return the correction, in ms
     */
    public static long timeZoneCorrection(long time_ms, long reference_ms)
    {
        // Example: the reference time minus the other is 1 h 2 min, 3,720,000 ms; divided by
        // 900,000 that is 4.13, rounded to 4, so the correction is 3,600,000 ms. A skew of 8
        // minutes would round to one more quarter hour.
        return Math.round((double) (reference_ms - time_ms) / QUARTER_HOUR_MS) * QUARTER_HOUR_MS;
    }

    private void _copyFolder(Path from, Path to)
    {
        if (!Files.isDirectory(from))
        {
            return;
        }
        try (Stream<Path> paths = Files.walk(from))
        {
            // Files.walk yields a folder before what it holds, starting with from itself, so every
            // target folder exists before files are copied into it.
            for (Path path : (Iterable<Path>) paths::iterator)
            {
                // The relative part is resolved as a string, in the file system of the target.
                Path target = to.resolve(from.relativize(path).toString());
                if (Files.isDirectory(path))
                {
                    Files.createDirectories(target);
                }
                else
                {
                    Files.copy(path, target, StandardCopyOption.REPLACE_EXISTING);
                }
            }
        }
        catch (IOException e)
        {
            // One failing file ends the whole copy; what was copied before it stays.
            Debug.warn(this, "Cannot copy the factory contents " + from, e);
        }
    }

    private String _mkdirs(File folder)
    {
        folder.mkdirs();
        return folder.getAbsolutePath();
    }

    /**
     * @return the value rounded half up to the number of decimals, for example 0.125 to 2
     *         decimals gives 0.13.
     */
    public static double round(double value, int decimals)
    {
        // BigDecimal.valueOf goes through the double's shortest decimal text, so 2.675 rounds to
        // 2.68; new BigDecimal(2.675) would hold the binary value just below it and give 2.67.
        return java.math.BigDecimal.valueOf(value).setScale(decimals, java.math.RoundingMode.HALF_UP).doubleValue();
    }
}
