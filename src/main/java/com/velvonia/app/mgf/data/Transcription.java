/*
 * Holds a transcription response made of a version, a header with a status and a list of results,
 * each with confidence, lexical text, name and scenario. Result and Header are non-static inner
 * classes, and confidence is kept as a string.
 */
package com.velvonia.app.mgf.data;

import java.util.List;

public class Transcription {
    public class Result {

        public String confidence;

        public String lexical;

        public String name;

        public String scenario;

    }

    public class Header {

        public String lexical;

        public String name;

        public String scenario;

        public String status;

    }


    public String version;

    public List<Result> results;

    public Header header;

}
