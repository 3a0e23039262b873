package com.api.applications.boxer.utils;

/**
 * Turns names into names that any file system accepts.
 */
public class Unicode
{
    /**
     * @return the name with each character other than letters, digits, space and ._-() written as
     *         %XXXX, its hexadecimal code; null for null.
     */
    public static String encode(String name)
    {
        if (name == null)
        {
            return null;
        }
        StringBuilder encoded = new StringBuilder();
        for (char c : name.toCharArray())
        {
            if ((c < 128 && Character.isLetterOrDigit(c)) || " ._-()".indexOf(c) >= 0)
            {
                encoded.append(c);
            }
            else
            {
                encoded.append(String.format("%%%04X", (int) c));
            }
        }
        return encoded.toString();
    }
}
