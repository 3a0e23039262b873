package com.api.applications.boxer.utils;

import com.api.framework.applications.BaseApplication;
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

    private static BoxerUtil s_Instance = new BoxerUtil();

    public static BoxerUtil getSharedInstance()
    {
        return s_Instance;
    }

    /**
     * @return the running product's data folder, under the start argument datadir or else the
     *         folder .boxer in the user's home.
     */
    private File _getProductDataDir()
    {
        File root = new File(System.getProperty("boxer.datadir", Platform.getHomeDir() + File.separator + ".boxer"));
        return new File(root, BaseApplication.getInstance().getApplicationFolderName());
    }

    /**
     * @return the folder shared by every user of this product. When missing it is created with the
     *         factory contents of the application folder's shared folder, as an installer would.
     */
    public String getUserAppDataDir_shared()
    {
        File shared = new File(_getProductDataDir(), "shared");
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
     * @return true when the text holds a character that file names may not hold.
     */
    public boolean containsSpecialCharacters(String text)
    {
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
            if (file != null && file.exists() && !file.delete())
            {
                System.out.println("Cannot delete " + file);
            }
        }
    }

    private void _copyFolder(Path from, Path to)
    {
        if (!Files.isDirectory(from))
        {
            return;
        }
        try (Stream<Path> paths = Files.walk(from))
        {
            for (Path path : (Iterable<Path>) paths::iterator)
            {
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
            System.out.println("Cannot copy the factory contents " + from + ": " + e.getMessage());
        }
    }

    private String _mkdirs(File folder)
    {
        folder.mkdirs();
        return folder.getAbsolutePath();
    }
}
