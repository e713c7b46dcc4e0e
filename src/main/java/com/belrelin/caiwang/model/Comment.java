/*
 * Holds one comment parsed from JSON. Gson fills the private fields by name, so JSON keys match
 * the snake_case field names except where @SerializedName gives the key. A comment nests its
 * author, an optional Parent summary of the comment it answers, a Replies page and an array of
 * Images. The Item entries in Replies reuse both Replies and Parent, so replies can nest as deep
 * as the JSON supplies. Only the top-level Comment overrides equals and hashCode; Parent, Item and
 * Images keep identity equality.
 */
package com.belrelin.caiwang.model;

import com.google.gson.annotations.SerializedName;

public class Comment {
    private int id;
    private int article;
    private Author author;
    private String content;
    private Parent parent;
    private String created_at;
    private String updated_at;
    private Replies replies;
    private int likes_count;
    private boolean is_liked;
    /**
     * The key named here is the same as the field name, so the annotation does not change which
     * JSON key is read.
     */
    @SerializedName("is_author")
    private boolean is_author;
    private boolean is_hot;
    private String display_time;
    /**
     * The JSON key ip_location is stored in the camelCase field ipLocation; changing the
     * annotation value, not the field name, changes which key is read.
     */
    @SerializedName("ip_location")
    private String ipLocation;
    private Images[] images;

    /**
     * Returning true for any Comment lets equals ask the other object whether it accepts this one,
     * so a subclass that overrides canEqual to narrow the match keeps equals symmetric.
     */
    protected boolean canEqual(Object o) {
        return o instanceof Comment;
    }

