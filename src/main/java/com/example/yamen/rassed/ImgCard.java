package com.example.yamen.rassed;

/**
 * One entry of a report's media list: the picture's link and its type, "i" for a photo or "v"
 * for a video thumbnail.
 */
public class ImgCard {
    public String link;
    String type;

    public ImgCard(String link, String type) {
        this.link = link;
        this.type = type;
    }

    public String gettype() {
        return type;
    }
}
