/*
 * Declares three constant int arrays, which a static initializer fills once when the class loads.
 */
package androidx.core;

public final class R$styleable
{
    public static final int[] a;
    public static final int[] b;
    public static final int[] c;
    
    static {
        a = new int[] { 2130903059, 2130903060, 2130903061, 2130903062, 2130903063, 2130903064, 2130903065, 2130903066 };
        b = new int[] { 16844082, 16844083, 16844095, 16844143, 16844144, 2130903058, 2130903067, 2130903068, 2130903069, 2130903120 };
        // Each value in c also appears in a or b: 2130903065 and 2130903066 are in a, and
        // 2130903068 is in b.
        c = new int[] { 2130903065, 2130903066, 2130903068 };
    }
}
