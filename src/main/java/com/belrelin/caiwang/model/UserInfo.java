/*
 * Holds one user's profile as plain fields that Gson fills from a server JSON response, with a
 * getter and setter for each field. Annotated fields map to snake_case keys; the others are
 * matched by their Java field names. getAvatar is the one method with logic: it turns a stored
 * relative avatar path into an absolute URL.
 */
package com.belrelin.caiwang.model;

import com.google.gson.annotations.SerializedName;

public class UserInfo {
    /**
     * id, username, phone, points and email have no annotation, so Gson matches them to keys with
     * exactly these names.
     */
    private int id;
    private String username;
    @SerializedName("nickname")
    private String nickname;
    private String phone;
    @SerializedName("avatar")
    private String avatar;
    @SerializedName("bio")
    private String bio;
    private int points;
    @SerializedName("is_vip")
    private boolean isVip;
    @SerializedName("vip_expire_date")
    private String vipExpireDate;
    private String email;
    @SerializedName("date_joined")
    private String dateJoined;
    @SerializedName("unread_notifications_count")
    private int unreadNotificationsCount;
    @SerializedName("unread_messages_count")
    private int unreadMessagesCount;
    
    @SerializedName("followers_count")
    private int followersCount;
    
    @SerializedName("following_count")
    private int followingCount;
    
    @SerializedName("is_followed")
    private boolean isFollowed;
    
    @SerializedName("is_staff")
    private boolean isStaff;
    
    @SerializedName("articles_count")
    private int articlesCount;
    
    @SerializedName("checked_in_today")
    private boolean checkedInToday;
    
    public void setArticlesCount(int articlesCount) {
		this.articlesCount = articlesCount;
	}
    
    /**
     * Stores the value as it is. Passing back a value taken from getAvatar keeps it unchanged,
     * because getAvatar returns absolute URLs as they are.
     */
    public void setAvatar(String avatar) {
		this.avatar = avatar;
	}
    
    public void setBio(String bio) {
		this.bio = bio;
	}

    public void setDateJoined(String dateJoined) {
		this.dateJoined = dateJoined;
	}
    
    public void setEmail(String email) {
		this.email = email;
	}
    
    public void setFollowed(boolean followed) {
		isFollowed = followed;
	}
    
    public void setFollowersCount(int followersCount) {
		this.followersCount = followersCount;
	}
    
    public void setFollowingCount(int followingCount) {
		this.followingCount = followingCount;
	}

    public void setId(int id) {
        this.id = id;
    }
    
    public void setNickname(String nickname) {
		this.nickname = nickname;
	}
    
    public void setPhone(String phone) {
		this.phone = phone;
	}

    public void setPoints(int points) {
        this.points = points;
    }
    
    public void setStaff(boolean staff) {
		isStaff = staff;
	}

    public void setUnreadMessagesCount(int unreadMessagesCount) {
		this.unreadMessagesCount = unreadMessagesCount;
	}

    public void setUnreadNotificationsCount(int unreadNotificationsCount) {
		this.unreadNotificationsCount = unreadNotificationsCount;
	}
    
    public void setUsername(String username) {
		this.username = username;
	}
    
    public void setVip(boolean vip) {
		isVip = vip;
	}
    
    public void setVipExpireDate(String vipExpireDate) {
		this.vipExpireDate = vipExpireDate;
	}

    public int getId() {
        return id;
    }

    public String getUsername() {
        return username;
    }
    
    public String getNickname() {
		return nickname;
	}
    
    public String getPhone() {
		return phone;
	}

    public int getPoints() {
        return points;
    }

    public boolean isVip() {
        return isVip;
    }

    public String getVipExpireDate() {
        return vipExpireDate;
    }
    
    public String getEmail() {
		return email;
	}

    public String getDateJoined() {
        return dateJoined;
    }

    public int getUnreadNotificationsCount() {
        return unreadNotificationsCount;
    }

    public int getUnreadMessagesCount() {
        return unreadMessagesCount;
    }
    
    public int getFollowersCount() {
        return followersCount;
    }
    
    public int getFollowingCount() {
        return followingCount;
    }
    
    public boolean isFollowed() {
        return isFollowed;
    }
    
    public boolean isStaff() {
        return isStaff;
    }
    
    public int getArticlesCount() {
        return articlesCount;
    }
    
    public String getBio() {
        return bio;
    }
    
    public boolean isCheckedInToday() {
        return checkedInToday;
    }
    
    /**
     * Like the other setters, this changes only this object; nothing here sends the value
     * anywhere.
     */
    public void setCheckedInToday(boolean checkedInToday) {
        this.checkedInToday = checkedInToday;
    }

    /**
     * 获取用户头像完整URL
     */
    public String getAvatar() {
        if (avatar == null || avatar.isEmpty()) {
            return null;
        }
        
        // 如果已经是完整URL，直接返回
        if (avatar.startsWith("http://") || avatar.startsWith("https://")) {
            return avatar;
        }
        
        // 构建完整URL
        String baseUrl = "http://images.example";
        return baseUrl + avatar;
    }
}
