package com.ixnonor.crafts.others;

import org.json.JSONArray;

/** One video of the learn-videos list the onboarding page sends. */
public class VideoEntry {
    private String id;
    private String title;
    private String highThumbnail;
    private String lowThumbnail;
    private JSONArray tags;

    public void setId(String id) { this.id = id; }

    public void setTitle(String title) { this.title = title; }

    public void setHighThumbnail(String highThumbnail) { this.highThumbnail = highThumbnail; }

    public void setLowThumbnail(String lowThumbnail) { this.lowThumbnail = lowThumbnail; }

    public void setTags(JSONArray tags) { this.tags = tags; }
}
