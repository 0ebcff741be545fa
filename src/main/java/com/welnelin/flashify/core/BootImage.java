/*
 * Reads an Android boot image header to estimate how many bytes the image occupies, and checks a
 * file for a LOKI marker. Sizes come from 32-bit header words read in native byte order. A file
 * without the ANDROID! magic, or one that fails to read, yields 0.
 */
package com.welnelin.flashify.core;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class BootImage {

    /**
     * Delegates with the absolute path, so the result follows computeBootImageSize.
     */
    public static int getBootImageSize(File image) {
        return computeBootImageSize(image.getAbsolutePath());
    }

    /**
     * Decodes the first four bytes of input as an int in the platform's byte order.
     */
    public static int readNativeInt(byte[] input) {
        ByteBuffer bb = ByteBuffer.wrap(input);
        bb.order(ByteOrder.nativeOrder());

        return bb.getInt();
    }

    public static boolean isLokiImage(String file) {
        boolean res = false;
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(file);
            // The marker is read from offset 0x400; any IOException leaves the result false.
            fis.skip(0x400);

            byte magic[] = new byte[4];
            fis.read(magic);
            String head = new String(magic);
            res = head.equals("LOKI");

        } catch (IOException e) {

        } finally {
            try {
                fis.close();
            } catch (Exception e) {
            }
        }
        return res;
    }

    public static int computeBootImageSize(String file) {
        int totalSize = 0;
        InputStream is = null;

        try {
            is = new FileInputStream(file);
            byte[] magic = new byte[8];
            is.read(magic);

            String magicString = new String(magic);
            log("MAGIC: " + new String(magic));

            // Anything other than the eight-byte ANDROID! magic is treated as not a boot image and
            // returns 0.
            if (!"ANDROID!".equals(magicString)) {
                is.close();
                return totalSize;
            }

            byte[] buf = new byte[4];

            is.read(buf);

            int kernelSize = readNativeInt(buf);
            log("Kernel size: " + kernelSize);
            is.read(buf);

            int kernelAddr = readNativeInt(buf);
            log(String.format("Kernel address: (0x%08x)", kernelAddr));
            is.read(buf);

            int ramdiskSize = readNativeInt(buf);
            log("Ramdisk size: " + ramdiskSize);
            is.read(buf);

            int ramdiskAddr = readNativeInt(buf);
            log(String.format("Ramdisk address: (0x%08x)", ramdiskAddr));
            is.read(buf);

            int secondSize = readNativeInt(buf);
            log("Second size: " + secondSize);
            is.read(buf);

            int secondAddr = readNativeInt(buf);
            log(String.format("Second address: (0x%08x)", secondAddr));
            // Discards the tags address word; the read below supplies the page size.
            is.read(buf);

            is.read(buf);

            int pageSize = readNativeInt(buf);
            log("PageSize: " + pageSize);
            // Two more words are skipped before the 16-byte product name.
            is.read(buf);

            is.read(buf);

            byte[] productName = new byte[16];
            is.read(productName);
            String product = new String(productName);
            log("Name: " + product);

            byte[] cmdline = new byte[512];
            is.read(cmdline);
            String cmdline_string = new String(cmdline);
            log("Args: " + cmdline_string);

            byte[] id = new byte[48];
            is.read(id);

            is.close();

            // Header page plus each section with up to a page of padding, plus 1 MiB of slack
            int kernelSpan = kernelSize + pageSize - 1;
            int ramdiskSpan = ramdiskSize + pageSize - 1;
            int secondSpan = secondSize + pageSize - 1;
            // With a page size of 2048, a kernel of 5000000, a ramdisk of 1000000 and no second
            // stage, the spans are 5002047, 1002047 and 2047, giving 7056765 in total; if the
            // kernel or ramdisk span is zero, the size stays 0.
            if (kernelSpan != 0 && ramdiskSpan != 0) {
                totalSize = pageSize + kernelSpan + ramdiskSpan + secondSpan + 0x100000;
            }

        } catch (IOException e) {
            e.printStackTrace();
        }
        return totalSize;

    }

    /**
     * Keeps the header trace calls in place while printing nothing.
     */
    private static void log(final String message) {
        // Debug output is discarded
    }

}
