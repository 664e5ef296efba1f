/*
 * Sign test for BigDecimal values: null is never positive, and zero passes only when zeroAllowed
 * is true.
 */
package system.tools;

import java.math.BigDecimal;

public class TMath {

    public static boolean isPositive(BigDecimal d, boolean zeroAllowed) {
        return d != null && (zeroAllowed ? d.signum() >= 0 : d.signum() > 0);
    }
}
