package ru;

import java.io.Reader;

/**
 * The CSV reader the app names, handed on to opencsv's.
 */
public class CSVReader extends au.com.bytecode.opencsv.CSVReader {

    public CSVReader(Reader reader, char separator, char quote, int skipLines) {
        super(reader, separator, quote, skipLines);
    }
}
