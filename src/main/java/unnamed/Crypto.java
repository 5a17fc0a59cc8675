/*
 * Encrypts and decrypts strings with a password-based cipher and carries a small Base64 codec for
 * the ciphertext. The constructor derives a key from a passphrase, salt and iteration count and
 * keeps one Cipher. encrypt turns UTF-8 text into Base64 ciphertext, and decrypt reverses it.
 * Every call re-initialises that shared Cipher, so callers lock on the instance when it is shared.
 * On failure the methods return their input instead of throwing.
 */
package unnamed;

import java.io.Closeable;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.Key;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

public class Crypto
{
    Key key;
    PBEParameterSpec paramSpec;
    Cipher cipher;

    @SuppressWarnings("unused")
	private Crypto(){}


    /**
     * Builds the key and parameter spec once for reuse by every call. Any exception here is
     * caught, which leaves the fields unset; later encrypt and decrypt calls then fail inside
     * their own try blocks and return their input.
     */
    public Crypto( final String keyAlias, byte[] saltBytes, int iterationCount )
    {
        try
        {
            final SecretKeyFactory keyFactory = SecretKeyFactory.getInstance( "PBEWithMD5AndDES" );
            final PBEKeySpec keySpec = new PBEKeySpec( keyAlias.toCharArray() );

            key = keyFactory.generateSecret(keySpec);
            paramSpec = new PBEParameterSpec( saltBytes, iterationCount );
			cipher = Cipher.getInstance( "PBEWithMD5AndDES/CBC/PKCS5Padding" );
            cipher = Cipher.getInstance( "PBEWithMD5AndDES" );

        }
        catch (Exception ex)
        {
        }
    }

