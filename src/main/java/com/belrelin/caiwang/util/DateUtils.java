/*
 * Turns server time strings into Date objects and reformats them for display. parseServerDate
 * tries each pattern in SERVER_PATTERNS in turn. formatFullDateTime builds on it and falls back to
 * the raw input.
 */
package com.belrelin.caiwang.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 服务器时间的解析与格式化
 */
public class DateUtils {

    /**
     * 服务器可能返回的时间格式，依次尝试：带时区的 ISO 8601、不带时区的 ISO 8601、空格分隔
     */
    private static final String[] SERVER_PATTERNS = {
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd HH:mm:ss"
    };

    /**
     * 解析服务器时间，无法解析时返回 null
     */
    public static Date parseServerDate(String dateString) {
        // A null input returns null before any pattern is tried.
        if (dateString == null) {
            return null;
        }
        // The order matters. SimpleDateFormat.parse(String) may stop before the end of the text,
        // so the zoned pattern has to come first. Otherwise a string carrying an offset could
        // match the plain ISO pattern and be read as local time with the offset ignored.
        for (String pattern : SERVER_PATTERNS) {
            try {
                // A new formatter is created on every call, so no SimpleDateFormat state is shared
                // between threads.
                return new SimpleDateFormat(pattern, Locale.CHINA).parse(dateString);
            } catch (ParseException ignored) {
                // 尝试下一种格式
            }
        }
        return null;
    }

    /**
     * 格式化为 "yyyy-MM-dd HH:mm"；无法解析时原样返回
     */
    public static String formatFullDateTime(String dateString) {
        Date date = parseServerDate(dateString);
        if (date == null) {
            // Null becomes an empty string. Unparseable text is returned unchanged.
            return dateString == null ? "" : dateString;
        }
        // Drops the seconds and formats the time in the device's default time zone.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(date);
    }
}
