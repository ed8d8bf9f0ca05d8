package se.zenratix.app.model;

/**
 * Describes a content page: bar and page titles, a screen string, a URL, a top image and a
 * sequence of body blocks. Each Body carries a type string alongside optional text, list, image
 * and button fields.
 */
public class Page {
    public String bar_title;
    public String title;
    public String screen;
    public String url;
    public Image top_image;
    public Body[] body;

    public class Body {
        public String type;

        public String text;

        public String list_style;
        public String[] list_values;

        public String subtitle;
        public Image image;

        public String button_title;
        public String button_url;
    }
}
