/*
 * Holds one activity as plain public fields, with nested Author, Fields and Location data.
 * Activities sort by fields.date, earliest first.
 */
package se.zenratix.app.model;

import android.support.annotation.NonNull;

public class Activity implements Comparable<Activity>{
    public int post_id;
    public String post_url;
    public String title;
    public Author author;
    public Fields fields;
    public int attending;
    /**
     * User ids matched against the signed-in user's id by NotificationsFragment's filter.
     */
    public int[] attendees;

    @Override
    public int compareTo(@NonNull Activity another) {
        // Sort by earliest
        if(fields.date == another.fields.date) {
            return 0;
        } else {
            return (fields.date > another.fields.date ? 1 : -1);
        }
    }

    public class Author {
        public String id;
        public String name;
        public String phone;
        public String email;
        public String role;
    }

    public class Fields {
        public Image image;
        public int date;
        public String target;
        public String description;
        public String teaser;
        public Location location;
        /**
         * When true and no user is signed in, NotificationsFragment opens login instead of the
         * activity.
         */
        public boolean locked;
    }

    public class Location {
        public String lat;
        public String lng;
        public String address;
        public String place;
    }
}
