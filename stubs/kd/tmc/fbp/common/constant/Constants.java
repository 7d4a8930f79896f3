package kd.tmc.fbp.common.constant;

import java.math.BigDecimal;

/** Stand-in for the treasury base library's Constants: the shared numeric constants. */
public class Constants {

    public static final BigDecimal ONE_HUNDRED = new BigDecimal(100);

    public static final BigDecimal ONE = BigDecimal.ONE;
}
