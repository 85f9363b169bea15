package com.pelvirio.bpms.web;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.httpclient.util.EncodingUtil;

/**
 * Content-Dispositionヘッダにファイル名をUTF-8で書き出すFilePartです。
 */
public class FilePart extends org.apache.commons.httpclient.methods.multipart.FilePart {
  public FilePart(String name, String fileName, File file,
                  String contentType, String charset)
       throws FileNotFoundException {
    super(name, fileName, file, contentType, charset);
    setCharSet(charset);
  }

  protected void sendDispositionHeader(OutputStream stream)
       throws IOException {
    // The name parameter is written as in Part, then the filename parameter using the name's UTF-8 bytes. A
    // null file name adds nothing.
    stream.write(CONTENT_DISPOSITION_BYTES);
    stream.write(QUOTE_BYTES);
    stream.write(EncodingUtil.getAsciiBytes(getName()));
    stream.write(QUOTE_BYTES);
    String filename = getSource().getFileName();
    if (filename != null) {
      stream.write(EncodingUtil.getAsciiBytes("; filename="));
      stream.write(QUOTE_BYTES);
      stream.write(EncodingUtil.getBytes(filename, "UTF-8"));
      stream.write(QUOTE_BYTES);
    }
  }
}
