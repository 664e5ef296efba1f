/*
 * Emptiness check for collections in which null counts as empty.
 */
package system.tools;

import java.util.Collection;

public class TList {

    public static boolean isEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }
}
