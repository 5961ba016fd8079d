package brarerix.dextuploadnj;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.GatheringByteChannel;
import java.nio.channels.ScatteringByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.Locale;

import javax.imageio.stream.ImageInputStream;

/**
 * NJIoUtil class is some helper method about few IO.
 */
public final class NJIoUtil {

    /** The Constant EOF. */
    public static final int EOF = -1;



    /**
     * Close IO.
     *
     * @param ios the list of closeable
     */
    public static void closeIO (Closeable[] ios) {

        // Every element is closed even if an earlier close throws, because each failure is
        // swallowed. Null elements are skipped, but the array itself must not be null.
        for (Closeable io: ios) {
            if (null != io) {
                try {
                    io.close();
                }
                catch (Exception e) {
                }
            }
        }

    }



    /**
     * Close IO.
     *
     * @param io1 the closeable 1
     * @param io2 the closeable 2
     * @param io3 the closeable 3
     */
    public static void closeIO (Closeable io1, Closeable io2, Closeable io3) {

        closeIO(new Closeable[] { io1, io2, io3 });
    }



    /**
     * Close IO.
     *
     * @param io1 the closeable 1
     * @param io2 the closeable 2
     */
    public static void closeIO (Closeable io1, Closeable io2) {

        closeIO(new Closeable[] { io1, io2 });
    }



    /**
     * Close IO.
     *
     * @param io the closeable
     */
    public static void closeIO (Closeable io) {

        closeIO(new Closeable[] { io });
    }



    /**
     * Close IO.
     *
     * @param iis the image input stream
     */
    public static void closeIO (ImageInputStream iis) {

        if (null != iis) {
            try {
                iis.close();
            }
            catch (Exception e) {
            }
        }
    }



    /**
     * Gets the extension name in the path which includes '.' symbol.
     * <pre>
     * It simply finds the last dot in the input string which means path or name.
     * If the string is null or empty, it returns null or an empty string.
     * If the string ends with a dot, it returns the dot only.
     *
     * Examples:
     * c:\NS-EXT-T.properties         -&gt; .properties.
     * filename                       -&gt; empty string.
     * /var/ns-ko.json                -&gt; .json.
     * ns-256.libNSV-0-0-0-36040.dll  -&gt; .dll.
     * Some song.mp3                  -&gt; .mp3.
     * abc.war.                       -&gt; dot only.
     * </pre>
     *
     * @param path the source
     * @return the extension with dot symbol.
     */
    public static String getFileExtensionName (String path) {

        if (null == path) return null;
        if (true == path.isEmpty()) return "";

        // Dots in directory names count too, so "/a.b/file" yields ".b/file". The overload taking
        // a separator looks only at the filename.
        int index = path.lastIndexOf(".");
        if (0 > index) return "";
        if (path.length() == index + 1) return ".";

        return path.substring(index, path.length());
    }



   /**
    * Gets the extension name in the path which includes '.' symbol.
    * <pre>
    * The filename is taken after the last specified separator, then its last dot is searched.
    * If the string is null or empty, it returns null or an empty string.
    * If the filename ends with a dot, it returns the dot only.
    *
    * Examples:
    * c:\NS-EXT-T.properties         -&gt; .properties.
    * filename                       -&gt; empty string.
    * /var/ns-ko.json                -&gt; .json.
    * ns-256.libNSV-0-0-0-36040.dll  -&gt; .dll.
    * Some song.mp3                  -&gt; .mp3.
    * abc.war.                       -&gt; dot only.
    * </pre>
    *
    * @param path the source
    * @param separator the path separator.
    * @return the extension with dot symbol.
    */
    public static String getFileExtensionName (String path, char separator) {

        String filename = getFilename(path, separator);
        return getFileExtensionName(filename);
    }



