/*
 * Plain data carrier for one cash operation posted to the cash-op endpoint.
 */
package eu.prinotra.ab_print;

import java.math.BigDecimal;
import java.util.Date;

public class CashOperation {
	public int cashOpId;
	public String type;
	public String currency;
	public BigDecimal amount;
	public Date timestamp;
	public int slipId;
}
