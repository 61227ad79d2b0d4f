/*
 * Adds or replaces one name-to-id pair in the boot list, which is kept as a serialized Hashtable
 * entry inside the custom zip in the working folder. It first reads the existing list, when the
 * zip and its entry exist, so that earlier pairs survive. It then writes the whole table back
 * through ConverterArchive.insertSingleObj.
 */
package oracle.gss.util.CharConvBuilder;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Hashtable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import oracle.sql.ConverterArchive;

/**
 * BootBuilder
 * 
 * Keeps the boot list of custom character sets (name to id), an entry
 * of the custom zip.
 */
public class BootBuilder {
    public static final String CUSTOMZIP = "charconv_custom.zip";
    public static final String BOOTLIST = CharConvBuilder.CONVERTERDIR + "boot.glb";

    public static void addCharIDtoCustomZip(String name, int id) throws IOException {
        Hashtable bootList = new Hashtable();
        // When there is no zip, or the zip has no boot entry, the list starts empty and ends up
        // holding only the new pair.
        if (new File(CUSTOMZIP).exists()) {
            ZipFile zip = new ZipFile(CUSTOMZIP);
            try {
                ZipEntry entry = zip.getEntry(BOOTLIST);
                if (entry != null) {
                    ObjectInputStream in = new ObjectInputStream(zip.getInputStream(entry));
                    bootList = (Hashtable) in.readObject();
                }
            }
            catch (ClassNotFoundException e) {
                // A class that cannot be found during deserialization is rethrown as an
                // IOException, so callers only handle the declared exception type.
                throw new IOException(e.getMessage());
            }
            finally {
                /* closes the entry stream too */
                zip.close();
            }
        }
        // put replaces the id of a name that is already present.
        bootList.put(name, new Integer(id));
        new ConverterArchive().insertSingleObj(CUSTOMZIP, bootList, BOOTLIST);
    }
}
