// Stand-in for the Facebook SDK's exception (not the real SDK).
package w4;

public class n_2 extends RuntimeException {
    public n_2(String message) { super(message); }
}
