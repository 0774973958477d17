/*
 * Compresses single files, byte arrays and streams into ZIP data with one entry each, and extracts
 * the first entry of ZIP data. zipBytes and unzipBytes wrap zipStream and unzipStream around
 * in-memory streams. zipFile writes one file into a new archive at the given path and then deletes
 * the source. The stream methods close the streams passed to them, except when zipStream rejects
 * the entry name.
 */
package app.report;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtil {

    /**
     * 将一个文件压缩，压缩后删除原文件。
     * 
     * @param targetFileName
     *            待压缩文件路径名称
     * @param content
     *            目标文件路径名称
     * @return 返回压缩后的文件
     */
    public static File zipFile(String targetFileName, String content)
            throws IOException {
        // Made absolute so that getParent is not null for a bare file name, since the entry name
        // is cut relative to that directory.
        File srcFile = new File(targetFileName).getAbsoluteFile();
        File targetFile = new File(content);

        ZipOutputStream zipOutput = null;
        try {
            // When the source does not exist, nothing is written and the target File is returned
            // without being created.
            if (srcFile.exists()) {
                OutputStream output = new FileOutputStream(targetFile);
                output = new BufferedOutputStream(output);
                zipOutput = new ZipOutputStream(output);

                addFileToZip(srcFile, srcFile.getParent(), zipOutput);
                // The source is deleted after its data has been written to the entry, but before
                // the archive is closed in the finally block.
                srcFile.delete();
            }
        } finally {
            if (zipOutput != null) {
                // closeEntry finishes the single entry, and close writes the archive end and
                // closes the file stream beneath it.
                zipOutput.closeEntry();
                zipOutput.close();
            }
        }

        return targetFile;
    }

    /**
     * 将单个文件作为一项写入压缩流。
     */
    private static void addFileToZip(File file, String baseName,
            ZipOutputStream zipOutput) throws IOException {
        InputStream input = null;
        String entryName = "";
        String entryEnd = "";
        byte[] block = new byte[1024];
        int bytesread = 0;
        try {
            // Example: for /data/a.txt with base /data, the entry name is /a.txt, keeping the
            // leading separator.
            entryName = entryEnd
                    + file.getPath().substring(baseName.length());

            input = new FileInputStream(file);
            input = new BufferedInputStream(input);
            zipOutput.putNextEntry(new ZipEntry(entryName));
            // Copies the file in 1 KB blocks until read reports no more data.
            while ((bytesread = input.read(block)) > 0) {
                zipOutput.write(block, 0, bytesread);
            }
        } finally {
            if (input != null)
                input.close();
        }
    }

    /**
     * 用默认的Deflater算法压缩文件。
     * 
     * @param data
     *            待压缩的数据
     * @return 压缩后的数据
     * @throws IOException
     *             压缩出错时抛出
     */
    public static byte[] zipBytes(byte[] data) throws IOException {
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The entry name is fixed as noname; unzipBytes ignores entry names, so the two
        // round-trip.
        zipStream(bais, baos, "noname");
        return baos.toByteArray();
    }

    /**
     * 用Deflater算法压缩文件。
     * 
     * @param inputStream
     *            需要压缩的原始数据流
     * @param outputStream
     *            目标数据流，即存放压缩数据的数据流
     * @param entryName
     *            压缩文件内的项名称
     * @throws IOException
     *             压缩出错时抛出
     * 
     */
    public static void zipStream(InputStream inputStream,
            OutputStream outputStream, String entryName) throws IOException {
        ZipOutputStream zipOut = null;
        // A null or blank entry name is rejected before the try block, so in that case the input
        // stream is left open.
        if (entryName == null || entryName.trim().length() == 0)
            throw new NullPointerException();
        try {
            zipOut = new ZipOutputStream(new BufferedOutputStream(outputStream));
            inputStream = new BufferedInputStream(inputStream);

            zipOut.putNextEntry(new ZipEntry(entryName));
            byte[] buffer = new byte[256];
            int read;
            while ((read = inputStream.read(buffer)) != -1)
                zipOut.write(buffer, 0, read);
            // Closing here on success writes the ZIP end record and also closes outputStream.
            // Setting zipOut to null keeps the finally block from closing it a second time.
            zipOut.close();
            zipOut = null;
        } finally {
            // The caller's input stream is closed whether the copy succeeded or failed.
            inputStream.close();

            if (zipOut != null)
                zipOut.close();

        }
    }

    /**
     * 解压已压缩的数据，每次只解压第一项。
     * 
     * @param compressdata
     *            已压缩的数据
     * @return 解压后的数据
     * @throws IOException
     *             如果数据的格式非法则抛出IOException
     */
    public static byte[] unzipBytes(byte[] compressdata) throws IOException {

        ByteArrayInputStream bais = new ByteArrayInputStream(compressdata);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Only the first entry's bytes are returned; any later entries are ignored.
        unzipStream(bais, baos);
        return baos.toByteArray();
    }

    /**
     * 解压缩数据流，每次解压缩第一项。
     * 
     * @param compressDataStream
     *            输入的已压缩的数据流
     * @param oStream
     *            输出的未压缩的数据流
     * @return null
     * @throws IOException
     *             如果解压发生错误，则抛出IOException。
     */
    public static String unzipStream(InputStream compressDataStream,
            OutputStream oStream) throws IOException {
        ZipInputStream zipIn = new ZipInputStream(new BufferedInputStream(
                compressDataStream));
        String result = null;
        ZipEntry entry = null;
        try {
            entry = zipIn.getNextEntry();
            // When there is no entry, null is returned and the finally block still closes both
            // streams.
            if (entry == null)
                return null;

            // The buffered wrapper is closed in finally, which flushes it and closes the caller's
            // stream.
            oStream = new BufferedOutputStream(oStream);

            byte[] buffer = new byte[256];
            int read;
            while ((read = zipIn.read(buffer)) != -1)
                oStream.write(buffer, 0, read);

        } finally {
            if (oStream != null)
                oStream.close();
            if (zipIn != null)
                zipIn.close();
        }
        // result is never assigned after null, so this always returns null; the data reaches the
        // caller only through oStream.
        return result;
    }

}