    // Comments are identified by id only
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof Comment)) {
            return false;
        }
        Comment comment = (Comment) o;
        // The check runs on the other object, so a subclass that refuses plain Comments also makes
        // a plain Comment refuse it, and comparing in either direction gives the same answer.
        if (!comment.canEqual(this)) {
            return false;
        }
        return getId() == comment.getId();
    }

    @Override
    public int hashCode() {
        // Derived from id alone to agree with equals: two comments with id 7 both hash to 66,
        // whatever their other fields hold.
        return 59 + getId();
    }

    public void setArticle(int article) {
        this.article = article;
    }

    public void setAuthor(Author author) {
        this.author = author;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setCreated_at(String created_at) {
        this.created_at = created_at;
    }

    public void setDisplay_time(String display_time) {
        this.display_time = display_time;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setImages(Images[] images) {
        this.images = images;
    }

    public void setIpLocation(String ipLocation) {
        this.ipLocation = ipLocation;
    }

    public void setLikes_count(int likes_count) {
        this.likes_count = likes_count;
    }

    public void setParent(Parent parent) {
        this.parent = parent;
    }

    public void setReplies(Replies replies) {
        this.replies = replies;
    }

    public void setUpdated_at(String updated_at) {
        this.updated_at = updated_at;
    }

    /**
     * Gson writes the is_author field directly, so this setter and its name play no part in
     * parsing.
     */
    public void set_author(boolean is_author) {
        this.is_author = is_author;
    }

    public void set_hot(boolean is_hot) {
        this.is_hot = is_hot;
    }

    public void set_liked(boolean is_liked) {
        this.is_liked = is_liked;
    }

    public int getId() {
        return id;
    }

    public int getArticle() {
        return article;
    }

    public Author getAuthor() {
        return author;
    }

    public String getContent() {
        return content;
    }

    public Parent getParent() {
        return parent;
    }

    public String getCreated_at() {
        return created_at;
    }

    public String getUpdated_at() {
        return updated_at;
    }

    public Replies getReplies() {
        return replies;
    }

    public int getLikes_count() {
        return likes_count;
    }

    public boolean is_liked() {
        return is_liked;
    }

    public boolean is_author() {
        return is_author;
    }

    public boolean is_hot() {
        return is_hot;
    }

    public String getDisplay_time() {
        return display_time;
    }

    public String getIpLocation() {
        return ipLocation;
    }

    public Images[] getImages() {
        return images;
    }

    /**
     * Parent carries only the id, content, author and display time of the comment being answered,
     * not its replies, likes or images.
     */
    public static class Parent{
        private int id;
        private String content;
        private Author author;
        private String display_time;

        public void setAuthor(Author author) {
            this.author = author;
        }

        public void setContent(String content) {
            this.content = content;
        }

        public void setDisplay_time(String display_time) {
            this.display_time = display_time;
        }

        public void setId(int id) {
            this.id = id;
        }

        public int getId() {
            return id;
        }

        public String getContent() {
            return content;
        }

        public Author getAuthor() {
            return author;
        }

        public String getDisplay_time() {
            return display_time;
        }
    }

    /**
     * Replies holds one page of replies: items is the page, total a count taken from the JSON that
     * need not equal items.length, and has_more a flag read as given.
     */
    public static class Replies{
        private boolean has_more;
        private Item[] items;
        private int total;

        public void setHas_more(boolean has_more) {
            this.has_more = has_more;
        }

        public void setItems(Item[] items) {
            this.items = items;
        }

        public void setTotal(int total) {
            this.total = total;
        }

        public Item[] getItems() {
            return items;
        }

        public int getTotal() {
            return total;
        }

        public boolean isHas_more() {
            return has_more;
        }

        /**
         * Item mirrors Comment but has no is_author flag and no equals or hashCode override, so
         * two Items with the same id are still unequal objects.
         */
        public static class Item{

            private int id;
            private int article;
            private Author author;
            private String content;
            private String created_at;
            private String updated_at;
            private Replies replies;
            private int likes_count;
            private boolean is_liked;
            private boolean is_hot;
            private Parent parent;
            /**
             * Unlike Comment, which keeps display_time in a snake_case field, Item maps the same
             * key to the camelCase field displayTime.
             */
            @SerializedName("display_time")
            private String displayTime;
            @SerializedName("ip_location")
            private String ipLocation;
            private Images[] images;

            public void setArticle(int article) {
                this.article = article;
            }

            public void setAuthor(Author author) {
                this.author = author;
            }

            public void setContent(String content) {
                this.content = content;
            }

            public void setCreated_at(String created_at) {
                this.created_at = created_at;
            }

            public void setDisplayTime(String displayTime) {
                this.displayTime = displayTime;
            }

            public void setId(int id) {
                this.id = id;
            }

            public void setImages(Images[] images) {
                this.images = images;
            }

            public void setIpLocation(String ipLocation) {
                this.ipLocation = ipLocation;
            }

            public void setLikes_count(int likes_count) {
                this.likes_count = likes_count;
            }

            public void setParent(Parent parent) {
                this.parent = parent;
            }

            public void setReplies(Replies replies) {
                this.replies = replies;
            }

            public void setUpdated_at(String updated_at) {
                this.updated_at = updated_at;
            }

            public void set_hot(boolean is_hot) {
                this.is_hot = is_hot;
            }

            public void set_liked(boolean is_liked) {
                this.is_liked = is_liked;
            }

            public int getId() {
                return id;
            }

            public int getArticle() {
                return article;
            }

            public Author getAuthor() {
                return author;
            }

            public String getContent() {
                return content;
            }

            public String getCreated_at() {
                return created_at;
            }

            public String getUpdated_at() {
                return updated_at;
            }

            public Replies getReplies() {
                return replies;
            }

            public int getLikes_count() {
                return likes_count;
            }

            public boolean is_liked() {
                return is_liked;
            }

            public boolean is_hot() {
                return is_hot;
            }

            public Parent getParent() {
                return parent;
            }

            public String getDisplayTime() {
                return displayTime;
            }

            public String getIpLocation() {
                return ipLocation;
            }

            public Images[] getImages() {
                return images;
            }
        }

    }

    /**
     * Fields are package-private; image_id and image_url are mapped onto camelCase fields, while
     * id and order are read under their own names.
     */
    public static class  Images{
        int id ;
        @SerializedName("image_id")
        int imageId ;
        @SerializedName("image_url")
        String imageUrl;

        public int getId() {
            return id;
        }

        public int getImageId() {
            return imageId;
        }

        public String getImageUrl() {
            // A fixed host prefix is prepended on every call and the field keeps the raw path. If
            // the JSON omitted image_url, Java string concatenation gives the prefix followed by
            // the text "null".
            return "http://hycw.example"+imageUrl;
        }

        public int getOrder() {
            return order;
        }

        /**
         * Declared after its getter; field order has no effect on Gson parsing or on getOrder.
         */
        int order ;

    }

}
