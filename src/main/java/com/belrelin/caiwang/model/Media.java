/*
 * User media item whose Lombok equals and hashCode compare all five fields, not only id.
 */
package com.belrelin.caiwang.model;

import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * 用户图片或视频
 */
@Getter
@EqualsAndHashCode
public class Media {
    private int id;
    private String title;
    private String image;
    private String video;
    private String thumbnail;
}
