/* Stand-in for the IPU framework (com.ai.ipu.basic): lowercase hex MD5 digests. */
package com.ai.ipu.basic.cipher;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;

public class MD5 {

    public static String hexDigest(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(bytes)) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    public static String hexDigest(String text) throws Exception {
        return hexDigest(text.getBytes(StandardCharsets.UTF_8));
    }

    public static String hexDigestByFilePath(String filePath) throws Exception {
        return hexDigest(Files.readAllBytes(Paths.get(filePath)));
    }
}
