/*
 * Collects the string constants used to configure a word-segmentation tokenizer: key names,
 * predefined values those keys can take, and a default paired with each key. Every member is a
 * public static final String, so the class holds no state and callers read the constants directly.
 * Flags and small integers are stored as text too, so a flag is "true" or "false" and a numeric
 * choice is one of the numeral strings, not a primitive value.
 */
package com.aliyun.odps.xlib.nlp;

public class AliWSConf {
    /**
     * Each key's text is spelled exactly like its field name, so the field and the key read the
     * same; changing a string here changes the key text while the field name stays.
     */
    public static final String ConfPath = "ConfPath";
    public static final String Tokenizer = "Tokenizer";
    public static final String Enable = "Enable";
    public static final String Language = "Language";
    public static final String DataDir = "DataDir";
    public static final String SegmentAlgorithm = "SegmentAlgorithm";
    public static final String EnableDfa = "EnableDfa";
    public static final String EnablePerson = "EnablePerson";
    public static final String EnableOrgnization = "EnableOrgnization";
    public static final String UserDict = "UserDict";
    public static final String EnableCorrect = "EnableCorrect";
    public static final String CorrectDict = "CorrectDict";
    public static final String EnablePos = "EnablePos";
    public static final String EnableTelephoneRetrieval = "EnableTelephoneRetrieval";
    public static final String EnableTimeRetrieval = "EnableTimeRetrieval";
    public static final String EnableDateRetrieval = "EnableDateRetrieval";
    public static final String EnableNumberLetterRetrieval = "EnableNumberLetterRetrieval";
    public static final String EnableChnNumMerge = "EnableChnNumMerge";
    public static final String EnableNumMerge = "EnableNumMerge";
    public static final String NumberSplitLength = "NumberSplitLength";
    public static final String EnableChnTimeMerge = "EnableChnTimeMerge";
    public static final String EnableChnDateMerge = "EnableChnDateMerge";
    public static final String EnableCrossSemanticRetrieval = "EnableCrossSemanticRetrieval";
    public static final String CrossSemanticDict = "CrossSemanticDict";
    public static final String EnableNormalizedOutput = "EnableNormalizedOutput";
    public static final String EnablePersonNameRetrieval = "EnablePersonNameRetrieval";
    public static final String EnableSemanticTagOutput = "EnableSemanticTagOutput";

    // 以下字段为后处理的参数
    public static final String SegSeparator = "SegSeparator";
    /**
     * Post-processing keys control how segmented output is joined into text; each has a matching
     * default at the end of the class.
     */
    public static final String PosSeparator = "PosSeparator";
    public static final String SemSeparator = "SemSeparator";
    /**
     * Its default further down is kOne, one of the numeral strings defined in this class.
     */
    public static final String SegTokenType = "SegTokenType";

    // 部分参数的预定义值如下
    public static final String kConfPath = "./AliTokenizer.conf";
    /**
     * All four dictionary and data paths are absolute and share the kDataDir prefix, so moving the
     * data directory means updating each one; kConfPath alone is relative and so resolves against
     * the process's working directory.
     */
    public static final String kDataDir = "/usr/local/libdata/AliWS/data/data_taobao";
    public static final String kUserDict = "/usr/local/libdata/AliWS/data/data_taobao/ws-usr.dict";
    public static final String kCorrectDict = "/usr/local/libdata/AliWS/data/data_taobao/ws-correct.dict";
    public static final String kCrossSemanticDict = "/usr/local/libdata/AliWS/data/data_taobao/ws-cross-semantic-retrieval.dict";

    public static final String kTrue = "true";
    public static final String kFalse = "false";
    /**
     * Named choice strings; as plain text they are case-sensitive under String.equals, so
     * mixed-case forms such as kChinese differ from all-lower-case input.
     */
    public static final String kTaobaoChn = "TAOBAO_CHN";
    public static final String kInternetChn = "INTERNET_CHN";
    public static final String kDaogouChn = "DAOGOU_CHN";
    public static final String kB2bChn = "B2B_CHN";
    public static final String kInternetJpn = "INTERNET_JPN";
    public static final String kInternetEng = "INTERNET_ENG";
    public static final String kChar= "CHAR";
    public static final String kChinese = "Chinese";
    public static final String kEnglish = "English";
    public static final String kJapanese = "Japanese";
    public static final String kCRF = "CRF";
    public static final String kUNIGRAM = "UNIGRAM";


    /**
     * Numerals are kept as strings so they fit the all-String key and value scheme of this class.
     */
    public static final String kZero = "0";
    public static final String kOne = "1";
    public static final String kTwo = "2";
    public static final String kThree = "3";

    // 分词服务参数的默认值
    public static final String DefualtConfPath = null;
    /**
     * A null default means this class supplies no value for that key; most service keys are left
     * this way.
     */
    public static final String DefualtTokenizer = null;
    public static final String DefualtEnable = null;
    public static final String DefualtLanguage = null;
    public static final String DefualtDataDir = null;
    public static final String DefualtSegmentAlgorithm = null;
    public static final String DefualtEnableDfa = null;
    /**
     * EnablePerson and EnableOrgnization default to kTrue, while EnablePos and
     * EnableSemanticTagOutput default to kFalse; these four are the only service keys here with
     * non-null defaults.
     */
    public static final String DefualtEnablePerson = kTrue;
    public static final String DefualtEnableOrgnization = kTrue;
    public static final String DefualtUserDict = null;
    public static final String DefualtEnableCorrect = null;
    public static final String DefualtCorrectDict = null;
    public static final String DefualtEnablePos = kFalse;
    public static final String DefualtEnableTelephoneRetrieval = null;
    public static final String DefualtEnableTimeRetrieval = null;
    public static final String DefualtEnableDateRetrieval = null;
    public static final String DefualtEnableNumberLetterRetrieval = null;
    public static final String DefualtEnableChnNumMerge = null;
    public static final String DefualtEnableNumMerge = null;
    public static final String DefualtNumberSplitLength = null;
    public static final String DefualtEnableChnTimeMerge = null;
    public static final String DefualtEnableChnDateMerge = null;
    public static final String DefualtEnableCrossSemanticRetrieval = null;
    public static final String DefualtCrossSemanticDict = null;
    public static final String DefualtEnableNormalizedOutput = null;
    public static final String DefualtEnablePersonNameRetrieval = null;
    public static final String DefualtEnableSemanticTagOutput = kFalse;

    // 分词后处理器的默认参数如下
    public static final String DefualtSegSeparator = " ";
    /**
     * Post-processor defaults: a single space between segments, "/" for PosSeparator and "|" for
     * SemSeparator, with SegTokenType defaulting to kOne.
     */
    public static final String DefualtPosSeparator = "/";
    public static final String DefualtSemSeparator = "|";
    public static final String DefualtSegTokenType = kOne;
}