    /**
     * Gets the extension name in the path which does not include '.' symbol.
     * <pre>
     * It simply finds the last dot in the input string which means path or name.
     * If the string is null or empty, it returns null or an empty string.
     *
     * Examples:
     * c:\NS-EXT-T.properties         -&gt; properties.
     * filename                       -&gt; empty string.
     * /var/ns-ko.json                -&gt; json.
     * ns-256.libNSV-0-0-0-36040.dll  -&gt; dll.
     * Some song.mp3                  -&gt; mp3.
     * abc.war.                       -&gt; empty string.
     * </pre>
     *
     * @param path the source
     * @return the extension without dot symbol.
     */
    public static String getFileExtensionNameWithoutDot (String path) {

        if (null == path) return null;
        if (true == path.isEmpty()) return "";

        // Dots in directory names count here as well, so "/a.b/file" yields "b/file".
        int index = path.lastIndexOf(".");
        if (index < 0) return "";
        if (path.length() == index + 1) return "";

        return path.substring(index + 1, path.length());
    }



    /**
     * Gets the extension name in the path which does not include '.' symbol.
     * <pre>
     * The filename is taken after the last specified separator, then its last dot is searched.
     * If the string is null or empty, it returns null or an empty string.
     *
     * Examples:
     * c:\NS-EXT-T.properties         -&gt; properties.
     * filename                       -&gt; empty string.
     * /var/ns-ko.json                -&gt; json.
     * ns-256.libNSV-0-0-0-36040.dll  -&gt; dll.
     * Some song.mp3                  -&gt; mp3.
     * abc.war.                       -&gt; empty string.
     * </pre>
     *
     * @param path the source
     * @param separator the path separator.
     * @return the extension without dot symbol.
     */
    public static String getFileExtensionNameWithoutDot (String path, char separator) {

        String filename = getFilename(path, separator);
        return getFileExtensionNameWithoutDot(filename);
    }



    /**
     * Gets the filename and extension in the path using the '/' symbol.
     * <pre>
     * Both '\' and '/' are treated as separators.
     * If the source string is null or empty, it returns null or an empty string.
     * If the path ends with a separator, it returns an empty string.
     *
     * Examples:
     * c:\NS-EXT-T.properties         -&gt; NS-EXT-T.properties.
     * filename                       -&gt; filename.
     * /var/ns-ko.json                -&gt; ns-ko.json.
     * ns-256.libNSV-0-0-0-36040.dll  -&gt; ns-256.libNSV-0-0-0-36040.dll.
     * Some song.mp3                  -&gt; Some song.mp3.
     * \resource\                     -&gt; empty string.
     * x://y\\z/xxx.war.              -&gt; xxx.war.
     * </pre>
     *
     *
     * @param path the source
     * @return the filename without path string.
     */
    public static String getFilename (String path) {

        if (null == path) return null;
        if (true == path.isEmpty()) return "";

        String converted = convertPathSeparator(path, '/');
        return getFilename(converted, '/');
    }



   /**
    * Gets the filename and extension in the path using the specified separator.
    * <pre>
    * Only the specified separator is recognized.
    * If the source string is null or empty, it returns null or an empty string.
    * If the path ends with the separator, it returns an empty string.
    * </pre>
    *
    * @param path the source
    * @param separator the path separator.
    * @return the filename without path string.
    */
    public static String getFilename (String path, char separator) {

        if (null == path) return null;
        if (true == path.isEmpty()) return "";

        // Only the given separator splits. With '/', a path such as c:\a\b.txt comes back whole.
        int index = path.lastIndexOf(separator);
        if (0 > index) return path;
        if (index + 1 == path.length()) return "";

        return path.substring(index + 1, path.length());
    }



