package com.velriro.ant;

/**
 * Integer codes for entity kinds and component kinds, kept as plain ints rather than an enum.
 */
public class KConstants 
{

    /**
     * Each KEntity subclass returns exactly one ENT_ANT_* value from getKind. Keep the codes
     * distinct.
     */
    public static final int ENT_ANT_UNKNOWN                 = 0;             // unknown token or empty
    public static final int ENT_ANT_TASK                    = 1;             // a task
    public static final int ENT_ANT_DATATYPE                = 2;             // a datatype (type, pattern set or file set)
    public static final int ENT_ANT_FILTER_READER           = 3;             // a filter reader
    public static final int ENT_ANT_TOKEN_FILTER            = 4;             // a token filter
    public static final int ENT_ANT_TOKENIZER               = 5;             // a tokenizer
    public static final int ENT_ANT_PATH_ELEMENT            = 6;             // something like path or class path
    public static final int ENT_ANT_FILENAME_MAPPER         = 7;             // file name mapper
    public static final int ENT_ANT_CONDITION               = 8;             // condition
    public static final int ENT_ANT_FILE_SELECTOR           = 9;             // file-selector
    public static final int ENT_ANT_NAME_ENTRY              = 10;            // PatternSet.NameEntry
    public static final int ENT_ANT_MANIFEST                = 11;            // Manifest
    public static final int ENT_ANT_GENERIC                 = 12;            // generic extra object

    /**
     * Component kinds are a separate code space. Their values overlap the ENT_ANT_* codes, so
     * never compare the two.
     */
    public static final int COMPONENT_TASK  = 1;                             // component kind
    public static final int COMPONENT_DATA  = 2;

}
