// Stand-in for the platform's string utilities (stubs/): hands on to commons-lang3.
package kd.bos.util;

public class StringUtils {

    public static boolean isEmpty(String text) {
        return org.apache.commons.lang3.StringUtils.isEmpty(text);
    }
}
