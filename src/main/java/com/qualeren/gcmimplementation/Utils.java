package com.qualeren.gcmimplementation;

import android.text.TextUtils;

import java.util.Set;
import java.util.TreeSet;

public class Utils
{
    /**
     * The values in ascending order, joined by ",".
     */
    public static String sortedToString(Set<String> values)
    {
        return TextUtils.join(",", new TreeSet<String>(values));
    }
}
