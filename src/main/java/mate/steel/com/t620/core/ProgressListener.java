/*
 * Single-method callback that receives progress as an int.
 */
package mate.steel.com.t620.core;

public interface ProgressListener {
    void onProgress(int progress);
}
