/*
 * Decodes strings marked with an "enc." prefix: the rest is hex, whose first 20 bytes are XORed
 * into a fixed key array and whose remaining bytes are run through an RC4 stream cipher keyed by
 * that array. Strings without the prefix are returned unchanged. A State holds the key, the
 * permutation and the two cipher indices. setKey must run before RC4, and decode uses a new State
 * for each call.
 */
package com.aliyun.odps.compiler.util;

/**
 * 解密密码
 */
public class GFDecode {

  private static final int RC4_LENGTH = 256;

  /**
   * Holds the cipher state; decode builds a fresh one per call, so x, y, id1 and id2 always start
   * at zero.
   */
  private static class State {

    public State() {
    }

    public byte[] interalKey = null;
    public int x = 0;
    public int y = 0;
    public int id1 = 0;
    public int id2 = 0;
    public byte[] key ={ (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                         (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                         (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
                         (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00};

    /**
     * RC4 key schedule: starts from the identity permutation 0..255 and swaps each entry with one
     * picked by the running sum of key bytes, cycling over the key through id1; each pass of the
     * loop handles four entries.
     */
    public void setKey() {
      interalKey = new byte[RC4_LENGTH];
      for (int i = 0; i < RC4_LENGTH; i++) {
        interalKey[i] = (byte) i;
      }
      for (int i = 0; i < RC4_LENGTH; i += 4) {
        setKeyLoop(i);
        setKeyLoop(i + 1);
        setKeyLoop(i + 2);
        setKeyLoop(i + 3);
      }
    }

    private void setKeyLoop(int n) {
      // Bytes are signed, so tmp may be negative; masking the sum with 0xff still yields the right
      // index modulo 256.
      int tmp = interalKey[n];
      id2 = (key[id1] + tmp + id2) & 0xff;
      if (++id1 == key.length) {
        id1 = 0;
      }

      interalKey[n] = interalKey[id2];
      interalKey[id2] = (byte) (tmp & 0xff);
    }

    /**
     * Makes one keystream byte per input byte and XORs them. The first loop handles whole blocks
     * of 8 and the second the len & 7 leftover bytes, so len 19 gives two blocks and then 3 tail
     * bytes. x, y and the permutation keep advancing across calls on the same State.
     */
    public String RC4(byte[] input, int len) {
      int i = len >> 3;
      int t = 0;
      byte[] output = new byte[len];
      while (i > 0) {
        for (int j = 0; j < 8; j++) {
          x = (x + 1) & 0xff;
          int tx = interalKey[x];
          y = (tx + y) & 0xff;
          int ty = interalKey[y];
          interalKey[x] = interalKey[y];
          interalKey[y] = (byte) (tx & 0xff);
          output[j + t] = (byte) (interalKey[(tx + ty) & 0xff] ^ input[j + t]);
        }
        t += 8;
        i--;
      }

      i = len & 7;
      while (i > 0) {
        for (int j = 0; j < 7; j++) {
          x = (x + 1) & 0xff;
          int tx = interalKey[x];
          y = (tx + y) & 0xff;
          int ty = interalKey[y];
          interalKey[x] = interalKey[y];
          interalKey[y] = (byte) (tx & 0xff);
          output[j + t] = (byte) (interalKey[(tx + ty) & 0xff] ^ input[j + t]);
          if (--i == 0) {
            break;
          }
        }
        if (i == 0) {
          break;
        }
      }
      // The decoded bytes become text in the platform default charset.
      return new String(output);
    }
  }

  public static String decode(String msg) {
    if (msg == null) {
      throw new NullPointerException("msg cannot be null");
    }

    if (!msg.startsWith("enc.")) {
      return msg;
    }

    GFDecode.State state = new GFDecode.State();
    byte[] data = fromHexString(msg);

    // The hex data must hold at least 20 bytes, the key length; these are used up as key material,
    // and only the bytes after them are ciphertext.
    for (int i = 0; i < state.key.length; i++) {
      state.key[i] ^= data[i];
    }
    byte[] input = new byte[data.length - state.key.length];
    System.arraycopy(data, state.key.length, input, 0, data.length - state.key.length);
    
    state.setKey();
    return state.RC4(input, input.length);
  }

  private static byte[] fromHexString(String msg) {
    // Drops the 4-character "enc." prefix. Each pair of hex digits, in either case, gives one byte
    // with the high digit first, so "1f" becomes 0x1F. An odd trailing digit is ignored, and any
    // other character throws.
    byte[] temp = msg.substring(4).getBytes();
    int len = temp.length / 2;
    byte[] data = new byte[len];
    for (int i = 0; i < len; i++) {
      for (int n = 0; n < 2; ++n) {
        byte c = temp[2 * i + n];
        if (c >= 97 && c <= 102) {
          c = (byte) (c - 87);
        } else if (c >= 65 && c <= 70) {
          c = (byte) (c - 55);
        } else if (c >= 48 && c <= 57) {
          c = (byte) (c - 48);
        } else {
          throw new RuntimeException("catch a Exception, when get string fromHexString()");
        }
        data[i] = (byte) (data[i] | (byte) (c << (4 * (1 - n))));
      }
    }
    return data;
  }


}
