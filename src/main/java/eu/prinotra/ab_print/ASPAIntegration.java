/*
 * Turns a cash operation into a small XML ticket file in outputDir, one file per slip and kind of
 * amount. CreateCashOp maps the type code to an element name and a sign, validates amount and
 * currency, and returns an error message or null on success. I/O failures are thrown rather than
 * returned.
 */
package eu.prinotra.ab_print;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.SimpleDateFormat;

class ASPAIntegration {

	public boolean enabled;
	public String outputDir = "";

	public ASPAIntegration() {
	}

	public String CreateCashOp(CashOperation op) throws IOException {
		String what;
		BigDecimal amount;

		switch (op.type) {
		case "n":
			what = "TotalStake";
			amount = op.amount;
			break;
		case "W":
			what = "PayoutAmount";
			amount = op.amount.negate();
			break;
		case "R":
			what = "CanceledAmount";
			amount = op.amount.negate();
			break;
		default:
			return "invalid cash-op type";
		}

		// After the sign flip every valid amount is positive: a W op of -5.00 becomes 5.00 and
		// passes, while a W op of 5.00 becomes -5.00 and is rejected; zero is rejected for every
		// type.
		if (amount.signum() != 1) {
			return "invalid amount value, must be positive for pay-in (n) and negative for pay-out (W,R) operations";
		}

		if (!op.currency.equals("EUR")) {
			return "invalid currency, only EUR is supported";
		}

		// Writing the same slip and type again overwrites the earlier file.
		String fileName = "ab-print-aspa-" + op.slipId + "-" + what + ".xml";

		PrintWriter w = new PrintWriter(outputDir + File.separator + fileName, "UTF-8");

		w.println("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		w.println("<Ticket>");
		w.printf("\t<TID>%d</TID>\n", op.slipId);
		// Amount in cents, so 12.34 becomes 1234; UNNECESSARY throws ArithmeticException when the
		// value has more than two decimals, such as 1.234.
		w.printf("\t<%s>%s</%s>\n", what, amount.scaleByPowerOfTen(2).setScale(0, RoundingMode.UNNECESSARY).toPlainString(), what);
		w.printf("\t<Timestamp>%s</Timestamp>\n", new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(op.timestamp));
		w.println("</Ticket>");

		w.close();

		return null;
	}

}
