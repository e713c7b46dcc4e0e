/*
 * Stores one free-text note per lottery type in the "notepad" SharedPreferences file under the key
 * "note_" plus the type. The single shared instance keeps only the application context, and
 * preferences are looked up again on each call.
 */
package com.belrelin.caiwang.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * 记事本管理：每个彩种一条笔记，保存在本机SharedPreferences中
 */
public class NotepadManager {

    private static final String PREFS_NAME = "notepad";
    private static final String KEY_PREFIX = "note_";

    private static NotepadManager instance;
    private final Context context;

    private NotepadManager(Context context) {
        // Holding the application context keeps the static instance from retaining an Activity.
        this.context = context.getApplicationContext();
    }

    /**
     * The first caller's context creates the instance, and later contexts are ignored.
     */
    public static synchronized NotepadManager getInstance(Context context) {
        if (instance == null) {
            instance = new NotepadManager(context);
        }
        return instance;
    }

    private SharedPreferences prefs() {
        // The platform caches SharedPreferences by name, so fetching them on every call reuses one
        // object.
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    // 读取该彩种的笔记，没有时返回空字符串
    public String loadNote(String lotteryType) {
        // A type with no saved note returns "", and a null type becomes the key "note_null".
        return prefs().getString(KEY_PREFIX + lotteryType, "");
    }

    // 保存该彩种的笔记
    public void saveNote(String lotteryType, String content) {
        // apply updates the in-memory value at once and writes to disk in the background, so a
        // following loadNote already sees the new text.
        prefs().edit().putString(KEY_PREFIX + lotteryType, content).apply();
    }
}
