/*
 * Loads resource bundles from UTF-8 ".txt" files on the class path and, for names under
 * "message/", wraps them with a DbFile fetched through DbFileService. newBundle drives the work:
 * newTextBundle reads the class-path file, then wrapDbBundle decides whether a database entry
 * overlays it. Only the "java.text" format is offered and locale fallback is off, so each
 * requested locale is resolved on its own.
 */
package com.pelvirio.bpms.spring;

import com.google.gdata.util.common.base.Objects;
import com.google.inject.internal.Lists;
import com.pelvirio.bpms.core.model.DbFile;
import com.pelvirio.bpms.core.service.DbFileService;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * DBからリソースバンドルを読み込むリソースバンドルコントロール
 *
 */
@Component
public class ResourceBundleControl extends ResourceBundle.Control {

    @Autowired
    private DbFileService dbFileService;

    private static final String FORMAT_TEXT = "java.text";

    /* 実装したバンドルタイプ */
    private final List<String> FORMATS = Lists.newArrayList(FORMAT_TEXT);

    /**
     * Because only "java.text" is listed, ResourceBundle.getBundle calls newBundle with that
     * format alone and never looks for class or properties bundles.
     */
    @Override
    public List<String> getFormats(String baseName) {
        return FORMATS;
    }

    /*
     * フォールバックでのロケール検索はさせない。
     */
    @Override
    public Locale getFallbackLocale(String baseName, Locale locale) {
        // Returning null stops getBundle from retrying with Locale.getDefault() once the
        // candidates for the requested locale are exhausted.
        return null;
    }

    @Override
    public ResourceBundle newBundle(String baseName, Locale locale, String format, ClassLoader loader, boolean reload)
        throws IllegalAccessException, InstantiationException, IOException {

        Objects.nonNull(baseName);
        Objects.nonNull(locale);
        Objects.nonNull(format);
        Objects.nonNull(loader);

        DbFile file = null;
        // The class-path bundle may be null when no file exists; it is still passed on so a
        // database entry can be looked up.
        ResourceBundle bundle = newTextBundle(baseName, locale, loader, reload);
        return wrapDbBundle(toBundleName(baseName, locale), bundle);
    }

    /**
     * テキスト形式のリソースバンドルを生成する。
     *
     * @param baseName
     * @param locale
     * @param loader
     * @param reload
     * @return
     * @throws IOException
     * @throws UnsupportedEncodingException
     */
    private ResourceBundle newTextBundle(String baseName, Locale locale, ClassLoader loader, boolean reload)
        throws IOException, UnsupportedEncodingException {
        // For example, base name "message/app" with locale ja_JP gives bundle name
        // "message/app_ja_JP" and resource "message/app_ja_JP.txt".
        String bundleName = toBundleName(baseName, locale);
        Objects.nonNull(bundleName);
        String resourceName = toResourceName(bundleName, "txt");
        InputStream stream = null;
        if (reload) {
            URL url = loader.getResource(resourceName);
            if (url != null) {
                URLConnection connection = url.openConnection();
                if (connection != null) {
                    // Disable caches to get fresh data for
                    // reloading.
                    connection.setUseCaches(false);
                    stream = connection.getInputStream();
                }
            }
        } else {
            stream = loader.getResourceAsStream(resourceName);
        }

        if (stream != null) {
            try {
                // Reading through a UTF-8 reader lets the files hold non-Latin text directly,
                // instead of the ISO-8859-1 used by PropertyResourceBundle's stream constructor.
                BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
                return new PropertyResourceBundle(reader);
            } finally {
                stream.close();
            }
        } else {
            // Null tells the ResourceBundle machinery that no class-path bundle exists for this
            // locale.
            return null;
        }
    }

    /**
     * 必要に応じて、DBからのプロパティファイル読み込み結果でリソースバンドルをラップする。
     *
     * @param bundleName
     * @param bundle
     * @return
     * @throws IOException
     */
    private ResourceBundle wrapDbBundle(String bundleName, ResourceBundle bundle) throws IOException {
        String resourceName = toResourceName(bundleName, "txt");
        // Only names under "message/" consult the database; any other name returns the class-path
        // result unchanged, even when it is null.
        if (!resourceName.startsWith("message/")) {
            return bundle;
        }
        DbFile file = dbFileService.get(resourceName, false);
        // With no DbFile stored for this resource name, the class-path bundle is used as is.
        if (file == null) {
            return bundle;
        }
        return new DbResourceBundle(file, bundle);
    }
}
