/*
 * Holds one comment's uid, author, body, author photo, star count and per-user star map, and turns
 * them into a key-value map for a Firebase Realtime Database write; stored properties with no
 * matching field are ignored when the object is read back.
 */
package com.seltaria.mushroomrecipes;

import com.google.firebase.database.Exclude;
import com.google.firebase.database.IgnoreExtraProperties;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

@IgnoreExtraProperties
public final class CommentData {

    private String uid;

    private String author;

    private String body;

    private String photoUser;

    private int starCount;

    private Map<String, Boolean> stars = new HashMap<>();

    public CommentData(String uid, String author, String body, int previousStars, String photoUser) {
        this.uid = uid;
        this.author = author;
        this.body = body;
        this.photoUser = photoUser;
        this.starCount = previousStars;
    }


    /**
     * Excluded from the database mapping so it is not read as a property. Author is the only value
     * checked, so a null author throws NullPointerException here instead of being written.
     */
    @Exclude
    public final Map<String, Object> toMap() {
        HashMap<String, Object> result = new HashMap<>();
        result.put("uid", uid);
        result.put("author", Objects.requireNonNull(author));
        result.put("body", body);
        result.put("starCount", starCount);
        result.put("stars", stars);
        result.put("photoUser", photoUser);
        return result;
    }
}
