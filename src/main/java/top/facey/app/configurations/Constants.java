/*
 * Holds the string keys for the settings kept in SharedPreferences, as SettingsActivity reads and
 * writes them, plus the backend address and a folder name.
 */
package top.facey.app.configurations;

public class Constants {
    /**
     * The backend's base address: the JVM system property "api.url" when set, read once when
     * this class is first used.
     */
    public final static String API_URL = System.getProperty("api.url", "https://api.photoapp.example/v1");
    public final static String EFFECT = "effect";
    /**
     * These values are storage keys: changing one orphans anything saved under the old key, and
     * readers then fall back to their defaults.
     */
    public final static String MAX_PHOTOS_TEXT = "max_photos";
    public final static String MIN_FACES_TEXT = "min_faces";
    public final static String MAX_FACES_DETECTED = "max_faces_detected";
    public final static String DELAY = "delay";
    public final static String FACE_MODE = "face_node";
    public final static String FACE_DETECTION = "face_detection";
    public final static String CAMERA_ID = "camera_id";
    public final static String FOLDER_TO_SAVE = "Facey Camera";
    public final static String VIBRO = "vibro";
    public final static String SOUND = "sound";
    public final static String AUTH_TOKEN = "token";
    public final static String IS_LOGIN = "is_facebook_login";
    public final static String USE_GPS = "use_gps";

}