    /**
     * Gets the string before the last '.' symbol.
     * <pre>
     * If the source string is null or empty, it returns null or an empty string.
     * If the only or last dot is the first character, it returns an empty string.
     * The path part is kept.
     *
     * Examples:
     * c:\NS-EXT-T.properties.java             -&gt; c:\NS-EXT-T.properties.
     * filename                                -&gt; filename.
     * /var/ns-ko.json                         -&gt; /var/ns-ko.
     * . xxxxxxxxxxx xxxxxx ooo xxx xxxxxx xxx -&gt; empty string.
     * .ooxx.xmll                              -&gt; .ooxx.
     * . xxx.xml                               -&gt; . xxx.
     * ns-256.libNSV-0-0-0-36040.dll           -&gt; ns-256.libNSV-0-0-0-36040.
     * Some song.mp3                           -&gt; Some song.
     * abc.war.                                -&gt; abc.war.
     * </pre>
     *
     * @param path the source
     * @return the string without extension.
     */
    public static String getFilenameWithoutExtension (String path) {

        if (null == path) return null;
        if (true == path.isEmpty()) return "";

        int index = path.lastIndexOf(".");
        if (0 > index) return path;
        if (0 == index) return "";

        return path.substring(0, index);
    }



    /**
     * Gets the filename without path and extension string.
     * <pre>
     * The filename is taken after the last specified separator, then the part after its last dot is removed.
     * If the source string is null or empty, it returns null or an empty string.
     * If the only or last dot is the first character of the filename, it returns an empty string.
     * </pre>
     *
     * @param path the source
     * @param separator the path separator.
     * @return the filename without path and extension string.
     */
    public static String getFilenameWithoutExtension (String path, char separator) {

        String filename = getFilename(path, separator);
        return getFilenameWithoutExtension(filename);
    }



    /**
     * Removes the left path seperator string.
     * <pre>
     * Removes symbols(\, /).
     *
     * Examples:
     * \\localhost                     -&gt; localhost.
     * /localhost                      -&gt; localhost.
     * /bin/var/share/nLbi/test        -&gt; bin/var/share/nLbi/test.
     * \\bin//var/share/nLbi//test     -&gt; bin//var/share/nLbi//test.
     * </pre>
     *
     * @param path the path
     * @return the string
     */
    public static String removeLeftPathSeperator (String path) {

        if (path == null) return null;

        // One or more leading slashes or backslashes of either kind are removed, and separators
        // later in the path are kept.
        return path.replaceFirst("^[\\\\/]+", "");
    }



    /**
     * Combines other strings as directory elements to the reference string. The result is a canonical path of current OS.
     * <pre>
     * Combine physical pathes.
     * 0 Index contains root path and other values are appended to it.
     *
     * Examples:
     * UPLOADROOT, /XXX/YYY/ZZZ/, CHIWATCH -&gt; {UPLOADROOT dir}/XXX/YYY/ZZZ/CHIWATCH
     * </pre>
     *
     * @param pathes the paths to add
     * @return the result
     */
    public static String combinePhyicalPathes (String... pathes) {

        // A null or empty argument list returns null instead of a path.
        if (null != pathes && 0 != pathes.length) {
            String source = "";
            String rootPath = null;

            for (int i = 0; i < pathes.length; i++) {

                if (0 == i) {
                    source = pathes[i];
                }
                else {
                    try {
                        if (null == rootPath) {
                            // The root is canonicalized once and only when a second element
                            // exists. With a single element, that element is returned exactly as
                            // given, not canonicalized.
                            rootPath = new File(pathes[0], "").getCanonicalPath();
                        }
                        // Each element is appended to the result built so far, not to the root.
                        // Its leading slashes and backslashes are stripped first so it cannot be
                        // read as an absolute path.
                        source = new File(source, removeLeftPathSeperator(pathes[i])).getCanonicalPath();
                    } catch (IOException e) {
                        throw new DEXTUploadNJException("[DEXTNJ: NJIoUtil.combinePhyicalPathes]", e);
                    }

                    // Canonical paths already have ".." resolved, so this check catches any
                    // element that climbs out of the root. Example: root /up with "a" and then
                    // "../../etc" gives /up/a, which passes, and then /etc, which throws.
                    if (!isWithinDirectory(source, rootPath)) {
                        throw new DEXTUploadNJException(String.format(Locale.ENGLISH, "[DEXTNJ: NJIoUtil.combinePhyicalPathes] The path(%1$s) is outside of the root path.", pathes[i]));
                    }
                }
            }

            return source;
        }

        return null;
    }



