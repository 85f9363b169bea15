/*
 * Builds CSV text one field at a time. Each append first writes the delimiter unless the field is
 * the first in its row, then writes the value, so a null still leaves an empty field in place.
 * Strings, dates and enums are wrapped in quotes, but numbers are not. The newLine method ends a
 * row with CR LF and starts the next one.
 */
package com.pelvirio.bpms.util;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * CSV作成クラス。
 */
public class CsvBuilder {
    private StringBuilder builder = new StringBuilder();
    /**
     * True until the first field of a row is written; comma clears it and newLine sets it again.
     */
    private boolean isHead = true;
    private char delimiter = ',';

    public CsvBuilder() {
    }

    public CsvBuilder(char delimiter) {
        this.delimiter = delimiter;
    }

    public void append(Long i) {
        comma();

        if (i != null) {
            builder.append((long) i);
        }
    }

    public void append(BigDecimal bigDecimal) {
        comma();

        if (bigDecimal != null) {
            builder.append(bigDecimal.toPlainString());
        }
    }

    public void append(String string) {
        comma();

        if (string != null) {
            builder.append('"');
            // 改行コードを統一
            final String uniString = StringUtils.unifyNewLine(string);
            // "を""にエスケープ
            builder.append((uniString).replaceAll("\"", "\"\""));
            builder.append('"');
        }
    }

    private static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", java.util.Locale.ENGLISH);

    public void append(Date date) {
        comma();

        if (date != null) {
            builder.append('"');
            // The formatter is a single static instance shared by every builder, and
            // SimpleDateFormat is not thread-safe, so formatting is locked on it.
            synchronized (DATE_FORMAT) {
                builder.append(DATE_FORMAT.format(date));
            }
            builder.append('"');
        }
    }

    public void append(Enum e) {
        comma();

        if (e != null) {
            builder.append('"');
            builder.append(e.toString());
            builder.append('"');
        }
    }

    private void comma() {
        if (!isHead)
            builder.append(delimiter);
        else
            isHead = false;
    }

    public void newLine() {
        builder.append('\r');
        builder.append('\n');
        isHead = true;
    }

    @Override
    public String toString() {
        return builder.toString();
    }
}
