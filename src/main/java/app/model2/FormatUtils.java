/*
 * Formats messages by replacing %s placeholders with arguments converted leniently to strings.
 * Also exposes a null-or-empty string check that delegates to StringChecks.
 */
package app.model2;

import java.util.logging.Level;
import java.util.logging.Logger;

public final class FormatUtils {
    /**
     * Works in two passes. First, every argument in objArr is replaced by its string form, which
     * overwrites the caller's array when one is passed directly. Then each %s in str, left to
     * right, takes the next argument. For example, format("a=%s b=%s", 1) gives "a=1 b=%s", and
     * format("x=%s", 1, 2) gives "x=1 [2]".
     */
    public static String format(String str, Object... objArr) {
        int i = 0;
        int i2 = 0;
        int length;
        while (true) {
            length = objArr.length;
            if (i2 >= length) {
                break;
            }
            Object obj = objArr[i2];
            String str2 = "null";
            if (obj != null) {
                try {
                    str2 = obj.toString();
                } catch (Exception e) {
                    String obj2 = obj.getClass().getName();
                    StringBuilder sb = new StringBuilder(obj2.length() + 1 + String.valueOf(Integer.toHexString(System.identityHashCode(obj))).length());
                    sb.append(obj2);
                    sb.append('@');
                    sb.append(Integer.toHexString(System.identityHashCode(obj)));
                    String sb2 = sb.toString();
                    Logger logger = Logger.getLogger("com.google.common.base.Strings");
                    Level level = Level.WARNING;
                    String valueOf = String.valueOf(sb2);
                    logger.logp(level, "com.google.common.base.Strings", "lenientToString", valueOf.length() != 0 ? "Exception during lenientFormat for ".concat(valueOf) : new String("Exception during lenientFormat for "), e);
                    String name = e.getClass().getName();
                    StringBuilder sb3 = new StringBuilder(name.length() + 9 + sb2.length());
                    sb3.append("<");
                    sb3.append(sb2);
                    sb3.append(" threw ");
                    sb3.append(name);
                    sb3.append(">");
                    str2 = sb3.toString();
                }
            }
            objArr[i2] = str2;
            i2++;
        }
        // The capacity estimate allows 16 characters per argument on top of the template length.
        StringBuilder sb4 = new StringBuilder((length * 16) + str.length());
        int i3 = 0;
        int length2;
        while (true) {
            length2 = objArr.length;
            if (i >= length2) {
                break;
            }
            int indexOf = str.indexOf("%s", i3);
            if (indexOf == -1) {
                // When the template runs out of %s, the remaining arguments are appended after the
                // text as " [a, b]".
                break;
            }
            sb4.append(str, i3, indexOf);
            sb4.append(objArr[i]);
            i++;
            i3 = indexOf + 2;
        }
        sb4.append(str, i3, str.length());
        if (i < length2) {
            sb4.append(" [");
            sb4.append(objArr[i]);
            for (int i4 = i + 1; i4 < objArr.length; i4++) {
                sb4.append(", ");
                sb4.append(objArr[i4]);
            }
            sb4.append(']');
        }
        return sb4.toString();
    }

    public static boolean isNullOrEmpty(String str) {
        return StringChecks.isNullOrEmpty(str);
    }
}
