/*
 * Sets the app's external-storage root folder and its crash and log subfolders, computed once when
 * the interface is initialized.
 */
package mate.steel.com.t620.core;

import android.os.Environment;

/**
 * File storage paths.
 */
public interface StoragePaths {
    interface Directories {
        String rootDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + "/acmeco/t620_vietnam";
        String crashDirectory = rootDirectory + "/crash";
        String logDirectory = rootDirectory + "/Log";
    }
}
