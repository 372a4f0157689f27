package it.fenbetra.mycars.Utils;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public final class FileUtils {
    /**
     * fetch the URI from the path, first try to get it from FileProvider and then Uri.parse()
     *
     * @param context Any Context
     * @param path    URI path (e.g. /storage/0/emulater/somethign)
     *
     * @return URI from path
     */
    public static Uri getUri(Context context, String path) {
        Logger.logVerbose("FileUtils", "getUri - path: " + path);

        try {
            // The authority must match the provider the app declares. Paths outside its configured
            // roots throw and fall back to parsing the raw path.
            return FileProvider.getUriForFile(context, "it.fenbetra.mycars.provider", new File(path));
        } catch (IllegalArgumentException e) {
            return Uri.parse(path);
        }
    }


    /**
     * Kopiert Inhalte von einer Code-URI in eine andere
     *
     * @param context    Jeglicher Zusammenhang
     * @param srcUri     Quell-URI
     * @param destUri    Ziel-URI
     *
     * @throws IOException Wenn die Quelle oder das Ziel nicht existieren
     */
    public static void copyUri(Context context, Uri srcUri, Uri destUri) throws IOException {
        // Either stream may be null here; copyStream turns that into a FileNotFoundException.
        InputStream inputStream = context.getContentResolver().openInputStream(srcUri);
        OutputStream outputStream = context.getContentResolver().openOutputStream(destUri);
        copyStream(inputStream, outputStream);
    }


    /**
     * Kopieren Sie den Inhalt von einem InputStream in einen OutputStream
     *
     * @param inputStream  Quelldatenstrom
     * @param outputStream Zieldatenstrom
     *
     * @throws IOException Wenn die Quelle oder das Ziel nicht existieren
     */
    public static void copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        // Both streams are closed at the end, also after a read or write error, so callers must not
        // reuse them.
        if (inputStream == null)
            throw new FileNotFoundException("Null source");
        if (outputStream == null)
            throw new FileNotFoundException("Null destination");

        byte[] buf = new byte[1024];
        int len;

        try {
            while ((len = inputStream.read(buf)) != -1)
                outputStream.write(Arrays.copyOfRange(buf, 0, Math.max(0, len)));
        } finally {
            inputStream.close();
            outputStream.close();
        }
    }


    /**
     * Löscht ein Verzeichnis rekursiv
     *
     * @param fileOrDirectory Das Verzeichnis zum rekursiven Löschen
     *
     * @return Das Ergebnis des Löschvorgangs
     */
    public static boolean deleteRecursively(File fileOrDirectory) {
        // Uses the non-short-circuit &, so every child is attempted even after a failure. Children
        // go before the parent because a non-empty directory cannot be deleted.
        boolean success = true;

        if (fileOrDirectory.isDirectory()) {
            for (File child : fileOrDirectory.listFiles())
                success &= deleteRecursively(child);
        }

        return success & fileOrDirectory.delete();
    }


    /**
     * Liefert einen Dateinamen sortiert nach Zeit
     *
     * @param end Ende Name
     *
     * @return Der Dateiname
     */
    public static String timestampedName(String end) {
        // The year-first pattern makes names sort chronologically. Resolution is one second, so
        // two calls within the same second give the same name.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss", Locale.getDefault());
        String name = sdf.format(new Date());

        return name + end;
    }


    /**
     * Liest einen String aus einem InputStream, Zeilen werden mit "\n" verbunden
     *
     * @param stream InputStream
     *
     * @throws IOException When reading the stream fails
     */
    public static String readText(InputStream stream) throws IOException {
        BufferedReader reader = new BufferedReader(new InputStreamReader(stream));
        StringBuilder text = new StringBuilder();
        String line;
        // Lines are joined with "\n" and no trailing newline. readLine also strips "\r\n", so CRLF
        // becomes LF, and an empty stream gives "".
        Boolean firstLine = true;
        while ((line = reader.readLine()) != null) {
            if (firstLine) {
                text.append(line);
                firstLine = false;
            } else {
                text.append("\n").append(line);
            }
        }
        reader.close();
        // return the text file data
        return text.toString();
    }


    /**
     * Komprimieren Sie ein Verzeichnis
     *
     * @param sourceDirectory  Das Quellverzeichnis, das komprimiert werden soll
     * @param destinationPath  Der Pfad, in den die komprimierte ZIP-Datei geschrieben wird.
     *
     * @return true if it was successful
     */
    public static boolean zip(String sourceDirectory, String destinationPath) {
        boolean result = false;
        File sourceFile = new File(sourceDirectory);
        FileOutputStream fos = null;
        int BUFFER_SIZE = 2048;
        try {
            fos = new FileOutputStream(destinationPath);
            ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(
                    fos));
            // A directory gets entries relative to its absolute path. A single file becomes one
            // entry named after its last "/" segment.
            if (sourceFile.isDirectory())
                addToZip(zos, sourceFile, sourceFile.getAbsolutePath().length());
            else {
                int cnt;
                byte[] data = new byte[BUFFER_SIZE];
                FileInputStream fi = new FileInputStream(sourceDirectory);
                BufferedInputStream entryReader = new BufferedInputStream(fi,
                        BUFFER_SIZE);
                ZipEntry entry = new ZipEntry(sourceDirectory.split("/")[sourceDirectory
                        .split("/").length - 1]);
                zos.putNextEntry(entry);
                while ((cnt = entryReader.read(data, 0, BUFFER_SIZE)) != -1)
                    zos.write(data, 0, cnt);
                entryReader.close();
            }
            // Closing the stream writes the archive's central directory. true is returned only if
            // nothing threw.
            zos.close();
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
            // The archive is abandoned; its file is still released.
            try {
                if (fos != null)
                    fos.close();
            } catch (IOException ignored) {
            }
        }

        return result;
    }


    /**
     * Fügt rekursiv Verzeichnisse und Dateien zur übergebenen ZipOutputStream-Schreibweise hinzu
     */
    private static void addToZip(ZipOutputStream zos, File dir, int len) throws IOException {
        byte[] buffer = new byte[2048];
        // Directories add no entries of their own, so empty directories are not stored.
        for (File file : dir.listFiles()) {
            if (file.isDirectory())
                addToZip(zos, file, len);
            else {
                int count;
                String path = file.getPath();
                String entryName = path.substring(len);
                FileInputStream in = new FileInputStream(path);
                BufferedInputStream entryReader = new BufferedInputStream(in, 2048);
                ZipEntry entry = new ZipEntry(entryName);
                zos.putNextEntry(entry);
                while ((count = entryReader.read(buffer, 0, 2048)) != -1)
                    zos.write(buffer, 0, count);
                entryReader.close();
            }
        }
    }


    /**
     * @param zipFileString         nome da ZIP para extração
     * @param outputDirectoryString string
     *
     * @return the name of the zip file without ".zip"
     *
     * @throws IOException when reading or writing fails
     */
    public static String unzip(String zipFileString, String outputDirectoryString) throws IOException {
        File zipFile = new File(zipFileString);
        // replace removes every ".zip", not just a suffix, so "a.zip.zip" gives "a". Entries go
        // straight into outputDirectory, not into a folder of this name.
        String folderName = zipFile.getName().replace(".zip", "");
        File outputDirectory = new File(outputDirectoryString);
        String outputPath = outputDirectory.getCanonicalPath();
        // buffer for read and write data to file
        byte[] buffer = new byte[8192];
        ZipInputStream zipInputStream = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)));

        try {
            ZipEntry ze = zipInputStream.getNextEntry();

            while (ze != null) {
                final File file = new File(outputDirectory, ze.getName());

                // reject entries that would end up outside the output directory
                String filePath = file.getCanonicalPath();
                // Canonical paths resolve ".." and symlinks, so an entry like "../x" is rejected.
                // The separator suffix keeps "/out2" from matching "/out".
                if (!filePath.equals(outputPath) && !filePath.startsWith(outputPath + File.separator))
                    throw new IOException("Zip entry outside output directory: " + ze.getName());

                // A directory entry creates itself. A file entry creates its parent, since
                // archives may omit directory entries.
                File parentDirectory = ze.isDirectory() ? file : file.getParentFile();

                // create directory
                if (!parentDirectory.isDirectory() && !parentDirectory.mkdirs())
                    throw new FileNotFoundException("Failed to ensure directory: " + parentDirectory.getAbsolutePath());

                if (!ze.isDirectory()) {
                    int count;

                    FileOutputStream fileOutputStream = new FileOutputStream(file);
                    try {
                        // read returns -1 at the end of the current entry, not of the archive.
                        while ((count = zipInputStream.read(buffer)) != -1) {
                            fileOutputStream.write(buffer, 0, count);
                        }
                    } finally {
                        fileOutputStream.close();
                    }
                }

                // move on to the next entry
                ze = zipInputStream.getNextEntry();
            }
        } finally {
            zipInputStream.close();
        }


        return folderName;
    }

}
