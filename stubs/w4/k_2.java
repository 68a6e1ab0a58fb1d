// Stand-in for the Facebook SDK's result callback (not the real SDK).
package w4;

public interface k_2<T> {
    void onCancel();
    void onError(n_2 error);
    void onSuccess(T result);
}
