/* Stand-in for the tuple-space server the binding talks to (a host that cannot be had here). */
package tuplespace;

/** Called with each tuple written on the scope and template it listens to. */
public interface TupleListener {

	void written(String tuple);
}
