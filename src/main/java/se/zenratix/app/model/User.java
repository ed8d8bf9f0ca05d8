package se.zenratix.app.model;

/**
 * Id and auth key that WebviewFragment sends as the X-User-Id and X-Auth-Key headers.
 */
public class User {
    public String user_id;
    public String auth_key;
}
