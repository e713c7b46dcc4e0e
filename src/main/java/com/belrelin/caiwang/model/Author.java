/*
 * Author data read from JSON: getters are hand-written while Lombok adds setters, and getAvatar
 * prefixes the stored path with a fixed media host, returning null when no avatar is set.
 */
package com.belrelin.caiwang.model;

import com.google.gson.annotations.SerializedName;

import lombok.Setter;

@Setter
public class Author {
    public int getId() {
        return id;
    }

    public String getNickname() {
        return nickname;
    }

    public boolean isFollowingAuthor() {
        return isFollowingAuthor;
    }

    public boolean isStaff() {
        return isStaff;
    }

    public String getAvatar() {
        if(avatar==null)
            return null;
        return "http://media.example"+avatar;
    }

    private int id;
    private String nickname;
    private String avatar;
    
    @SerializedName("is_following_author")
    private boolean isFollowingAuthor;
    
    @SerializedName("is_staff")
    private boolean isStaff;
}
