// Stand-in for the platform's resource manager (stubs/): answers the text itself, formatted with the args.
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String resourceId, String project, Object... args) {
        // This stub ignores resourceId and project, which the platform uses to look up the text
        // per language.
        return args == null || args.length == 0 ? text : String.format(text, args);
    }
}
