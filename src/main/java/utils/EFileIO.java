package utils;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.FileUtils;

/**
 * Reads and writes the usage-log mirror files (android.sys) as text.
 */
public class EFileIO {

    /**
     * The file's text, or "" when it cannot be read.
     */
    public static String rf(File f) {
        try {
            return FileUtils.readFileToString(f, StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Replaces the file's content with the builder's text.
     */
    public static void wr(StringBuilder content, File f) {
        try {
            FileUtils.writeStringToFile(f, content.toString(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
