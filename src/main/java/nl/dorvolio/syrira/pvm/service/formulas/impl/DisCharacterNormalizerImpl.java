/*
 * Implements CharacterNormalizer with one lookup table from single bytes to uppercase letters or
 * space. normalize walks the input once: it writes each mapped byte forward over the same array,
 * collects unmapped bytes in a side array, and then pads the freed tail with spaces. The caller
 * gets two results. The first is the input array, compacted in place and never resized. The second
 * is a returned array of the rejected bytes in their original order. The table is filled in the
 * constructor and only read afterwards.
 */
package nl.dorvolio.syrira.pvm.service.formulas.impl;

import java.util.HashMap;
import java.util.Map;

/**
 * Charmappings from ISO-8859-1 characters to universal name characters.
 */
public class DisCharacterNormalizerImpl implements CharacterNormalizer {

        /**
         * Boxed Byte constants serve as both map keys and values; Byte equality is by value, so a
         * boxed input byte finds its entry whatever the instance.
         */
        private static final Byte SPACE = 0x20;
        private static final Byte A = 0x41;
        private static final Byte B = 0x42;
        private static final Byte C = 0x43;
        private static final Byte D = 0x44;
        private static final Byte E = 0x45;
        private static final Byte F = 0x46;
        private static final Byte G = 0x47;
        private static final Byte H = 0x48;
        private static final Byte I = 0x49;
        private static final Byte J = 0x4A;
        private static final Byte K = 0x4B;
        private static final Byte L = 0x4C;
        private static final Byte M = 0x4D;
        private static final Byte N = 0x4E;
        private static final Byte O = 0x4F;
        private static final Byte P = 0x50;
        private static final Byte Q = 0x51;
        private static final Byte R = 0x52;
        private static final Byte S = 0x53;
        private static final Byte T = 0x54;
        private static final Byte U = 0x55;
        private static final Byte V = 0x56;
        private static final Byte W = 0x57;
        private static final Byte X = 0x58;
        private static final Byte Y = 0x59;
        private static final Byte Z = 0x5A;
        private static final Byte a = 0x61;
        private static final Byte b = 0x62;
        private static final Byte c = 0x63;
        private static final Byte d = 0x64;
        private static final Byte e = 0x65;
        private static final Byte f = 0x66;
        private static final Byte g = 0x67;
        private static final Byte h = 0x68;
        private static final Byte i = 0x69;
        private static final Byte j = 0x6A;
        private static final Byte k = 0x6B;
        private static final Byte l = 0x6C;
        private static final Byte m = 0x6D;
        private static final Byte n = 0x6E;
        private static final Byte o = 0x6F;
        private static final Byte p = 0x70;
        private static final Byte q = 0x71;
        private static final Byte r = 0x72;
        private static final Byte s = 0x73;
        private static final Byte t = 0x74;
        private static final Byte u = 0x75;
        private static final Byte v = 0x76;
        private static final Byte w = 0x77;
        private static final Byte x = 0x78;
        private static final Byte y = 0x79;
        private static final Byte z = 0x7A;
        