    /**
     * Checks whether the canonical path is the root or lies below it.
     *
     * @param path the canonical path
     * @param root the canonical root path
     * @return true if the path is inside the root
     */
    private static boolean isWithinDirectory (String path, String root) {

        // The root itself counts as inside.
        if (path.equals(root)) return true;

        // The separator is appended so that a sibling sharing the prefix is rejected. With root
        // /up, /up2/x fails while /up/x passes.
        String prefix = root.endsWith(File.separator) ? root : root + File.separator;
        return path.startsWith(prefix);
    }



    /**
     * Converts path separator to specific character.
     *
     * @param source the source.
     * @param separator must among '\' and '/'.
     * @return converted path string.
     */
    public static String convertPathSeparator (String source, char separator) {

        if (null == source) return null;
        if (true == source.isEmpty()) return "";

        // Any separator other than a backslash replaces backslashes. Only a backslash as separator
        // replaces forward slashes.
        if ('\\' == separator) return source.replace('/', separator);
        else return source.replace('\\', separator);
    }



    /**
     * Gets the unique file in the parent directory.
     *
     * @param parent directory
     * @param filename filename.
     * @param creating if true then creates a file in the file system.
     * @return the unique file.
     */
    public static File getUniqueFile (File parent, String filename, boolean creating) {

        int index = 0;
        String filenameWithoutExt = getFilenameWithoutExtension(filename);
        String extension = getFileExtensionName(filename);
        File unique = new File(parent, filename);

        while (true == unique.exists()) {
            // Numbering starts at zero. For "a.txt" the candidates are "a.txt", "a(0).txt",
            // "a(1).txt" and so on until a name is free. A name without a dot gives "a(0)", and
            // ".cfg" gives "(0).cfg".
            unique = new File(parent, String.format("%1$s(%2$d)%3$s", filenameWithoutExt, index, extension));
            index++;
        }

        // When creating is false, only a free name is returned and nothing is placed on disk.
        if (true == creating) {
            try {
                unique.createNewFile();
            }
            catch (IOException e) {
                throw new DEXTUploadNJException("[DEXTNJ: NJIoUtil.getUniqueFile]", e);
            }
        }

        return unique;
    }



    /**
     * Tries to delete the file, retrying when the delete fails or an exception occurs.
     *
     * @param target the target
     * @return the boolean
     */
    public static boolean tryToDeleteFile (File target) {

        final int MAX_TRY = 5; // Set retry cnt
        int nCnt = 0;

        if (target != null) {
            while (nCnt < MAX_TRY) {
                try {
                    // The method returns true as soon as a delete succeeds, or when no such file
                    // exists. It returns false for a null target or after five attempts that each
                    // failed or threw.
                    if (!(target.exists() && target.isFile()) || target.delete()) {
                        return true;
                    }
                    nCnt++;
                }
                catch (Exception ex) {
                    nCnt++; // Increment retry cnt
                    continue; // Inside loop to retry when error occur
                }
            }
        }

        return false;
    }



    /**
     * Copy stream.
     * <pre>
     * Implemented using the FileInputStream and FileOutputStream.
     *
     *  +----------+                                +----------+
     *  |          |                                |          |
     *  |  Source  | ----&gt; FileInputStream   ----&gt; |  Target  |
     *  |          |          byte[]                |          |
     *  +----------+                                +----------+
     * </pre>
     *
     * @param src The source.
     * @param dst The target.
     */
    public static void copyStream (File src, File dst) {

        copyStream(src, dst, 32768);
    }


