package com.evraro.caseopener3.tools;

import java.util.Locale;

public class StringUtils
{
    /**
     * Uppercases the first character of each word split on single spaces and rejoins the words
     * with single spaces: "hello  world" gives "Hello  World", because the empty word between the
     * two spaces is kept.
     */
    public static String capitalize(String str)
    {
        String[] arr = str.split(" ");
        StringBuilder stringBuilder = new StringBuilder();
        for (String anArr : arr)
        {
            if (anArr.length() > 1)
            {
                stringBuilder.append(anArr.substring(0, 1).toUpperCase()).append(anArr.substring(1, anArr.length()));
            } else
            {
                stringBuilder.append(anArr.toUpperCase());
            }
            stringBuilder.append(" ");
        }

        // Drops the space appended after the last word.
        return stringBuilder.delete(stringBuilder.length() - 1, stringBuilder.length()).toString();
    }

    public static String formatMoney(float value)
    {
        // A null Locale means no localization, so 3.5f prints as "3.50$" with a dot.
        return String.format((Locale) null, "%.2f$", value);
    }

    public static String formatPercent(float value)
    {
        return String.format((Locale) null, "%.2f", value);
    }

    public static String formatSeconds(int value)
    {
        int minutes = value / 60;
        int seconds = value % 60;
        // 125 seconds gives "2:05".
        return String.format((Locale) null, "%d:%02d", minutes, seconds);
    }
}
