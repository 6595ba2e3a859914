/*
 * Keeps a local copy of patching-tool-info.xml, in the cache folder under the working directory,
 * in step with the remote copy. updateCache creates the folder if needed and sends a conditional
 * request that carries the local file's modification time. It downloads the file again through
 * FileOperations only when the server answers 200. The method either returns true or throws, first
 * logging a hint for timeouts and proxy authentication failures.
 */
package com.liferay.patching.tool.apply;

import com.liferay.patching.tool.proxy.ProxySettings;
import com.liferay.patching.tool.settings.ToolSettings;

import java.io.File;
import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

import lombok.SneakyThrows;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Contains Cache update functions.  Checks remote server for changes, and
 * downloads the updated cache contents.
 *
 */
public class CacheUpdater {

    @SneakyThrows
    public final boolean updateCache(
            ToolSettings settings,
            ProxySettings proxySettings) {

        final String remoteCacheRoot = "://files.patches.example/public/support/";

        final String REMOTE_CACHE_PATH_FMT = remoteCacheRoot + "%s";

        String userDir =
                System.getProperty("user.dir");

        File cacheDir = new File(userDir + '/' + "cache");

        if (!cacheDir.exists()) {
            // Create it.
            logger.debug(
                "Cache folder does not exist. \r\n  * Creating: " +
                    cacheDir.getCanonicalPath());

            boolean mkdirs = cacheDir.mkdirs();

            if (!mkdirs) {
                throw new IOException(
                    "\r\n  *  Unable to create the cache folder: " +
                        cacheDir);
            }
        }

        try {
            File patchingToolInfoXml = new File(userDir + '/' + "cache" +
                        '/' + "patching-tool-info.xml");

            // -1 stands for no local copy; otherwise the file's timestamp goes into the
            // If-Modified-Since header.
            long lastModified = -1;

            if (patchingToolInfoXml.exists()) {
                boolean devMode =
                        settings.getBooleanProperty(
                        "development.mode", false);

                // In development mode an existing cached file is used as it is, and no request is
                // made.
                if (devMode) {
                    return true;
                }

                lastModified = patchingToolInfoXml.lastModified();
            }

            String remotePatchingToolUrl =
                    String.format(
                    REMOTE_CACHE_PATH_FMT,
                    "patching-tool-info.xml");

            String protocol;

            // HTTPS is used unless only an HTTP proxy is configured; the root string starts with
            // "://", so the scheme is simply prefixed to it.
            if (proxySettings.isHttpsProxy() || proxySettings.isSocksProxy()) {
                protocol = "https";
            } else if (proxySettings.isHttpProxy()) {
                protocol = "http";
            } else {
                protocol = "https";
            }

            remotePatchingToolUrl =
                    protocol + remotePatchingToolUrl;

            HttpURLConnection connection =
                    (HttpURLConnection) (new URL(remotePatchingToolUrl)).
                    openConnection();

            connection.setIfModifiedSince(lastModified);
            // The same configured timeout in milliseconds bounds both connecting and reading;
            // exceeding either raises the SocketTimeoutException handled below.
            connection.setConnectTimeout(
                    settings.getConnectionTimeout());
            connection.setReadTimeout(
                    settings.getConnectionTimeout());

            int code = connection.getResponseCode();

            if (code == HttpURLConnection.HTTP_OK) {
                // The header date only feeds the debug message; the download does not depend on
                // it.
                long remoteLastModified =
                        connection.getHeaderFieldDate(
                        "Last-Modified", 0);

                if (remoteLastModified == 0) {
                    logger.debug(
                        "Last-Modified field is missing or malformed");
                }

                FileOperations fileOperations =
                        ServiceLocator.getFileOperations();

                // The download is a separate request made through FileOperations, not a read of
                // this connection's body.
                fileOperations.downloadFile(
                        remotePatchingToolUrl, patchingToolInfoXml);

            } else if (code == HttpURLConnection.HTTP_NOT_MODIFIED) {
                // The cached copy is still current.
                logger.debug(patchingToolInfoXml.getCanonicalPath() +
                    " is up to date.");
            } else {
                // Thrown inside the try so the ConnectException handler sees it: a 407 answer
                // yields "Unexpected response code: 407", which triggers the proxy authentication
                // hint.
                throw new ConnectException(
                    "Unexpected response code: " + code);
            }

            return true;

        } catch (SocketTimeoutException e) {
            logger.warn(
                "Connection timeout. More than " +
                    settings.getConnectionTimeout() + "ms elapsed.");

            logger.info(
                "You can specify the connection timeout by setting the '" +
                    "connection.timeout" +
                        "' property in the Patching Tool configuration");

            throw e;
        } catch (ConnectException e) {
            String msg = e.getMessage();

            if (msg.contains("407")) {
                logger.warn(
                    "HTTP Status-Code 407: Proxy Authentication Required.\r\n" +
                        "Set the proxy authentication parameters in the Patching Tool" +
                        "configuration");
            }

            throw e;
        }
    }

    private static Logger logger = LogManager.getLogger(
            CacheUpdater.class);


}
