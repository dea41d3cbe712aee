// 宿主平台（kd.bos）的替身：多语言资源，直接给出原文
package kd.bos.dataentity.resource;

public class ResManager {

    /**
     * Ignores resourceId and args and returns the text as given.
     */
    public static String loadKDString(String text, String resourceId, String systemType, Object... args) {
        return text;
    }
}
