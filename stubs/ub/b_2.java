// Stand-in for Play Core's install state listener (not the real SDK).
package ub;

@FunctionalInterface
public interface b_2 {
    void a(a_2 state);
}
