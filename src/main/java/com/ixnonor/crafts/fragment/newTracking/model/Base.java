package com.ixnonor.crafts.fragment.newTracking.model;

import java.util.List;

/** The stories server's answer: home.stories[i].pages[j].texts[k] (read with Gson). */
public class Base {
    private Home home;

    public Home getHome() { return home; }

    public static class Home {
        private List<Story> stories;

        public List<Story> getStories() { return stories; }
    }

    public static class Story {
        private List<Page> pages;

        public List<Page> getPages() { return pages; }
    }

    public static class Page {
        private String topImageUrl;
        private String bottomImageUrl;
        private String backgroundColor;
        private String textColor;
        private List<Text> texts;

        public String getTopImageUrl() { return topImageUrl; }

        public String getBottomImageUrl() { return bottomImageUrl; }

        public String getBackgroundColor() { return backgroundColor; }

        public String getTextColor() { return textColor; }

        public List<Text> getTexts() { return texts; }
    }

    public static class Text {
        private String text;
        private boolean bold;

        public String getText() { return text; }

        public boolean getBold() { return bold; }
    }
}
