/*
 * Article record filled from JSON, where most field names match the JSON keys directly and a few
 * are remapped with @SerializedName. Lombok generates getters and setters, and equals and hashCode
 * compare only id because just that field is marked for inclusion. Nested types hold the category,
 * image and video attachments and a draw result; Images and Videos prefix a fixed media host to
 * the stored path.
 */
package com.belrelin.caiwang.model;

import com.google.gson.annotations.SerializedName;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;

@Getter
@Setter
@EqualsAndHashCode(onlyExplicitlyIncluded = true)
public class Article {
    @Getter
    @Setter
    public static class Category{
        private int id;
        private String name;
        private String description;
        private String lottery_type;
    }

    public static class Images{
        int id;
        String image;

        public int getId() {
            return id;
        }

        public String getImage() {
            // A null path is not checked, so it yields the prefix followed by the text null.
            return "http://media.example"+image;
        }
    }

    public static class Videos{
        int id;
        String video;

        public int getId() {
            return id;
        }

        public String getVideo() {
            return "http://media.example"+video;
        }
    }

    @Getter
    @Setter
    public static class LotteryDrawResult{
        private String lotteryDrawNum;
        private String lotteryDrawResult;
        private String lotteryDrawTime;
        private String total;
    }

    /**
     * Two articles with the same id are equal even if every other field differs.
     */
    @EqualsAndHashCode.Include
    private int id;
    private String title;
    private String content;
    private Author author;
    private String author_name;
    private String author_avatar;
    private Category category;
    private String category_name;
    private String status;
    private String status_display;
    private boolean is_status_enabled;
    private String review_comment;
    private int reviewed_by;
    private String reviewed_at;
    private boolean is_vip_only;
    private int points_required;
    private int views;
    private String created_at;
    private String updated_at;
    private Images[] images;
    private Videos[] videos;
    private boolean has_read;
    private int likes_count;
    private boolean is_liked;
    @SerializedName("is_author")
    private boolean is_author;
    private String issueNumber;
    private LotteryDrawResult lotteryDrawResult;
    private String points_sufficient;
    private String content_visible;
    @SerializedName("comments_count")
    private int commentsCount;
    
    @SerializedName("is_following_author")
    private boolean isFollowingAuthor;
    
    /**
     * Written by hand; Lombok then skips generating a getter of the same name.
     */
    public boolean isFollowingAuthor() {
        return isFollowingAuthor;
    }
}