    /**
     * Copy stream.
     *
     * <pre>
     * Implemented using the FileInputStream and FileOutputStream.
     * The target file is overwritten, not appended.
     *
     *  +----------+                                +----------+
     *  |          |                                |          |
     *  |  Source  | ----&gt; FileInputStream   -----&gt; |  Target  |
     *  |          |          byte[]                |          |
     *  +----------+                                +----------+
     * </pre>
     *
     * @param src The source.
     * @param dst The target.
     * @param bufSize The input buffer size in bytes.
     */
    public static void copyStream (File src, File dst, int bufSize) {

        FileInputStream fis = null;
        FileOutputStream fos = null;

        try {
            fis = new FileInputStream(src);
            // The target is truncated, not appended to. A zero bufSize makes every read return 0,
            // so nothing is copied.
            fos = new FileOutputStream(dst, false);

            byte[] buf = new byte[bufSize];
            int len = 0;

            while ((len = fis.read(buf)) > 0) {
                fos.write(buf, 0, len);
            }
        }
        catch (FileNotFoundException e) {
            throw new DEXTUploadNJException("[DEXTNJ: NJIoUtil.copyStream]", e);
        }
        catch (IOException e) {
            throw new DEXTUploadNJException("[DEXTNJ: NJIoUtil.copyStream]", e);
        }
        finally {
            // The output is closed before the input. Errors from closing are swallowed, so they
            // never replace an exception from the copy.
            closeIO(fos, fis);
        }
    }



    /**
     * Copy nio channel.
     * <pre>
     * Implemented using the FileChannel transfer.
     *
     *  +-----------+                                +-----------+                +-----------+
     *  |           |                                |           |                |           |
     *  |  Source   | ---&gt; stream, FileChannel  ----&gt; |  Channel  | ---&gt; transferTo |  Target   |
     *  |           |                                |           |                |           |
     *  +-----------+                                +-----------+                +-----------+
     * </pre>
     *
     * @param src The source.
     * @param dst The target.
     */
    public static void copyNioChannel (File src, File dst) {

        FileInputStream fis = null;
        FileOutputStream fos = null;
        FileChannel inChannel = null;
        FileChannel outChannel = null;


        try {
            fis = new FileInputStream(src);
            fos = new FileOutputStream(dst, false);

            inChannel = fis.getChannel();
            outChannel = fos.getChannel();

            // The size is taken once, so bytes appended to the source during the copy are not
            // transferred.
            long size = inChannel.size();
            long remains = size;
            long current = 0;
            long transfered = 0;

            // transferTo may move fewer bytes than requested, so repeat until everything is moved.
            while (current < size) {
                transfered = inChannel.transferTo(current, remains, outChannel);

                if (transfered > 0) {
                    current += transfered;
                    remains -= transfered;
                }
            }
        }
        catch (FileNotFoundException e) {
            throw new DEXTUploadNJException("[DEXTNJ: NJIoUtil.copyNioChannel]", e);
        }
        catch (IOException e) {
            throw new DEXTUploadNJException("[DEXTNJ: NJIoUtil.copyNioChannel]", e);
        }
        finally {
            closeIO(outChannel, inChannel);
            closeIO(fos, fis);
        }
    }



    /**
     * Scatter gather copy.
     * <pre>
     * Implemented using the bytes buffer and scatter gather concept.
     *
     *  +-----------+                                   +--------------+                                  +-----------+
     *  |           |                                   |              |                                  |           |
     *  |  Source   | ---&gt; ScatteringByteChannel ----&gt; |  ByteBuffer  | ----&gt; GatheringByteChannel ---&gt; |  Target   |
     *  |           |                                   |              |                                  |           |
     *  +-----------+                                   +--------------+                                  +-----------+
     * </pre>
     *
     * @param src The source.
     * @param dst The target.
     * @param bufSize The input buffer size in bytes.
     */
    public static void scatterGather (File src, File dst, int bufSize) {

        FileInputStream fis = null;
        FileOutputStream fos = null;
        ScatteringByteChannel inChannel = null;
        GatheringByteChannel outChannel = null;

        try {
            fis = new FileInputStream(src);
            fos = new FileOutputStream(dst, false);

            inChannel = fis.getChannel();
            outChannel = fos.getChannel();

            ByteBuffer bf = ByteBuffer.allocateDirect(bufSize);

            // The buffer is flipped to expose what was read, written out, and then cleared for the
            // next read. Read returns EOF only at end of file.
            while (inChannel.read(bf) != EOF) {
                bf.flip();
                outChannel.write(bf);
                bf.clear();
            }
        }
        catch (FileNotFoundException e) {
            throw new DEXTUploadNJException("[DEXTNJ: NJIoUtil.scatterGather]", e);
        }
        catch (IOException e) {
            throw new DEXTUploadNJException("[DEXTNJ: NJIoUtil.scatterGather]", e);
        }
        finally {
            closeIO(outChannel, inChannel);
            closeIO(fos, fis);
        }
    }



