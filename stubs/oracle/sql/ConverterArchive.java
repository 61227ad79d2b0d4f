/*
 * Stand-in for oracle.sql.ConverterArchive of Oracle's JDBC driver, which is not
 * included: writes a converter object serialized to a file or to an entry of a zip.
 */
package oracle.sql;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public class ConverterArchive {

    /* obj serialized to dir/fileName */
    public void insertObjtoFile(String dir, String fileName, Object obj) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(new File(dir, fileName)))) {
            out.writeObject(obj);
        }
    }

    /* obj serialized as the entry entryName of the zip, made when there is none; its other entries stay */
    public void insertSingleObj(String zipName, Object obj, String entryName) throws IOException {
        File zip = new File(zipName);
        File tmp = new File(zipName + ".tmp");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(tmp))) {
            if (zip.exists()) {
                try (ZipFile in = new ZipFile(zip)) {
                    for (Enumeration<? extends ZipEntry> e = in.entries(); e.hasMoreElements();) {
                        ZipEntry entry = e.nextElement();
                        if (!entry.getName().equals(entryName)) {
                            out.putNextEntry(new ZipEntry(entry.getName()));
                            in.getInputStream(entry).transferTo(out);
                        }
                    }
                }
            }
            out.putNextEntry(new ZipEntry(entryName));
            ObjectOutputStream oos = new ObjectOutputStream(out);
            oos.writeObject(obj);
            oos.flush();
        }
        Files.move(tmp.toPath(), zip.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }
}
