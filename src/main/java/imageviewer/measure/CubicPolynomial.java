package imageviewer.measure;

/**
 * This class implements a polynomial consisting of 
 * constant, linear, quadratic and cubic elements.
 */
class CubicPolynomial {
	private double constant;
	private double linear;
	private double quadratic;
	private double cubic;
	final PolylineRoi owner;

	protected CubicPolynomial(PolylineRoi p, double constant, double linear, double quadratic, double cubic) {
		this.owner		= p;
		this.constant	= constant;
		this.linear		= linear;
		this.quadratic	= quadratic;
		this.cubic		= cubic;        
	}


	/**
	 * Calculates cubic*x^3 + quadratic*x^2 + linear*x + constant
	 */
	protected float evaluate(double x) {
		return (float)(((cubic * x + quadratic) * x + linear) * x + constant);
	}
}
