/*
 * Three markers compared by identity. The private constructor prevents any further instances, so
 * == checks hold.
 */
package app.assistance;

/** Marker constants, compared by identity. */
final class ResponseKind {
	static final ResponseKind STREAMING = new ResponseKind();
	static final ResponseKind UNARY = new ResponseKind();
	static final ResponseKind ONE_WAY = new ResponseKind();
	
	private ResponseKind() {
	}
}
