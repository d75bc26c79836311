/*
 * Stand-in for fastjson's parser Feature (outside code, not in this repo). Parsed objects of the JSON
 * stand-in always keep the key order of the text, so OrderedField needs no further work.
 */
package com.alibaba.fastjson.parser;

public enum Feature {
    OrderedField
}
