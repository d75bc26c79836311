package com.aliyun.odps.studio.intellij.job.ui;

import java.io.StringWriter;
import java.util.Locale;

import org.apache.commons.lang.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;

public class JSEscapeWriter extends StringWriter {

    @Override
    public void write(int c) {
        escapeChar((char) c);
    }

    @Override
    public void write(@NotNull String str) {
        super.write(StringEscapeUtils.escapeJavaScript(str));
    }

    public void writeInternal(String str) {
        super.write(str);
    }

    @Override
    public void write(@NotNull String str, int off, int len) {
        super.write(StringEscapeUtils.escapeJavaScript(str.substring(off, off + len)));
    }

    @Override
    public void write(@NotNull char[] cbuf, int off, int len) {
        if (off < 0 || off > cbuf.length || len < 0 ||
                off + len > cbuf.length || off + len < 0) {
            throw new IndexOutOfBoundsException();
        } else if (len == 0) {
            return;
        }

        for (int i = off; i < off + len; ++i) {
            escapeChar(cbuf[i]);
        }

        return;
    }

    private static String hex(char ch) {
        return java.lang.Integer.toHexString(ch).toUpperCase(Locale.ENGLISH);
    }

    private void escapeChar(char ch) {
        if (ch > 0xfff) {
            super.write("\\u" + hex(ch));
        } else if (ch > 0xff) {
            super.write("\\u0" + hex(ch));
        } else if (ch > 0x7f) {
            super.write("\\u00" + hex(ch));
        } else if (ch < 32) {
            switch (ch) {
                case '\b':
                    super.write('\\');
                    super.write('b');
                    break;
                case '\n':
                    super.write('\\');
                    super.write('n');
                    break;
                case '\t':
                    super.write('\\');
                    super.write('t');
                    break;
                case '\f':
                    super.write('\\');
                    super.write('f');
                    break;
                case '\r':
                    super.write('\\');
                    super.write('r');
                    break;
                default:
                    if (ch > 0xf) {
                        super.write("\\u00" + hex(ch));
                    } else {
                        super.write("\\u000" + hex(ch));
                    }
                    break;
            }
        } else {
            switch (ch) {
                case '\'':
                    super.write('\\');
                    super.write('\'');
                    break;
                case '"':
                    super.write('\\');
                    super.write('"');
                    break;
                case '\\':
                    super.write('\\');
                    super.write('\\');
                    break;
                case '/':
                    super.write('\\');
                    super.write('/');
                    break;
                default:
                    super.write(ch);
                    break;
            }
        }
    }


}
