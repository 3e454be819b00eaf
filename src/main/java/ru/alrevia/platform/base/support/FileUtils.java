/*
 * Tracks whether a file's content changed by comparing its MD5 hash with one stored in a sibling
 * ".md5" file, and records a millisecond timestamp in a sibling ".timestamp" file. The computed
 * hash, stored hash and stored timestamp are cached in fields; getMd5, updateMd5 and
 * updateTimestamp reset the relevant cache so the next read is fresh. string2file does the writing
 * for both sidecar files.
 */
package ru.alrevia.platform.base.support;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.nio.file.Files;
import java.util.Calendar;

import org.apache.commons.codec.digest.DigestUtils;

public class FileUtils {

    public static class FileHelper {

        protected File file = null ;
        /**
         * "" means the hash has not been computed yet or the last attempt failed.
         */
        protected String fileMd5Hash = "";
        protected String md5FilePath = "" ;
        /**
         * Null means not read yet; "" means the sidecar was missing or unreadable.
         */
        protected String currentMd5 = null;
        protected String timestampFilePath = "";
        protected String currentTimestamp = null;

        public FileHelper(String filePath){
            this( new File(filePath));
        }

        public FileHelper(File file) {
            this.file = file;
            // E.g. /data/a.xml gets /data/a.xml.md5 and /data/a.xml.timestamp.
            this.md5FilePath = file.getAbsolutePath().concat(".md5");
            this.timestampFilePath = file.getAbsolutePath().concat(".timestamp");
        }

        public boolean isReadable(){
            return this.file.exists() && this.file.canRead();
        }

        protected String calcMd5() {
            if(!CommonUtils.isValid(this.fileMd5Hash)){
                // On a read failure the trace is printed and the field stays "", so the next call
                // tries again.
                try (InputStream input = this.file.toURI().toURL().openStream()) {
                    this.fileMd5Hash = DigestUtils.md5Hex(input);
                } catch (MalformedURLException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return this.fileMd5Hash;
        }

        protected String readMd5() {
            if (this.currentMd5 == null) {
                try {
                    this.currentMd5 = Files.readString(new File(this.md5FilePath).toPath());
                } catch (IOException e) {
                    this.currentMd5 = "";
                }
            }
            return this.currentMd5;
        }

        public boolean isChanged(){
            // True when no hash is stored or the stored text differs from the computed one; the
            // computed hash is cached, so later edits to the file are seen only after getMd5
            // resets it.
            return ! CommonUtils.isValid(readMd5()) || !readMd5().equals(calcMd5());
        }

        public String getTimestamp() {
            if (this.currentTimestamp == null) {
                try {
                    this.currentTimestamp = Files.readString(new File(this.timestampFilePath).toPath());
                } catch (IOException e) {
                    this.currentTimestamp = "";
                }
            }
            return this.currentTimestamp;
        }


        public String getMd5(){
            // reset the cached hash to force recalculation
            this.fileMd5Hash = "";
            return calcMd5();
        }

        public File getFile() {
            return file;
        }

        public String getFileMd5Hash() {
            return calcMd5();
        }

        /**
         * Recalculates the file hash and writes it to the .md5 file.
         * @return the stored hash, or null if writing failed
         */
        public String updateMd5(){
            String result=getMd5();
            // A blank hash is returned as is and the sidecar is left untouched.
            if(CommonUtils.isValid(result))
                try {
                    FileUtils.string2file(result, this.md5FilePath);
                    // Clears the cache so the new hash is read back from disk.
                    this.currentMd5 = null;
                    result=readMd5();
                } catch (IOException e) {
                    result = null;
                }
            return result;
        }

        public String updateTimestamp() {
            // Epoch milliseconds as a decimal string.
            String timestamp = "" + Calendar.getInstance().getTimeInMillis();
            String result = "";
            try {
                FileUtils.string2file(timestamp, this.timestampFilePath);
                this.currentTimestamp = null;
                result = getTimestamp();
            } catch (IOException e) {
                result = null;
            }
            return result;
        }
    }


    public static void string2file(String content, String filePath) throws IOException {
        string2file(content, new File(filePath));
    }

    public static void string2file(String content, File file) throws IOException {
        if(!file.exists())
            file.createNewFile();
        // Files.writeString replaces any existing content and encodes as UTF-8 by default.
        java.nio.file.Files.writeString(file.toPath(), content);
    }
}