    /**
     * Map memory.
     * <pre>
     * Implemented using the memory mapping concept.
     *
     *  +-----------+                             +------------------+                     +-----------+
     *  |           |                             |                  |                     |           |
     *  |  Source   | -------------------------&gt;  | MappedByteBuffer | ------------------&gt; |  Target   |
     *  |           |          map                |                  |     FileChannel     |           |
     *  +-----------+                             +------------------+                     +-----------+
     * </pre>
     *
     * @param src The source.
     * @param dst The target.
     */
    public static void mapMemory (File src, File dst) {

        FileInputStream fis = null;
        FileOutputStream fos = null;
        FileChannel inChannel = null;
        FileChannel outChannel = null;

        try {
            fis = new FileInputStream(src);
            fos = new FileOutputStream(dst, false);

            inChannel = fis.getChannel();
            outChannel = fos.getChannel();

            // The whole source is mapped read-only in one piece, from offset 0 to its size at this
            // moment.
            MappedByteBuffer bf = inChannel.map(FileChannel.MapMode.READ_ONLY, 0, inChannel.size());

            outChannel.write(bf);
        }
        catch (FileNotFoundException e) {
            throw new DEXTUploadNJException("[DEXTNJ: NJIoUtil.mapMemory]", e);
        }
        catch (IOException e) {
            throw new DEXTUploadNJException("[DEXTNJ: NJIoUtil.mapMemory]", e);
        }
        finally {
            closeIO(outChannel, inChannel);
            closeIO(fos, fis);
        }
    }



    /**
     * Move systemcall.
     * <pre>
     * Implemented using the file renaming.
     * It may not work in some system.
     * If new and old abstracts don't point to the same file system or file path, this will fail.
     *
     *  +-----------+                                                       +-----------+
     *  |           |                                                       |           |
     *  |  Source   | ------------------&gt; renameTo / move ----------------&gt; |   Target  |
     *  |           |                                                       |           |
     *  +-----------+                                                       +-----------+
     * </pre>
     *
     * @param src The source.
     * @param dst The target.
     * @return the boolean
     */
    public static boolean moveSystemcall (File src, File dst) {

        // A failed rename is reported as false rather than as an exception.
        return src.renameTo(dst);
    }



    /**
     * Writes the bytes to the output stream.
     * Unless the stream is a BufferedOutputStream, it is wrapped in one which is closed afterwards.
     * @param bytes the bytes
     * @param out the out
     * @throws IOException the IO exception
     */
    public static void copy (byte[] bytes, OutputStream out) throws IOException {

        if (out instanceof BufferedOutputStream) {
            // An already buffered stream is written as is and is neither flushed nor closed here.
            out.write(bytes);
        }
        else {
            BufferedOutputStream _out = null;

            try {
                // Closing this wrapper in the finally flushes it and also closes out. On this path
                // the caller's stream ends up closed, while an already buffered stream is left
                // open.
                _out = new BufferedOutputStream(out);
                _out.write(bytes);
                _out.flush();
            }
            finally {
                closeIO(_out);
            }
        }
    }



    /**
     * Copy.
     *
     * @param in the inputstream
     * @param out the outputstream
     * @return the long
     * @throws IOException the IO exception
     */
    public static long copy (InputStream in, OutputStream out) throws IOException {

        return copy(in, out, 32768);
    }



    /**
     * Copy.
     *
     * @param in the inputstream
     * @param out the outputstream
     * @param bufLen the buffer length
     * @return the long
     * @throws IOException the IO exception
     */
    public static long copy (InputStream in, OutputStream out, int bufLen) throws IOException {

        return copy(in, out, new byte[bufLen]);
    }