    /**
     * Returns false only when close() throws an IOException; a null argument counts as success and
     * returns true.
     */
    public static boolean closeQuietly(Closeable closeable) {
        boolean result = true;
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            result = false;
        }
        return result;
    }

    /**
     * Encrypts the UTF-8 bytes of the text. The catch only runs if UTF-8 is unsupported, and then
     * the plaintext itself is returned.
     */
    public String encrypt( final String plainText )
    {
        String result = plainText;
        try
        {
            result = encryptBytes( plainText.getBytes( "UTF-8" ) );
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * The fallback result is the bytes decoded with the platform default charset. It is returned
     * whenever init or doFinal throws.
     */
    public String encryptBytes( final byte[] data )
    {
        String result = new String( data );
        try
        {
            // Re-initialising before each doFinal resets the cipher to the same key and salt, so
            // the same input always gives the same output.
            cipher.init( Cipher.ENCRYPT_MODE, key, paramSpec );
            result = Base64.encode( cipher.doFinal( data ) );
        }
        catch (Exception ex)
        {
        }
        return result;
    }

    /**
     * Reverses encryptBytes: Base64-decode, decrypt, then read the bytes as UTF-8. A bad length,
     * an illegal character or a padding failure all return the argument unchanged.
     */
    public String decrypt( String data )
    {
        String result = data;
        try
        {
            cipher.init( Cipher.DECRYPT_MODE, key, paramSpec );
            result = new String( cipher.doFinal( Base64.decode( data ) ), "UTF-8" );
        }
        catch (Exception ex)
        {
        }
        return  result;
    }

    public static final class Base64 {

        /**
         * Standard alphabet order: index 0-25 is 'A'-'Z', 26-51 is 'a'-'z', 52-61 is '0'-'9', 62
         * is '+' and 63 is '/'.
         */
        private static char[] alphabet = new char[64];
        private static byte[] decodeTable;
        static {
            int i;
            int j=0;
            for (i='A'; i<='Z' ;) alphabet[j++] = (char)i++;
            for (i='a'; i<='z' ;) alphabet[j++] = (char)i++;
            for (i='0'; i<='9' ;) alphabet[j++] = (char)i++;
            alphabet[j++] = '+';
            alphabet[j++] = '/';

            // Covers all 7-bit characters. 0xff is -1 as a signed byte, so decode treats any
            // negative entry as a character outside the alphabet.
            decodeTable = new byte[128];
            for (j=0; j<decodeTable.length; j++)
                decodeTable[j] = (byte)0xff;
            for (j=0; j<alphabet.length; j++)
                decodeTable[alphabet[j]] = (byte)j;
        }

        private Base64() {};

        public static String encode(byte[] in) {
            return new String(encodeChunk(in, 0, in.length));
        }

        /**
         * The length must be a multiple of 4 while '=' padding is still present. Trailing '=' are
         * then stripped and 3 bytes are produced per 4 characters. For example, "TWE=" becomes 3
         * characters, and 3*3/4 gives 2 output bytes.
         */
        public static byte[] decode(String s) {

            char[] buffer = s.toCharArray();
            int length = s.length();

            if (length % 4 != 0) throw new IllegalArgumentException(
                    "Length of Base64 encoded input string is not a multiple of 4.");

            while (length>0 && buffer[length-1]=='=') length--;

            int loutput = length * 3 / 4;

            byte[] out = new byte[loutput];
            int outIndex = 0;
            int end = length;
            int bits;
            char c0, c1, c2, c3;
            byte b0, b1, b2, b3;
            for (int i=0 ; i<end ;) {
                c0 = buffer[i++];
                c1 = buffer[i++];
                // Missing trailing characters stand in as 'A', whose value is 0, so the bit
                // arithmetic below needs no special cases.
                c2 = i<end ? buffer[i++] : 'A';
                c3 = i<end ? buffer[i++] : 'A';

                // This check must come first because decodeTable has only 128 entries and a higher
                // char would index out of range.
                if (c0>127 || c1>127 || c2>127 || c3>127)
                    throw new IllegalArgumentException ("Illegal character in Base64 encoded data.");
                b0 = decodeTable[c0];
                b1 = decodeTable[c1];
                b2 = decodeTable[c2];
                b3 = decodeTable[c3];
                if (b0<0 || b1<0 || b2<0 || b3<0)
                    throw new IllegalArgumentException ("Illegal character in Base64 encoded data.");

                // Six bits of b0 followed by the top two bits of b1 form the first byte. The next
                // two bytes take the remaining 4+4 and 2+6 bits.
                bits = (b0 << 2) | (b1 >>> 4);
                out[outIndex++] = (byte)bits;
                // These guards stop at loutput, so a padded final group writes only 1 or 2 bytes.
                if (outIndex<loutput)  {
                    bits = ((b1 & 0xf) << 4) | (b2 >>> 2);
                    out[outIndex++]=(byte)bits;
                }
                if (outIndex<loutput) {
                    bits = ((b2 & 0x03) << 6) | b3;
                    out[outIndex++]=(byte)bits;
                }
            }

            return out;
        }


        /**
         * outLen counts characters that carry data, and encLen rounds up to whole 4-character
         * groups. For len=1, outLen=2 and encLen=4, giving two '='. For len=2, outLen=3 and
         * encLen=4, giving one '='. An empty input gives an empty array.
         */
        private static char[] encodeChunk(byte[] buf, int offset, int len) {

            int outLen = (len*4+2) / 3;
            int encLen = (len+2) / 3*4;
            char[] out = new char[encLen];

            int left = len;
            int outIndex = 0;
            int i = 0;
            int b0, b1, b2, b3, c;
            while (i < left) {
                b0 = buf[i++]&0xFF;
                // Missing bytes of a final partial group are read as 0. Their positions become '='
                // once outIndex reaches outLen.
                b1 = i<left ? buf[i++]&0xFF : 0;
                b2 = i<left ? buf[i++]&0xFF : 0;

                b3 = b0 >>> 2;
                c  = ((b0&3)<<4) | (b1 >>> 4);
                out[outIndex++] = alphabet[b3];
                b3 = ((b1&0xF)<<2) | (b2 >>> 6);
                out[outIndex++] = alphabet[c];
                out[outIndex] = (outIndex < outLen ? alphabet[b3] : '=');
                outIndex++;
                b3 = b2&0x3F;
                out[outIndex] = (outIndex < outLen ? alphabet[b3] : '=');
                outIndex++;
            }

            return out;
        }


    }
}
