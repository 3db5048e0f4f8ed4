package eu.prinotra.ab_print;

/**
 * A box on the page in millimetres.
 */
public class PageBox {

	public double x;
	public double y;
	public double width;
	public double height;

	PageBox() {
	}

	PageBox(double x, double y, double width, double height) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

}
