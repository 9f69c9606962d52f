/*
 * Gson fills these fields by their names, so items, orientation, img_url, link, caption and
 * subcaption must match the JSON keys exactly. A renamed field silently stays null, and items is
 * null when the key is absent.
 */
package com.zennonex.targetone.Model;

import java.util.List;

/**
 * The "content" of a carousel widget in a push, read with Gson: the items in display order and
 * the orientation ("landscape" or portrait).
 */
public class CarouselNotificationDTO {
    public List<item> items;
    String orientation;

    public String getOrientation() {
        return orientation;
    }

    public static class item {
        String img_url;
        String link;
        String caption;
        String subcaption;

        public String getImg_url() {
            return img_url;
        }

        public String getLink() {
            return link;
        }

        public String getCaption() {
            return caption;
        }

        public String getSubcaption() {
            return subcaption;
        }
    }
}
