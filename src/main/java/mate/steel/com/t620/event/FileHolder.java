/*
 * Carries one File in a public field that callers may reassign.
 */
package mate.steel.com.t620.event;

import java.io.File;

public class FileHolder {
    public File file;
    public FileHolder(File file){
        this.file=file;
    }
}
