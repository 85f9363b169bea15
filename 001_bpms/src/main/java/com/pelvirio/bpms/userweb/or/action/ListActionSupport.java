/*
 * Base class for list actions that can also return their results as a download. A subclass fills
 * its data in list() and renders it in convertCsv(delimiter, noLocale). listCsv and listCsvUtf16
 * run list() first, so the conversion always sees freshly loaded data, then expose the bytes
 * through getInputStream. exportGoogleSpreadsheets reuses listCsv, copies the bytes into a temp
 * file created by GoogleDocsAction, and records the file name in the session.
 */
package com.pelvirio.bpms.userweb.or.action;

import com.pelvirio.bpms.api.ValidationException;
import com.pelvirio.bpms.userweb.pe.action.GoogleDocsAction;
import com.pelvirio.bpms.util.CsvBuilder;
import com.pelvirio.bpms.web.ActionSupport;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOError;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;

import org.apache.commons.io.IOUtils;

public abstract class ListActionSupport extends ActionSupport {
    /**
     * Passed on only by the comma-separated form; the tab-separated form always passes false.
     */
    private boolean noLocale;

    protected InputStream inputStream;

    public abstract String list() throws ValidationException;

    public String listCsv() throws ValidationException {
        list();
        convertCsv();
        return "success";
    }

    public String listCsvUtf16() throws ValidationException {
        list();
        convertCsvUft16();
        return "success";
    }

    protected void convertCsv() {
        CsvBuilder csvBuilder = convertCsv(',', noLocale);
        try {
            inputStream = new ByteArrayInputStream(csvBuilder.toString().getBytes("UTF-8"));
        } catch (UnsupportedEncodingException e) {
            throw new IOError(e);
        }
    }

    protected void convertCsvUft16() {
        CsvBuilder csvBuilder = convertCsv('\t', false);
        try {
            // x-UTF-16LE-BOM is a JDK charset that writes a byte order mark followed by
            // little-endian UTF-16.
            inputStream = new ByteArrayInputStream(csvBuilder.toString().getBytes("x-UTF-16LE-BOM"));
        } catch (UnsupportedEncodingException e) {
            throw new IOError(e);
        }
    }

    protected abstract CsvBuilder convertCsv(final char delimiter, final boolean noLocale);

    public String exportGoogleSpreadsheets() throws IOException, ValidationException {
        listCsv();
        File file = GoogleDocsAction.createTempFile();
        OutputStream output = new BufferedOutputStream(new FileOutputStream(file));
        // Both streams are closed even when the copy fails.
        try {
            IOUtils.copy(inputStream, output);
        } finally {
            IOUtils.closeQuietly(output);
            IOUtils.closeQuietly(inputStream);
        }
        // Only the bare file name is stored, not its full path.
        getSession().put(GoogleDocsAction.KEY_FILE_PATH, file.getName());
        return "success";
    }

    public void setNoLocale(boolean noLocale) {
        this.noLocale = noLocale;
    }

    public InputStream getInputStream() {
        return inputStream;
    }
}
