package com.tellalin.vast;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/**
 * Character set used to turn VAST text into bytes for the XML parser.
 */
public class Encoding {
    /**
     * VastBuilder uses it too, to re-parse extension text that VastParser serialised.
     */
    public static final Charset CHARSET = StandardCharsets.UTF_8;
}
