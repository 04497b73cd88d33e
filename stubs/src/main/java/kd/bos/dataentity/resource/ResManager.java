/* Stand-in for the host platform, which is not to be had here. */
package kd.bos.dataentity.resource;

public class ResManager {
    /** Returns the text it is given; the host would look it up by key in the project's resources. */
    public static String loadKDString(String text, String key, String project, Object... args) {
        return text;
    }
}
