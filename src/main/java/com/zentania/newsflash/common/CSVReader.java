package com.zentania.newsflash.common;

import com.opencsv.CSVParser;

import java.io.Reader;

/**
 * opencsv's reader with the default separator and quote, skipping the first skipLines lines
 * (a header).
 */
public class CSVReader extends com.opencsv.CSVReader {

    public CSVReader(Reader reader, int skipLines) {
        super(reader, skipLines, new CSVParser());
    }
}