    /**
     * Copy.
     *
     * @param in the inputstream
     * @param out the outputstream
     * @param buffer the buffer
     * @return the long
     * @throws IOException the IO exception
     */
    public static long copy (InputStream in, OutputStream out, byte[] buffer) throws IOException {

        long count = 0;
        int reads = 0;

        // The loop runs until read returns EOF. Each chunk is flushed at once, and the return
        // value is the total number of bytes copied. Neither stream is closed.
        while (EOF < (reads = in.read(buffer))) {
            out.write(buffer, 0, reads);
            out.flush();
            count += reads;
        }

        return count;
    }



    /**
     * Copy original.
     * Writes through a BufferedOutputStream unless the output stream is one already.
     * @param in the in
     * @param out the out
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public static void copyOriginal (InputStream in, OutputStream out) throws IOException {

        try {
            final int bufSize = 32768;
            byte[] buffer = new byte[bufSize];
            int reads = 0;

            // This follows the same split as copy(byte[], OutputStream). A caller's buffered
            // stream stays open and unflushed, and any other stream is wrapped and closed along
            // with the wrapper.
            if (out instanceof BufferedOutputStream) {
                while (EOF < (reads = in.read(buffer, 0, bufSize))) {
                    out.write(buffer, 0, reads);
                }
            }
            else {
                BufferedOutputStream _out = null;

                try {
                    _out = new BufferedOutputStream(out);

                    while (EOF < (reads = in.read(buffer, 0, bufSize))) {
                        _out.write(buffer, 0, reads);
                    }
                    _out.flush();
                }
                finally {
                    closeIO(_out);
                }
            }
        }
        catch (IOException e) {
            // I/O failures leave as DEXTUploadNJException even though the signature declares
            // IOException.
            throw new DEXTUploadNJException("[DEXTNJ: NJIoUtil.copyOriginal]", e);
        }
    }



    /**
     * Copy.
     *
     * @param in the inputstream
     * @param offset the offset
     * @param len the length
     * @param out the outputstream
     * @return the long
     * @throws IOException the IO exception
     */
    public static long copy (InputStream in, long offset, long len, OutputStream out) throws IOException {

        return copy(in, offset, len, out, 32768);
    }



    /**
     * Copy.
     *
     * @param in the inputstream
     * @param offset the offset
     * @param len the length
     * @param out the outputstream
     * @param bufLen the buffer length
     * @return the long
     * @throws IOException the IO exception
     */
    public static long copy (InputStream in, long offset, long len, OutputStream out, int bufLen) throws IOException {

        return copy(in, offset, len, out, new byte[bufLen]);
    }



    /**
     * Copy.
     *
     * @param in the inputstream
     * @param offset the offset
     * @param len the length
     * @param out the outputstream
     * @param buffer the buffer
     * @return the long
     * @throws IOException the IO exception
     */
    public static long copy (InputStream in, long offset, long len, OutputStream out, byte[] buffer) throws IOException {

        long count = 0;
        int reads = 0;

        // The offset is skipped from the stream's current position, not from its start, and a
        // negative offset is rejected. A zero len below still consumes this skip.
        if (offset > 0) {
            in.skipNBytes(offset);
        }
        else if (offset < 0) {
            throw new DEXTUploadNJException(String.format(Locale.ENGLISH, "[DEXTNJ: NJIoUtil.copy] The offset(%1$s) must be non-negative.", offset));
        }

        if (len == 0) {
            return 0L;
        }

        int bufLen = buffer.length;
        // A positive len smaller than the buffer limits the first read to len. Any other len lets
        // the first read use the whole buffer.
        int optLen = (len > 0) && (len < bufLen) ? (int) len : bufLen;

        while (optLen > 0 && EOF < (reads = in.read(buffer, 0, optLen))) {
            out.write(buffer, 0, reads);
            out.flush();
            count += reads;
            // After each chunk, the next read asks for at most the bytes still wanted. Example:
            // len 100000 with a 32768 buffer and full reads reads 32768 three times, then 1696,
            // then stops with optLen 0.
            optLen = (int) Math.min(len - count, bufLen);
        }

        return count;
    }



