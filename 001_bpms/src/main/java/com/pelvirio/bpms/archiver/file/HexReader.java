/*
 * Declares an empty public class with no fields or methods.
 */
package com.pelvirio.bpms.archiver.file;

public class HexReader {
}
