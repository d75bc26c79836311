/*
 * Stand-in for the service SDK's type-name parser: turns names such as BIGINT, decimal(10,2),
 * VARCHAR(20), MAP<STRING,ARRAY<BIGINT>> or STRUCT<a:INT,b:STRING> into TypeInfo objects.
 */
package com.aliyun.odps.type;

import java.util.ArrayList;
import java.util.List;

import com.aliyun.odps.OdpsType;

public class TypeInfoParser {

  private final String text;
  private int pos;

  private TypeInfoParser(String text) {
    this.text = text;
  }

  public static TypeInfo getTypeInfoFromTypeString(String name) {
    if (name == null) {
      throw new IllegalArgumentException("Type name is null");
    }
    TypeInfoParser p = new TypeInfoParser(name);
    TypeInfo t = p.parse();
    p.skipSpace();
    if (p.pos != p.text.length()) {
      throw p.error();
    }
    return t;
  }

  private IllegalArgumentException error() {
    return new IllegalArgumentException("Invalid type name at " + pos + ": " + text);
  }

  private void skipSpace() {
    while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) {
      pos++;
    }
  }

  private String word() {
    skipSpace();
    int start = pos;
    while (pos < text.length()
        && (Character.isLetterOrDigit(text.charAt(pos)) || text.charAt(pos) == '_')) {
      pos++;
    }
    if (start == pos) {
      throw error();
    }
    return text.substring(start, pos);
  }

  private boolean accept(char c) {
    skipSpace();
    if (pos < text.length() && text.charAt(pos) == c) {
      pos++;
      return true;
    }
    return false;
  }

  private void expect(char c) {
    if (!accept(c)) {
      throw error();
    }
  }

  private int number() {
    try {
      return Integer.parseInt(word());
    } catch (NumberFormatException e) {
      throw error();
    }
  }

  private TypeInfo parse() {
    String w = word().toUpperCase();
    OdpsType type;
    try {
      type = OdpsType.valueOf(w);
    } catch (IllegalArgumentException e) {
      throw error();
    }
    switch (type) {
      case CHAR:
      case VARCHAR: {
        expect('(');
        int len = number();
        expect(')');
        return type == OdpsType.CHAR ? TypeInfoFactory.getCharTypeInfo(len)
                                     : TypeInfoFactory.getVarcharTypeInfo(len);
      }
      case DECIMAL: {
        if (!accept('(')) {
          return TypeInfoFactory.DECIMAL;
        }
        int precision = number();
        int scale = accept(',') ? number() : 0;
        expect(')');
        return TypeInfoFactory.getDecimalTypeInfo(precision, scale);
      }
      case ARRAY: {
        expect('<');
        TypeInfo e = parse();
        expect('>');
        return TypeInfoFactory.getArrayTypeInfo(e);
      }
      case MAP: {
        expect('<');
        TypeInfo k = parse();
        expect(',');
        TypeInfo v = parse();
        expect('>');
        return TypeInfoFactory.getMapTypeInfo(k, v);
      }
      case STRUCT: {
        expect('<');
        List<String> names = new ArrayList<>();
        List<TypeInfo> types = new ArrayList<>();
        do {
          skipSpace();
          String n;
          if (accept('`')) {
            int end = text.indexOf('`', pos);
            if (end < 0) {
              throw error();
            }
            n = text.substring(pos, end);
            pos = end + 1;
          } else {
            n = word();
          }
          expect(':');
          names.add(n);
          types.add(parse());
        } while (accept(','));
        expect('>');
        return TypeInfoFactory.getStructTypeInfo(names, types);
      }
      default:
        return TypeInfoFactory.getPrimitiveTypeInfo(type);
    }
  }
}
