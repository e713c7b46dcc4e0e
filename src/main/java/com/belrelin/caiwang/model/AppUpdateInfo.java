/*
 * Holds the data part of the update-check reply; Gson fills it through the snake_case keys and
 * Lombok adds only getters.
 */
package com.belrelin.caiwang.model;

import com.google.gson.annotations.SerializedName;

import lombok.Getter;

/**
 * 应用更新信息（检查更新接口的 data 部分）
 */
@Getter
public class AppUpdateInfo {
    @SerializedName("version_code")
    private int versionCode;
    @SerializedName("version_name")
    private String versionName;
    @SerializedName("release_notes")
    private String releaseNotes;
    @SerializedName("force_update")
    private boolean forceUpdate;
    @SerializedName("download_url")
    private String downloadUrl;
}
