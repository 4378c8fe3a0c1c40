// Stand-in for the platform's resource manager: gives the Chinese source text.
package kd.bos.dataentity.resource;

public class ResManager {
    public static String loadKDString(String text, String resId, String project, Object... args) {
        return args == null || args.length == 0 ? text : java.text.MessageFormat.format(text, args);
    }
}
