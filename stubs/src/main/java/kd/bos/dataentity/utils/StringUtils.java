// Stand-in for the platform's string utilities (stubs/): hands on to commons-lang3.
package kd.bos.dataentity.utils;

public class StringUtils {

    public static boolean isNotEmpty(String text) {
        return org.apache.commons.lang3.StringUtils.isNotEmpty(text);
    }

    public static boolean isBlank(String text) {
        return org.apache.commons.lang3.StringUtils.isBlank(text);
    }
}