    /**
     * Copy nio.
     *
     * @param in the in
     * @param out the out
     * @throws IOException Signals that an I/O exception has occurred.
     */
    public static void copyNIO (FileInputStream in, OutputStream out) throws IOException {

        FileChannel inChannel = null;
        WritableByteChannel outChannel = null;

        try {
            inChannel = in.getChannel();
            outChannel = Channels.newChannel(out);

            // The size is read once, so only bytes present at the start are copied. The copy
            // counts from position 0 of the file regardless of how far in has already been read.
            long size = inChannel.size();
            long remains = size;
            long current = 0;
            long transfered = 0;

            // transferTo may move fewer bytes than requested, so repeat until everything is moved.
            while (current < size) {
                transfered = inChannel.transferTo(current, remains, outChannel);

                if (transfered > 0) {
                    current += transfered;
                    remains -= transfered;
                }
            }
        }
        catch (FileNotFoundException e) {
            throw new DEXTUploadNJException("[DEXTNJ: NJIoUtil.copyNIO]", e);
        }
        finally {
            // The channel from Channels.newChannel closes out when it is closed, so the caller's
            // output stream is closed when this returns.
            closeIO(outChannel, inChannel);
        }
    }



    /**
     * Gets the string from file.
     *
     * @param filePath the file to read
     * @param charset the charset name
     * @return the string from file
     */
    public static String getStringFromFile (String filePath, String charset) {

        FileInputStream fis = null;
        InputStreamReader isr = null;
        BufferedReader br = null;
        StringBuilder sb = new StringBuilder();

        try {
            fis = new FileInputStream(filePath);
            isr = new InputStreamReader(fis, charset);
            br = new BufferedReader(isr);
            char[] buffer = new char[1024];
            int read = EOF;

            // The charset is looked up by name. An unknown name fails as
            // UnsupportedEncodingException, which is an IOException, and so leaves as
            // DEXTUploadNJException.
            while ((read = br.read(buffer, 0, 1024)) != EOF) {

                if (read > 0) {
                    sb.append(buffer, 0, read);
                }
            }
        }
        catch (IOException e) {
            throw new DEXTUploadNJException("[DEXTNJ: NJIoUtil.getStringFromFile]", e);
        }
        finally {
            // The readers are closed from the outermost inward, and errors while closing are
            // ignored.
            closeIO(br, isr, fis);
        }

        return sb.toString();
    }



    /**
     * Gets the string from file.
     *
     * @param file the file
     * @param charset the charset name
     * @return the string from file
     */
    public static String getStringFromFile (File file, String charset) {

        String path = "";

        try {
            path = file.getCanonicalPath();
            return getStringFromFile(path, charset);
        }
        catch (DEXTUploadNJException e) {
            throw e;
        }
        catch (IOException e) {
            throw new DEXTUploadNJException("[DEXTNJ: NJIoUtil.getStringFromFile]", e);
        }
    }



    /**
     * Gets the relative path using root path.
     *
     * @param path the target path
     * @param root the root directory
     * @return the relative path
     */
    public static String getRelativePath (String path, String root) {

        try {
            String rootPath = new File(root).getCanonicalPath();
            String targetPath = new File(path).getCanonicalPath();

            // A target that is not under the root comes back as its full canonical path.
            if (!new File(targetPath).toPath().startsWith(new File(rootPath).toPath())) {
                return targetPath;
            }

            String virtual = targetPath.substring(rootPath.length());
            // The separator left after cutting off the root is stripped. Root /up with /up/a/b
            // gives "a/b", and the root itself gives an empty string.
            virtual = removeLeftPathSeperator(virtual);

            return virtual;
        }
        catch (IOException e) {
            throw new DEXTUploadNJException("[DEXTNJ: NJIoUtil.getRelativePath]", e);
        }
    }
}