        /**
         * Keyed by the signed byte value. Entries written as (byte) casts of values above 0x7f are
         * negative, and input bytes in that range are negative too, so both sides stay in the same
         * form. A byte with no entry counts as invalid.
         */
        private Map<Byte, Byte> charMap = new HashMap<Byte, Byte>(180);
        public DisCharacterNormalizerImpl() {
                // Space maps to itself and three further byte values collapse to a space, so those
                // bytes survive as spaces instead of being dropped.
                charMap.put(SPACE, SPACE);
                charMap.put((byte) 0x27, SPACE);
                charMap.put((byte) 0x2D, SPACE);
                charMap.put((byte) 0x2E, SPACE);
                // Uppercase letters map to themselves and the lowercase block below maps onto
                // them; every value in the table is an uppercase letter A to Z or SPACE.
                charMap.put(A, A);
                charMap.put(B, B);
                charMap.put(C, C);
                charMap.put(D, D);
                charMap.put(E, E);
                charMap.put(F, F);
                charMap.put(G, G);
                charMap.put(H, H);
                charMap.put(I, I);
                charMap.put(J, J);
                charMap.put(K, K);
                charMap.put(L, L);
                charMap.put(M, M);
                charMap.put(N, N);
                charMap.put(O, O);
                charMap.put(P, P);
                charMap.put(Q, Q);
                charMap.put(R, R);
                charMap.put(S, S);
                charMap.put(T, T);
                charMap.put(U, U);
                charMap.put(V, V);
                charMap.put(W, W);
                charMap.put(X, X);
                charMap.put(Y, Y);
                charMap.put(Z, Z);
                charMap.put(a, A);
                charMap.put(b, B);
                charMap.put(c, C);
                charMap.put(d, D);
                charMap.put(e, E);
                charMap.put(f, F);
                charMap.put(g, G);
                charMap.put(h, H);
                charMap.put(i, I);
                charMap.put(j, J);
                charMap.put(k, K);
                charMap.put(l, L);
                charMap.put(m, M);
                charMap.put(n, N);
                charMap.put(o, O);
                charMap.put(p, P);
                charMap.put(q, Q);
                charMap.put(r, R);
                charMap.put(s, S);
                charMap.put(t, T);
                charMap.put(u, U);
                charMap.put(v, V);
                charMap.put(w, W);
                charMap.put(x, X);
                charMap.put(y, Y);
                charMap.put(z, Z);
                // Bytes above 0x7f are folded onto the uppercase letter constants. Any byte value
                // missing from the table, in either range, ends up rejected.
                charMap.put((byte) 0x8a, S);
                charMap.put((byte) 0x8c, O);
                charMap.put((byte) 0x8e, Z);
                charMap.put((byte) 0x9a, S);
                charMap.put((byte) 0x9c, O);
                charMap.put((byte) 0x9e, Z);
                charMap.put((byte) 0x9f, Y);
                charMap.put((byte) 0xa1, I);
                charMap.put((byte) 0xa2, C);
                charMap.put((byte) 0xc0, A);
                charMap.put((byte) 0xc1, A);
                charMap.put((byte) 0xc2, A);
                charMap.put((byte) 0xc3, A);
                charMap.put((byte) 0xc4, A);
                charMap.put((byte) 0xc5, A);
                charMap.put((byte) 0xc6, A);
                charMap.put((byte) 0xc7, C);
                charMap.put((byte) 0xc8, E);
                charMap.put((byte) 0xc9, E);
                charMap.put((byte) 0xca, E);
                charMap.put((byte) 0xcb, E);
                charMap.put((byte) 0xcc, I);
                charMap.put((byte) 0xcd, I);
                charMap.put((byte) 0xce, I);
                charMap.put((byte) 0xcf, I);
                charMap.put((byte) 0xd0, D);
                charMap.put((byte) 0xd1, N);
                charMap.put((byte) 0xd2, O);
                charMap.put((byte) 0xd3, O);
                charMap.put((byte) 0xd4, O);
                charMap.put((byte) 0xd5, O);
                charMap.put((byte) 0xd6, O);
                charMap.put((byte) 0xd7, X);
                charMap.put((byte) 0xd8, O);
                charMap.put((byte) 0xd9, U);
                charMap.put((byte) 0xda, U);
                charMap.put((byte) 0xdb, U);
                charMap.put((byte) 0xdc, U);
                charMap.put((byte) 0xdd, Y);
                charMap.put((byte) 0xde, B);
                charMap.put((byte) 0xdf, B);
                charMap.put((byte) 0xe0, A);
                charMap.put((byte) 0xe1, A);
                charMap.put((byte) 0xe2, A);
                charMap.put((byte) 0xe3, A);
                charMap.put((byte) 0xe4, A);
                charMap.put((byte) 0xe5, A);
                charMap.put((byte) 0xe6, A);
                charMap.put((byte) 0xe7, C);
                charMap.put((byte) 0xe8, E);
                charMap.put((byte) 0xe9, E);
                charMap.put((byte) 0xea, E);
                charMap.put((byte) 0xeb, E);
                charMap.put((byte) 0xec, I);
                charMap.put((byte) 0xed, I);
                charMap.put((byte) 0xee, I);
                charMap.put((byte) 0xef, I);
                charMap.put((byte) 0xf0, O);
                charMap.put((byte) 0xf1, N);
                charMap.put((byte) 0xf2, O);
                charMap.put((byte) 0xf3, O);
                charMap.put((byte) 0xf4, O);
                charMap.put((byte) 0xf5, O);
                charMap.put((byte) 0xf6, O);
                charMap.put((byte) 0xf7, I);
                charMap.put((byte) 0xf8, O);
                charMap.put((byte) 0xf9, U);
                charMap.put((byte) 0xfa, U);
                charMap.put((byte) 0xfb, U);
                charMap.put((byte) 0xfc, U);
                charMap.put((byte) 0xfd, Y);
                charMap.put((byte) 0xfe, B);
                charMap.put((byte) 0xff, Y);
        }
        /**
         *  Throws out all invalid characters, replaces valid ones and spaces out the end.
         *  For example: a#bc would become "ABC ".
         *  @param input   An input byte array.
         *  @return byte array containing all the disallowed characters
         */
        @Override
        public byte[] normalize(byte[] input) {
                // Sized for the worst case, where every byte is rejected; it is trimmed to the
                // real count at the end.
                byte[] invalids = new byte[input.length];
                int validCount = 0;
                // The write position validCount never passes the read position iter, so compacting
                // in place never overwrites a byte before it is read. Trace for a#bc: a becomes A
                // at 0, # goes to invalids[0], b becomes B at 1, and c becomes C at 2.
                for (int iter = 0; iter < input.length; iter++) {
                        final Byte in = input[iter];
                        final Byte out = charMap.get(in);
                        if (out != null) {
                                input[validCount] = out;
                                validCount++;
                        } else {
                                // iter - validCount is the number of rejected bytes seen so far,
                                // which is also the next free slot in invalids.
                                invalids[iter - validCount] = in;
                        }
                }
                // Fills the positions freed by rejected bytes, so the array keeps its length; for
                // a#bc, position 3 becomes SPACE, giving ABC followed by one space.
                for (int i = validCount; i < input.length; i++) {
                        input[i] = SPACE;
                }
                // The length difference is exactly the rejected count, for example 1 for a#bc. An
                // empty input returns an empty array, and a null input throws at input.length.
                byte[] retval = new byte[input.length - validCount];
                System.arraycopy(invalids, 0, retval, 0, retval.length);
                return retval;
        }
}
