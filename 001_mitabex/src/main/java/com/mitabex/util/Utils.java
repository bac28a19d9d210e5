/*
 * Stateless helpers for finding a byte pattern with the Knuth-Morris-Pratt method, converting
 * between bytes and strings, reading and writing INI keys through ini4j, and small file tasks.
 * Each call builds its own failure table, Ini or File object, so nothing is shared between calls
 * and they can be made in any order. Most failures turn into sentinel results (-1, "" or null).
 * The two encoding methods instead throw UnsupportedEncodingException.
 */
package com.mitabex.util;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.UUID;

import org.ini4j.Ini;

public class Utils {
    public int indexOf(byte[] data, byte[] pattern) {
        return indexOf(data, 0, pattern);
    }

    // Knuth-Morris-Pratt search for pattern in data, starting at data_offset
    public int indexOf(byte[] data, int data_offset, byte[] pattern) {
        // The table is rebuilt on every call, so repeated searches for the same pattern pay for it
        // each time.
        int[] failure = computeFailure(pattern);

        int j = 0;
        if (data.length == 0) {
            return -1;
        }

        // j counts the pattern bytes matched so far. On a mismatch it falls back through the
        // failure table, so data is never rescanned.
        for (int i = data_offset; i < data.length; i++) {
            while (j > 0 && pattern[j] != data[i]) {
                j = failure[j - 1];
            }
            if (pattern[j] == data[i]) {
                j++;
            }
            if (j == pattern.length) {
                // i is the index of the last matched byte. A 3-byte match ending at i=5 starts at
                // 3.
                return i - pattern.length + 1;
            }
        }
        return -1;
    }

    // Builds the KMP failure table: longest proper prefix that is also a suffix
    private int[] computeFailure(byte[] pattern) {
        int[] failure = new int[pattern.length];
        int j = 0;
        for (int i = 1; i < pattern.length; i++) {
            while (j > 0 && pattern[j] != pattern[i]) {
                j = failure[j - 1];
            }
            if (pattern[j] == pattern[i]) {
                j++;
            }
            // For pattern ABAB the table is [0,0,1,2]. After matching ABAB, a mismatch resumes
            // with AB already matched.
            failure[i] = j;
        }

        return failure;
    }

    public String getString(byte[] data, String encoding) throws UnsupportedEncodingException {
        // A null encoding falls back to the platform default charset.
        return (encoding != null) ? (new String(data, encoding)) : (new String(data));
    }

    public byte[] getBytes(String data, String encoding) throws UnsupportedEncodingException {
        return (encoding != null) ? (data.getBytes(encoding)) : (data.getBytes());
    }

    public int indexOfIgnoreCase(String str1, String str2) {
        return str1.toLowerCase().indexOf(str2.toLowerCase());
    }

    public String GetIniValue(String strSection, String strKeyName, String strIniPath) {
        String strResult = "";

        try {
            Ini ini = null;

            File file = new File(strIniPath);
            ini = new Ini(file);

            // A missing file, a parse error, or an absent section or key all yield "".
            strResult = ini.get(strSection, strKeyName);
            if (strResult == null) {
                strResult = "";
            }
        } catch (Exception ex) {
            strResult = "";
        }

        return strResult;
    }

    public String SetIniValue(String strSection, String strKeyName, String strKeyValue, String strIniPath) {
        String strResult = "";

        try {
            Ini ini = null;

            File file = new File(strIniPath);
            ini = new Ini(file);

            // put returns the key's previous value and store writes the whole file back. The
            // caller gets "" for a new key and null on any failure.
            strResult = ini.put(strSection, strKeyName, strKeyValue);
            ini.store();
            if (strResult == null) {
                strResult = "";
            }
        } catch (Exception ex) {
            strResult = null;
        }

        return strResult;
    }

    public long GetFileSize(String strFilePath) {
        long nResult = -1;

        File file = new File(strFilePath);
        // A missing file yields -1.
        if (file.exists()) {
            try {
                nResult = file.length();
            } catch (Exception ex) {
                nResult = -1;
            }
        }

        return nResult;
    }

    public String CreateFile(String strFilePath) {
        String strResult = "";

        try {
            File file = new File(strFilePath);
            // createNewFile is false when the file already exists, so that case returns "" just
            // like an error.
            if (true == file.createNewFile()) {
                strResult = strFilePath;
            }
        } catch (Exception ex) {
            strResult = "";
        }

        return strResult;
    }

    public String GetFileNameWithoutExtension(String strFilePath) {
        String strResult = new File(strFilePath).getName();
        // Only the last dot counts: a.tar.gz gives a.tar, and .bashrc gives "".
        int nIdx = strResult.lastIndexOf('.');

        if (nIdx != -1) {
            strResult = strResult.substring(0, nIdx);
        }

        return strResult;
    }

    public String CreateUniqueFile(String strPath, String strExt) {
        try {
            // /tmp becomes /tmp/. For an empty path both sides are -1, so no separator is added
            // and the file lands in the working directory.
            if (strPath.lastIndexOf(File.separator) != strPath.length() - 1) {
                strPath = strPath + File.separator;
            }

            String strFormat = "%s%s%s";
            // The extension is appended as given, so it must include its own dot.
            String strFilePath = String.format(strFormat, strPath, UUID.randomUUID().toString(), strExt);

            File file = new File(strFilePath );
            if(true == file.createNewFile()) {
                return strFilePath;
            }
        } catch (Exception ex) {}

        return "";
    }
}
