/*
 * Process-wide static map from string keys to UI objects; setting an existing key replaces its
 * entry, and an unknown key returns null.
 */
package com.belrelin.caiwang;

import java.util.HashMap;
import java.util.Map;

/**
 * UI控制管理类
 */
public class UiControlManagement {

    private static Map<String, Object> uiMap = new HashMap<>();

    public static void setUiControl(String uiControlName, Object uiControl)
    {
        uiMap.put(uiControlName, uiControl);
    }

    public static Object getUiControl(String uiControlName)
    {
        return uiMap.get(uiControlName);
    }

}
