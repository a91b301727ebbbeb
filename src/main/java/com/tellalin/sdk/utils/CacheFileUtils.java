/*
 * Builds and inspects on-disk cache locations for downloaded ad media. Every path starts from the
 * external storage root when DeviceInfo reports it mounted, and otherwise from the app cache
 * directory. A folder such as .Tellalin/PV_<appId> follows that root. Cache file names come from
 * the decoded URL: a leading dot, its MD5 hash, an underscore, the network name and the URL's
 * extension. The cache checks rebuild that same name from the URL and look for it. The class also
 * copies, reads and deletes files and lists a folder's contents; all members are static and hold
 * no state.
 */
package com.tellalin.sdk.utils;

import android.content.Context;
import android.os.Environment;

import com.tellalin.sdk.AdManager;
import com.tellalin.sdk.adnetworks.AdNetworkInfo;
import com.tellalin.sdk.debugging.Logger;
import com.tellalin.sdk.exceptions.TellalinException;
import com.tellalin.sdk.models.adcampaign.AdCampaign;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CacheFileUtils {

    /**
     * Only concatenates the root and folder name: the folder is neither created nor tested for
     * existence, and any exception is rethrown as TellalinException.
     */
    public static String getStoragePath(Context context,String folderName) throws TellalinException {
        String filePath = "";
        try {
            String basePath = context.getCacheDir().toString();
            // External storage wins whenever it is mounted, so the same folder name resolves to
            // different roots depending on mount state at call time; getOrCreateFolder,
            // getCachedFileFullPath and listCachedFiles repeat this choice and must stay in step
            // with it.
            if (DeviceInfo.isExternalStorageMounted(context)) {
                basePath = Environment.getExternalStorageDirectory().getPath();
            }
            filePath = basePath + "/" + folderName;

        } catch (Exception ex) {
            Logger.printStackTrace(ex);
            throw new TellalinException("Exception in getting file path !");
        }
        return filePath;
    }

    /**
     * Returns the folder path plus the cache file name for absoluteUrl, creating the folder on the
     * way; when absoluteUrl is not a valid string the name stays empty and the result ends in a
     * slash.
     */
    public static String getCachedFilePath(Context context, String absoluteUrl, String folderName,
                                           boolean isTellalinCampaignCachedFile, String networkName) throws TellalinException {
        String fileName = "";
        String filePath = "";
        try {
            if (StringUtils.isValidString(absoluteUrl)) {
                try {
                    // Decoding happens before hashing, so encoded and plain forms of the same URL
                    // map to the same file; a failed decode keeps the raw URL.
                    absoluteUrl = URLDecoder.decode(absoluteUrl, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    Logger.printStackTrace(e);
                }

                String fileType = "";
                if (absoluteUrl.contains(".")) {
                    fileType = absoluteUrl.substring(absoluteUrl.lastIndexOf(".")).trim();
                }
                if (StringUtils.isValidString(fileType)) {
                    // Example: for .../clip.mp4?sig=a&b=c the text from the last dot is
                    // .mp4?sig=a&b=c, and splitting on ?, & or $ keeps .mp4.
                    fileType = fileType.split("[?&$]")[0];
                }
                // Any network name containing TELLALIN collapses to TELLALIN, so those variants
                // share one cache file per URL; this naming must match buildCacheFileName or
                // lookups will miss.
                fileName = "." + HashUtils.md5(absoluteUrl) + "_"
                        + (networkName.contains("TELLALIN") ? "TELLALIN" : networkName) + fileType;
            }

            filePath = getStoragePath(context,folderName);
            File file = new File(filePath);

            if (!file.exists()) {
                if (file.mkdirs()) {
                    Logger.e("Folder Created !!");
                } else if (isTellalinCampaignCachedFile) {
                    CacheFileUtils.deleteFile(file);
                }
            }
        } catch (Exception ex) {
            Logger.printStackTrace(ex);
            throw new TellalinException("Exception in getting file name !");

        }

        return filePath + "/" + fileName;
    }

    /**
     * Reads with the default charset and appends \n after every line, so a non-empty result always
     * ends with a newline and CRLF endings become \n; closing the reader also closes is.
     */
    private static String readStream(InputStream is) throws Exception {
        BufferedReader reader;
        reader = new BufferedReader(new InputStreamReader(is));
        StringBuilder sb = new StringBuilder();
        String line = null;
        while ((line = reader.readLine()) != null) {
            sb.append(line).append("\n");
        }
        reader.close();

        return sb.toString();
    }

    public static String getNotificationFolderName(String appId) {
        return ".Tellalin/PNI_" + appId;
    }

    /**
     * Same naming rule as getCachedFilePath but without a folder; returns an empty string when the
     * URL is unusable or when decoding or hashing fails.
     */
    public static String buildCacheFileName(String absoluteUrl,String networkName) {
        String fileName = "";
        if (Validator.isUsableString(absoluteUrl)) {
            try {
                absoluteUrl = URLDecoder.decode(absoluteUrl, "UTF-8");
                String fileType = getFileExtension(absoluteUrl);
                fileName = "." + HashUtils.md5(absoluteUrl) + "_"
                        + (networkName.contains("TELLALIN") ?
                        "TELLALIN" : networkName) + fileType;
            } catch (UnsupportedEncodingException | TellalinException e) {
                Logger.printStackTrace(e);
            }
        }
        return fileName;
    }

    /**
     * For a directory, deletes only its direct entries and logs each result, leaving the directory
     * itself and any non-empty subdirectory in place; for a plain file, deletes it if present and
     * logs a failure.
     */
    public static void deleteFile(File file) {
        if (file.isDirectory()) {
            String[] children = file.list();
            for (String aChildren : children) {
                boolean success = new File(file, aChildren).delete();
                Logger.e("Delete :: " + aChildren + " :: " + success);
            }
        } else {
            if (file.exists()) {
                if (!file.delete()) {
                    Logger.e("Could not delete file " + file);
                }
            }
        }
    }

    /**
     * Rebuilds the expected cache name through getCachedFilePath and compares only its final path
     * segment against the names listCachedFiles returns; any exception yields false.
     */
    public static boolean isVideoCached(Context context, AdCampaign campaignModel, AdNetworkInfo networkInfo) {
        try {
            // folderName
            String folderName = getVideoFolderName(AdManager.getInstance().getApplicationId());
            String localPath = CacheFileUtils.getCachedFilePath(context,campaignModel.getCampaignFormUrl().trim()
                    , folderName, false, networkInfo.getName());
            Logger.d("Inside isVideoExists: check if file is cached earlier : " + localPath);

            List<String> cachedFiles = listCachedFiles(context, folderName);

            // Example: a path ending /.Tellalin/PV_42/.abc_NET.mp4 gives .abc_NET.mp4.
            String localFileName = localPath.substring(localPath.lastIndexOf("/") + 1);

            if (cachedFiles.contains(localFileName.trim())) {
                return true;
            }
        } catch (Exception e) {
            Logger.i("File is not cached earlier. Stream It.");
        }
        return false;
    }

    /**
     * Checks the file directly instead of listing the folder: it must exist, be a regular file and
     * be readable. An unusable URL produces an empty name, so localPath names the folder itself,
     * isFile() fails and the result is false.
     */
    public static boolean isFileCached(Context context, String url,String networkName) {
        try {
            // folderName
            String folderName = getVideoFolderName(AdManager.getInstance().getApplicationId());
            String path = getOrCreateFolder(context,folderName);
            String cacheFileName = buildCacheFileName(url, networkName);
            String localPath = path + "/" + cacheFileName;
            File file = new File(localPath);
            if (file.exists() && file.isFile() && file.canRead()) {
                return true;
            }
        } catch (Exception e) {
            Logger.i("File is not cached earlier. Stream It.");
        }
        return false;
    }


    /**
     * Copies in 4096-byte chunks until read returns -1 and returns true only if the loop finished
     * without an IOException; toFile is created or truncated, and errors while closing are only
     * logged and do not change the returned flag.
     */
    public static boolean copyFile(File fromFile, File toFile) {
        InputStream is = null;
        OutputStream os = null;
        boolean isCopyFlag = false;
        try {
            is = new FileInputStream(fromFile);
            os = new FileOutputStream(toFile);
            byte[] buffer = new byte[4096];
            int length;

            while (true) {
                length = is.read(buffer);

                if (length == -1) {
                    break;
                }

                os.write(buffer, 0, length);
            }
            isCopyFlag = true;
        } catch (IOException e) {
            Logger.printStackTrace(e);
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    Logger.printStackTrace(e);
                }
            }
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    Logger.printStackTrace(e);
                }
            }

        }
        return isCopyFlag;
    }

    /**
     * Builds the same path as isFileCached without creating the folder or checking that the file
     * exists; an unusable URL yields a path ending in the folder and a slash.
     */
    public static String getCachedFileFullPath(Context context, String url,String networkName) {

        String localPath = context.getCacheDir().getPath();
        if (DeviceInfo.isExternalStorageMounted(context)) {
            localPath = Environment.getExternalStorageDirectory().getPath();
        }

        // folderName
        String folderName = getVideoFolderName(AdManager.getInstance().getApplicationId());

        localPath = localPath + "/" + folderName;

        String cacheFileName = CacheFileUtils.buildCacheFileName(url, networkName);
        localPath = localPath + "/" + cacheFileName;

        return localPath;
    }

    /**
     * get string from file.
     *
     * @param filePath file path.
     * @return String
     * @throws Exception throws Exception.
     */
    public static String readFileToString(String filePath) throws Exception {
        File fl = new File(filePath);
        FileInputStream fin = new FileInputStream(fl);
        String ret = readStream(fin);
        fin.close();
        return ret;
    }

    /**
     * Returns bare file names, not paths, for the folder under the same root choice as
     * getStoragePath, creating the folder if needed; a folder that cannot be created, or any other
     * failure, surfaces as TellalinException.
     */
    public static List<String> listCachedFiles(Context context, String folder) throws TellalinException {
        List<String> cachedFiles;
        try {
            File cacheDirectory;
            if (DeviceInfo.isExternalStorageMounted(context)) {
                cacheDirectory = new File(Environment.getExternalStorageDirectory().getPath() + "/" + folder);
            } else {
                cacheDirectory = new File(context.getCacheDir().getPath() + "/" + folder);
            }

            if (!cacheDirectory.exists() && !cacheDirectory.mkdirs())
                throw new TellalinException("Could not create the videos folder!!.");

            if (cacheDirectory.isDirectory()) {
                String[] files = cacheDirectory.list();
                if (files.length > 0) {
                    // Arrays.asList gives a fixed-size list backed by the array, so callers must
                    // not add or remove entries; only the empty cases return a mutable ArrayList.
                    cachedFiles = Arrays.asList(files);
                } else {
                    cachedFiles = new ArrayList<>();
                }
            } else {
                cachedFiles = new ArrayList<>();
            }
        } catch (Exception ex) {
            Logger.printStackTrace(ex);
            throw new TellalinException("Exception in getting files !");
        }
        return cachedFiles;
    }

    /**
     * get tellalin campaign folder.
     *
     * @param context application context.
     * @return String
     */
    public static String getCampaignFolder(Context context, String appId) {

        String filePath = null;
        // Errors are logged and swallowed; if getStoragePath throws, the method returns null
        // instead of a path.
        try {
            filePath = CacheFileUtils.getStoragePath(context,
                    ".Tellalin/PCC_" + appId);
            File file = new File(filePath);

            if (!file.exists() && file.mkdirs()) {
                Logger.e("Folder Created !!");
            }
        } catch (Throwable e) {
            Logger.printStackTrace(e);
        }
        return filePath;
    }

    public static String getVideoFolderName(String appId) {
        //get the video folder name.
        return ".Tellalin/PV_" + appId;
    }

    /**
     * Like getStoragePath but never throws: a failure is logged and an empty string is returned;
     * otherwise the folder is created when missing, with the mkdirs result ignored.
     */
    public static String getOrCreateFolder(Context context, String folderName) {
        String filePath = "";
        try {
            String basePath = context.getCacheDir().toString();
            if (DeviceInfo.isExternalStorageMounted(context)) {
                basePath = Environment.getExternalStorageDirectory().getPath();
            }
            filePath = basePath + "/" + folderName;
        } catch (Exception ex) {
            Logger.printStackTrace("error getting file path: ", ex);
        }
        if (Validator.isUsableString(filePath)) {
            File file = new File(filePath);
            if(!file.exists()){
                file.mkdirs();
            }
        }
        return filePath;
    }

    public static String getImageFolderName(String appId) {
        return ".Tellalin/PI_" + appId;
    }

    /**
     * Returns the text from the last dot onward, cut at the first ?, & or $; a URL without a dot
     * yields an empty string.
     */
    public static String getFileExtension(String absoluteUrl){
        String fileType = "";
        if (absoluteUrl.contains(".")) {
            fileType = absoluteUrl.substring(absoluteUrl.lastIndexOf(".")).trim();
        }
        if (Validator.isUsableString(fileType)) {
            String[] splits = fileType.split("[?&$]");
            fileType = splits[0];
        }
        return fileType;
    }

}
