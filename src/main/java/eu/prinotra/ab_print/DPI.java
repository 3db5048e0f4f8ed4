/*
 * Holds a horizontal and a vertical resolution as two integers.
 */
package eu.prinotra.ab_print;

public class DPI {

	public int x;
	public int y;

	DPI() {
	}

	DPI(int x, int y) {
		this.x = x;
		this.y = y;
	}

}
