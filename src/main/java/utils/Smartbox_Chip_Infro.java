/*
 * Turns a chip-information reply, held as ASCII hex text, into a multi-line report string.
 * SMB_Key_Infro_Change is the entry point. It copies the reply into a zero-filled 512-byte buffer
 * at index 5, stores the reply length plus 2 in the static g_chip_infro_len, decodes the first two
 * characters into a chip-type byte for the caller, and dispatches on those characters to one
 * AnalysisChip method. The analysers read fixed buffer positions: 5–6 hold the type, 7–8 a status,
 * vehicle or mode code, and position 9 onward the ID and data. They format these with
 * bytetostringspace and HexByte1, and some name the vehicle through SearchVehDataBase or
 * SearchToyotaGHDataBase. AnalysisChip46 and AnalysisChip4D read g_chip_infro_len, so they expect
 * SMB_Key_Infro_Change to have set it for the same reply.
 */
package utils;

/**
 * Holds only static state and static helpers; an instance carries no data of its own.
 */
public class Smartbox_Chip_Infro {
    /**
     * chip info static variable
     */
    public static int g_chip_infro_len = 0;

    /**
     * Store a list of brands (car brands)
     */
    public static String[] Data_Base_Veh_Infro = {"B1", "HONDA CRV", "B2", "HONDA ACCORD(8)", "B3", "HONDA ODYSSEY",
            "B4", "HONDA (OLD)", "B5", "HONDA (NEW)",
            "C1", "NISSAN", "C2", "NISSAN TEANA", "C3", "NISSAN ROGUE/QASHQAI", "C4", "NISSAN SENTRA/SYLPHY",
            "D1", "MITSUBISHI", "D2", "GM", "D3", "GM KEYLESS", "32", "TOYOTA/LEXUS MASTER KEY",
            "92", "TOYOTA/LEXUS VALET KEY", "52", "DAIHATSU"};


    public Smartbox_Chip_Infro() {

    }

    /**
     * Parses a run of ASCII decimal digits that starts at offset and ends with a 0 byte, which
     * stops the scan. Leading '0' characters are skipped, then each byte adds its digit value, so
     * "0042" followed by 0 gives 42. An empty or all-'0' string returns 0.
     */
    public static int ReadDec(byte[] decin, int offset) {
        byte i = 0;
        int sum = 0;

        while (decin[i + offset] == '0') {
            i++;
        }

        while (decin[i + offset] != 0) {
            sum = sum * 10 + decin[i + offset] - 0x30;
            i++;
        }

        return sum;
    }


//begin chip info

    public static String SearchVehDataBase(byte[] inbuf, int offset) {
        // Names the vehicle for the two-character code at offset and offset+1, and uses the two
        // characters after it to refine Toyota/Lexus keys. The default result shows the two code
        // bytes as hex, so an unlisted code "99" gives "3939 NOT EXIST".
        String sbuf = String.format("%c%c", inbuf[offset + 0], inbuf[offset + 1]);
        String vehbuff = String.format("%02X%02X NOT EXIST", inbuf[offset + 0], inbuf[offset + 1]);
        String str_type_8A;
        int count;
        // A leading '8' marks a Toyota/Lexus keyless code. With offset 7, offset+2 and offset+3
        // are buffer positions 9–10, the first two ID characters. Of those, "20", "21", "40" and
        // "41" select a bracketed variant and anything else gives "--".
        if (inbuf[offset + 0] == 0x38) {
            if (inbuf[offset + 2] == 0x32 && inbuf[offset + 3] == 0x30) {
                str_type_8A = String.format("(88 - FBA)");
            } else if (inbuf[offset + 2] == 0x32 && inbuf[offset + 3] == 0x31) {
                str_type_8A = String.format("(AG - FBA)");
            } else if (inbuf[offset + 2] == 0x34 && inbuf[offset + 3] == 0x30) {
                str_type_8A = String.format("(A9)");
            } else if (inbuf[offset + 2] == 0x34 && inbuf[offset + 3] == 0x31) {
                str_type_8A = String.format("(39)");
            } else {
                str_type_8A = String.format("--");
            }
            // A second character of '0' leaves the trailing character off; any other character is
            // appended. Code "83" with an ID starting "20" therefore gives "TOYOTA/LEXUS
            // KEYLESS(88 - FBA) 3".
            if (inbuf[offset + 1] == 0x30) {
                vehbuff = String.format("TOYOTA/LEXUS KEYLESS%s", str_type_8A);
            } else {
                vehbuff = String.format("TOYOTA/LEXUS KEYLESS%s %c", str_type_8A, inbuf[offset + 1]);
            }

        } else if (inbuf[offset + 0] == 0x37) {
            if (inbuf[offset + 2] == 0x33 && inbuf[offset + 3] == 0x32) {
                str_type_8A = String.format("MASTER KEY");
            } else if (inbuf[offset + 2] == 0x39 && inbuf[offset + 3] == 0x32) {
                str_type_8A = String.format("VALET KEY");
            } else {
                str_type_8A = String.format("--");
            }
            vehbuff = String.format("TOYOTA/LEXUS %s", str_type_8A);
        } else {

            // Data_Base_Veh_Infro alternates code and name, so pair count sits at indices count*2
            // and count*2+1. The 15 passes cover all 30 entries, and the first exact match wins;
            // with no match the NOT EXIST text stays.
            for (count = 0; count < 15; count++) {
                if (Data_Base_Veh_Infro[count * 2].equals(sbuf)) {
                    vehbuff = Data_Base_Veh_Infro[count * 2 + 1];
                    break;
                }
            }
        }

        return vehbuff;
    }


    /**
     * Builds a Toyota/Lexus description from the same four characters as SearchVehDataBase but
     * without the brand table. Every code not starting with '8' is treated as a master/valet key,
     * so the NOT EXIST default is always replaced.
     */
    public static String SearchToyotaGHDataBase(byte[] inbuf, int offset) {
        String sbuf = String.format("%c%c", inbuf[offset + 0], inbuf[offset + 1]);
        String vehbuff = String.format("%02X%02X NOT EXIST", inbuf[offset + 0], inbuf[offset + 1]);
        String str_type_8A;

        if (inbuf[offset + 0] == 0x38) {

            if (inbuf[offset + 2] == 0x32 && inbuf[offset + 3] == 0x30) {
                str_type_8A = String.format("(88 - FBA)");
            } else if (inbuf[offset + 2] == 0x32 && inbuf[offset + 3] == 0x31) {
                str_type_8A = String.format("(AG - FBA)");
            } else if (inbuf[offset + 2] == 0x34 && inbuf[offset + 3] == 0x30) {
                str_type_8A = String.format("(A9)");
            } else if (inbuf[offset + 2] == 0x34 && inbuf[offset + 3] == 0x31) {
                str_type_8A = String.format("(39)");
            } else {
                str_type_8A = String.format("--");
            }
            // The second code character sets the state: '0' reports UNLOCKED, 'F' reports
            // NON-ELECTRIC VEHICLE, and any other character is shown as a driver number, so '2'
            // gives "Driver #2 LOCKED".
            if (inbuf[offset + 1] == 0x30) {
                vehbuff = String.format("TOYOTA/LEXUS KEYLESS%s UNLOCKED", str_type_8A);
            } else if (inbuf[offset + 1] == 0x46) {
                vehbuff = String.format("TOYOTA/LEXUS KEYLESS%s NON-ELECTRIC VEHICLE", str_type_8A);
            } else {
                vehbuff = String.format("TOYOTA/LEXUS KEYLESS%s Driver #%c LOCKED", str_type_8A, inbuf[offset + 1]);
            }

        } else {


            if (inbuf[offset + 2] == 0x33 && inbuf[offset + 3] == 0x32) {
                str_type_8A = String.format("MASTER KEY");
            } else if (inbuf[offset + 2] == 0x39 && inbuf[offset + 3] == 0x32) {
                str_type_8A = String.format("VALET KEY");
            } else {
                str_type_8A = String.format("--");
            }
            if (inbuf[offset + 1] == 0x30) {
                vehbuff = String.format("TOYOTA/LEXUS %s UNLOCKED", str_type_8A);
            } else if (inbuf[offset + 1] == 0x46) {
                vehbuff = String.format("TOYOTA/LEXUS %s NON-ELECTRIC VEHICLE", str_type_8A);
            } else {
                vehbuff = String.format("TOYOTA/LEXUS %s Driver #%c LOCKED", str_type_8A, inbuf[offset + 1]);
            }

        }

        return vehbuff;

    }

    /**
     * Copies count bytes as characters and adds a space after each odd index, grouping the text in
     * pairs. "1A2B3C4D" becomes "1A 2B 3C 4D " with a trailing space. The result has count +
     * count/2 characters, which fits the 512-char scratch array for count up to 341; callers here
     * pass at most 32.
     */
    public static String bytetostringspace(byte[] bytebuf, int offset1, int count) {
        int i, j;
        char[] stringbuf = new char[512];

        j = 0;
        for (i = 0; i < count; i++) {
            stringbuf[j++] = (char) bytebuf[i + offset1];
            if (i % 2 != 0) {
                stringbuf[j++] = ' ';
            }

        }

        return String.copyValueOf(stringbuf, 0, j);
    }


    /**
     * count1 and count2 are the start offsets in outbuf and inbuf. Bytes are copied one at a time
     * in ascending order, and the result is always 1.
     */
    public static int myjavamemcpy(byte[] outbuf, int count1, byte[] inbuf, int count2, int len) {
        for (int i = 0; i < len; i++) {
            outbuf[count1 + i] = inbuf[count2 + i];
        }
        return 1;
    }

    /**
     * Copies count bytes from bytebuf at offset1 to the start of stringbuf and writes a 0
     * terminator at stringbuf[count], so stringbuf needs count+1 bytes. The result is always 1.
     */
    public static byte bytetostring(byte[] bytebuf, int offset1, int count, byte[] stringbuf) {
        myjavamemcpy(stringbuf, 0, bytebuf, offset1, count);
        stringbuf[count] = 0;

        return 1;
    }


    /**
     * Decodes the two ASCII hex characters at offset into one byte by running ReadHex on a private
     * 3-byte copy, so the source buffer is left unchanged. "8A" yields 0x8A, which as a Java byte
     * is -118, so callers compare with (byte) casts or mask with 0xFF. If the second character is
     * a 0 byte, ReadHex converts the single digit, so "5" followed by 0 gives 5.
     */
    public static byte HexByte1(byte[] hexin, int offset) {
        byte[] buf = new byte[3];
        buf[0] = hexin[offset + 0];
        buf[1] = hexin[offset + 1];
        buf[2] = 0;
        ReadHex(buf, 0);
        return buf[0];
    }


    /**
     * Converts ASCII hex text ending in a 0 byte, two digits per output byte, and writes the bytes
     * back to the start of hexin followed by a 0. Digits up to '9' use the '0' base, up to 'F' the
     * 'A' base, and anything higher the 'a' base, so both letter cases work. For "1F3C" it stores
     * 0x1F, 0x3C and returns 0x3C, the value of the last pair.
     */
    public static int ReadHex(byte[] hexin, int offset) {
        byte[] outbuf = new byte[40];
        int sum = 0;
        byte i = 0;
        // A lone digit is converted in place, and the method returns 1 rather than the digit
        // value.
        if (hexin[offset + 1] == 0) {
            if (hexin[offset + 0] <= 0x39) {
                hexin[offset + 0] -= 0x30;
            } else if (hexin[i + offset] <= 0x46) {
                hexin[offset + 0] -= 'A';
                hexin[offset + 0] += 10;
            } else {
                hexin[offset + 0] -= 'a';
                hexin[offset + 0] += 10;
            }

            return 1;

        }
        // Each pass builds one byte from a high digit times 16 plus the following low digit.
        while (hexin[i + offset] != 0) {
            if (hexin[i + offset] <= 0x39) {
                sum = hexin[i + offset] - 0x30;
            } else if (hexin[i + offset] <= 0x46) {
                sum = hexin[i + offset] - 'A';
                sum = sum + 10;
            } else {
                sum = hexin[i + offset] - 'a';
                sum = sum + 10;
            }
            sum = sum * 16;

            if (hexin[(byte) (i + 1) + offset] != 0) {
                if (hexin[(byte) (i + 1) + offset] <= 0x39) {
                    sum = sum + (hexin[(byte) (i + 1) + offset] - 0x30);
                } else if (hexin[(byte) (i + 1) + offset] <= 0x46) {
                    sum = sum + (hexin[(byte) (i + 1) + offset] - 'A');
                    sum = sum + 10;
                } else {
                    sum = sum + (hexin[(byte) (i + 1) + offset] - 'a');
                    sum = sum + 10;
                }
            }
            // i advances two characters per pass, so i/2-1 indexes the byte just built in outbuf.
            i = (byte) (i + 2);
            outbuf[i / 2 - 1] += sum;
        }

        // Copies the i/2 decoded bytes plus the next outbuf byte, still 0, to hexin starting at
        // index 0.
        for (byte j = 0; j < i / 2 + 1; j++) {
            hexin[j] = outbuf[j];
        }
        return sum;
    }

    /**
     * Reads two bytes as a big-endian unsigned 16-bit value, so {0x12, 0x34} gives 0x1234 (4660).
     * Masking each byte with 0xFF stops sign extension, so {0xFF, 0xFF} gives 65535.
     */
    public static int bytesToInt16(byte[] src, int offset) {
        int value1 = (src[offset + 1] & 0xFF) | ((src[offset + 0] & 0xFF) << 8);
        return value1 & 0xFFFF;
    }

    /**
     * Reads four bytes big-endian into an int. A first byte of 0x80 or more makes the result
     * negative, for example {0xFF, 0xFF, 0xFF, 0xFE} gives -2.
     */
    public static int bytesToInt32(byte[] src, int offset) {
        int value = ((src[offset + 3] & 0xFF) | ((src[offset + 2] & 0xFF) << 8) | ((src[offset + 1] & 0xFF) << 16) | ((src[offset + 0] & 0xFF) << 24));
        return value;
    }


    /**
     * Reports a type-46 chip with the ID in the 8 characters at 9 and pages in 8-character blocks
     * from 17. Positions 7–8 choose an unlocked ("00"), locked ("FF") or vehicle report. The two
     * mode characters follow the last page, and bit 7 of the mode byte selects CRYPTO MODE over
     * PASSWORD MODE.
     */
    public static String AnalysisChip46(byte[] receivebuffer) {

        int i;
        String pData = null;
        // The page count comes from the stored length. A 62-character reply (2 type, 2 status, 8
        // ID, 6 pages of 8, 2 mode) sets g_chip_infro_len to 64, giving (64-14)/8 = 6 pages at
        // 17..64 and offsettype 6*8+8+9 = 65, where the mode sits. A stored length below 22 gives
        // no pages, and the loops below add nothing.
        int pdatalen = (g_chip_infro_len - 6 - 8) / 8;
        int offsettype = pdatalen * 8 + 8 + 9;    // 8P + idlen + motype
        String databuff2, databuff1;
        String databuff = "";
        byte modebuf;
        String idbuff;

        if (receivebuffer[7] == 0x30 && receivebuffer[8] == 0x30) {
            modebuf = HexByte1(receivebuffer, offsettype);
            // Clearing bit 7 keeps modebuf in 0..0x7F, so %02X prints exactly two digits; a mode
            // byte of 0x8C shows as "CRYPTO MODE 790C".
            if ((modebuf & 0x80) != 0) {
                modebuf &= 0x7F;
                idbuff = bytetostringspace(receivebuffer, 9, 8);

                // Pages are numbered from P01 and joined with CRLF, with no separator after the
                // last one.
                for (i = 0; i < pdatalen; i++) {
                    databuff2 = bytetostringspace(receivebuffer, i * 8 + 17, 8);
                    databuff1 = String.format("P%02d:%s", i + 1, databuff2);
                    databuff += databuff1;
                    if (i == pdatalen - 1) {
                        break;
                    } else {
                        databuff += "\r\n";
                    }
                }


                pData = String.format("TYPE:46(UNLOCKED)\r\nCRYPTO MODE 79%02X\r\nID:%s\r\n%s", modebuf, idbuff, databuff);


            } else {
                idbuff = bytetostringspace(receivebuffer, 9, 8);
                for (i = 0; i < pdatalen; i++) {
                    databuff2 = bytetostringspace(receivebuffer, i * 8 + 17, 8);
                    databuff1 = String.format("P%02d:%s", i + 1, databuff2);
                    databuff += databuff1;
                    if (i == pdatalen - 1) {
                        break;
                    } else {
                        databuff += "\r\n";
                    }
                }

                pData = String.format("TYPE:46(UNLOCKED)\r\nPASSWORD MODE 79%02X\r\nID:%s\r\n%s", modebuf, idbuff, databuff);

            }

        } else if (receivebuffer[7] == 0x46 && receivebuffer[8] == 0x46) {    // FF
            modebuf = HexByte1(receivebuffer, offsettype);
            if ((modebuf & 0x80) != 0) {
                modebuf &= 0x7F;
                idbuff = bytetostringspace(receivebuffer, 9, 8);

                pData = String.format("TYPE:46(LOCKED)\r\nCRYPTO MODE 79%02X\r\nID:%s", modebuf, idbuff);

            } else {
                idbuff = bytetostringspace(receivebuffer, 9, 8);

                pData = String.format("TYPE:46(LOCKED)\r\nPASSWORD MODE 79%02X\r\nID:%s", modebuf, idbuff);

            }

        } else {
            // Any other status is treated as a vehicle code, looked up from positions 7–8 with
            // positions 9–10 as the key-type hint.
            String vehbuff = SearchVehDataBase(receivebuffer, 7);
            modebuf = HexByte1(receivebuffer, offsettype);
            if ((modebuf & 0x80) != 0) {
                modebuf &= 0x7F;
                idbuff = bytetostringspace(receivebuffer, 9, 8);

                for (i = 0; i < pdatalen; i++) {
                    databuff2 = bytetostringspace(receivebuffer, i * 8 + 17, 8);
                    databuff1 = String.format("P%02d:%s", i + 1, databuff2);
                    databuff += databuff1;
                    if (i == pdatalen - 1) {
                        break;
                    } else {
                        databuff += "\r\n";
                    }
                }
                String lockStatus;
                // The lock label depends on the length of the page text. One page already gives 16
                // characters ("P01:" plus 12), so one or more pages read Unlocked and only an
                // empty page list reads Locked.
                if ((databuff.length()) > 10) {
                    lockStatus = "Unlocked";
                } else {
                    lockStatus = "Locked";
                }

                pData = String.format("TYPE:46 " + lockStatus + "\r\nVEHICLE:%s\r\nCRYPTO MODE 79%02X\r\nID:%s\r\n%s", vehbuff, modebuf, idbuff, databuff);
            } else {
                idbuff = bytetostringspace(receivebuffer, 9, 8);

                for (i = 0; i < pdatalen; i++) {
                    databuff2 = bytetostringspace(receivebuffer, i * 8 + 17, 8);
                    databuff1 = String.format("P%02d:%s", i + 1, databuff2);
                    databuff += databuff1;
                    if (i == pdatalen - 1) {
                        break;
                    } else {
                        databuff += "\r\n";
                    }
                }

                pData = String.format("TYPE:46\r\nVEHICLE:%s\r\nPASSWORD MODE 79%02X\r\nID:%s\r\n%s", vehbuff, modebuf, idbuff, databuff);

            }
        }

        return pData;
    }

    /**
     * Reports a type-48 chip from fixed fields: ID at 9, USER 1 at 17 (8 characters), USER 2 at 25
     * (16 characters), the lock byte at 41–42 and a car-type byte at 43–44.
     */
    public static String AnalysisChip48(byte[] receivebuffer) {
        String pData;

        SearchVehDataBase(receivebuffer, 7);
        String idbuff = bytetostringspace(receivebuffer, 9, 8);
        String userbuf1 = bytetostringspace(receivebuffer, 17, 8);
        String userbuf2 = bytetostringspace(receivebuffer, 25, 16);
        byte lockbitbyte = HexByte1(receivebuffer, 41);

        String lockbit;
        String car_type;
        byte byte_chip_car_type;

        byte_chip_car_type = HexByte1(receivebuffer, 43);
        // Any nonzero lock byte counts as locked.
        if (lockbitbyte == 0) {
            lockbit = String.format("CHIP STATUS: UNLOCKED");
        } else {
            lockbit = String.format("CHIP STATUS: LOCKED");
        }
        // Car-type values 1 to 4 name a brand, and every other value prints "--".
        if (byte_chip_car_type == 1) {
            car_type = String.format("VW A1");
        } else if (byte_chip_car_type == 2) {
            car_type = String.format("Audi A2");
        } else if (byte_chip_car_type == 3) {
            car_type = String.format("Seat");
        } else if (byte_chip_car_type == 4) {
            car_type = String.format("Skoda");
        } else {
            car_type = String.format("--");
        }
        // Positions 7–8 pick the clone label: "00" adds none, "FF" gives EM4170 Non-Clonable, "80"
        // gives CN6 Clonable, and anything else gives Clonable.
        if (receivebuffer[7] == 0x30 && receivebuffer[8] == 0x30) {
            pData = String.format("TYPE: 48 %s " + "\r\n%s\r\nID: %s\r\nUSER 1: %s\r\nUSER 2: %s", car_type, lockbit, idbuff, userbuf1, userbuf2);
        } else if (receivebuffer[7] == 0x46 && receivebuffer[8] == 0x46) {
            pData = String.format("TYPE: 48 %s EM4170 Non-Clonable " + "\r\n%s\r\nID:%s\r\nUSER 1:%s\r\nUSER 2:%s", car_type, lockbit, idbuff, userbuf1, userbuf2);
        } else if (receivebuffer[7] == 0x38 && receivebuffer[8] == 0x30) {
            pData = String.format("TYPE: 48 %s CN6 Clonable " + "\r\n%s\r\nID: %s\r\nUSER 1: %s\r\nUSER 2: %s", car_type, lockbit, idbuff, userbuf1, userbuf2);
        } else {
            pData = String.format("TYPE: 48 %s Clonable " + "\r\n%s\r\nID: %s\r\nUSER 1: %s\r\nUSER 2: %s", car_type, lockbit, idbuff, userbuf1, userbuf2);
        }

        return pData;
    }

    /**
     * Decodes the hex byte at 7–8: bit 7 picks BIPHASE over MANCHESTER, and the low seven bits
     * give the part code. Byte 0xB9 therefore reports "(BIPHASE)" and "PCF7939XTT", while a part
     * code of 0x38 uses the PCF7938X wording instead.
     */
    public static String AnalysisChip47(byte[] receivebuffer) { // HITAG 3
        String pData;
        byte modebuf;
        byte remain_byte, remain_bit;
        remain_byte = HexByte1(receivebuffer, 7);
        // The mask keeps bits 0–6 only, and (remain_byte >> 7) & 0x1 isolates bit 7 even though
        // the shift acts on the sign-extended byte.
        modebuf = (byte) (remain_byte & 0x7f);
        remain_bit = (byte) ((remain_byte >> 7) & 0x1);

        String idbuff = bytetostringspace(receivebuffer, 9, 8);
        String code_mode;

        if (remain_bit == 0) {
            code_mode = String.format("(MANCHESTER)");
        } else {
            code_mode = String.format("(BIPHASE)");
        }

        if (modebuf == 0x38) {
            idbuff = bytetostringspace(receivebuffer, 9, 8);
            pData = String.format("TYPE:47 Transponder %s\r\nPCF7938X\r\nID:%s", code_mode, idbuff);
        } else {
            idbuff = bytetostringspace(receivebuffer, 9, 8);
            pData = String.format("TYPE: 47%s HITAG 3 \r\nPCF79%02XXTT\r\nID: %s", code_mode, modebuf, idbuff);
        }

        return pData;
    }


    /**
     * Uses the same mode decoding as AnalysisChip47 and prints the part as PCF79, the low seven
     * bits in hex, then "M". Byte 0x45 gives "(MANCHESTER) PCF7945M".
     */
    public static String AnalysisChip7A(byte[] receivebuffer) {
        String pData;
        byte modebuf;
        byte remain_byte, remain_bit;
        remain_byte = HexByte1(receivebuffer, 7);
        modebuf = (byte) (remain_byte & 0x7f);
        remain_bit = (byte) ((remain_byte >> 7) & 0x1);

        String idbuff;
        String code_mode;

        if (remain_bit == 0) {
            code_mode = String.format("(MANCHESTER)");
        } else {
            code_mode = String.format("(BIPHASE)");
        }
        idbuff = bytetostringspace(receivebuffer, 9, 8);
        pData = String.format("TYPE: 47 HITAG AES 7A%s PCF79%02XM\r\nID: %s", code_mode, modebuf, idbuff);

        return pData;
    }


    /**
     * Reports the ID at 9, then decodes hex pairs back to characters: 11 pairs from 17 give the
     * part number and 8 pairs from 39 give the version.
     */
    public static String AnalysisChip88(byte[] receivebuffer) { // Megamos AES chip

        String pData;
        String psn_buff = "";
        String version_buff = "";

        HexByte1(receivebuffer, 7);

        String idbuff = bytetostringspace(receivebuffer, 9, 8);
        // A 0 at a field's first position leaves that field empty. Bytes past the end of a short
        // reply hold that 0, because SMB_Key_Infro_Change copies the reply into a zero-filled
        // buffer.
        if (receivebuffer[17] != 0) {
            psn_buff = String.format("%c%c%c%c%c%c%c%c%c%c%c",
                    HexByte1(receivebuffer, 17), HexByte1(receivebuffer, 19), HexByte1(receivebuffer, 21),
                    HexByte1(receivebuffer, 23), HexByte1(receivebuffer, 25), HexByte1(receivebuffer, 27),
                    HexByte1(receivebuffer, 29), HexByte1(receivebuffer, 31), HexByte1(receivebuffer, 33),
                    HexByte1(receivebuffer, 35), HexByte1(receivebuffer, 37));
        }
        if (receivebuffer[39] != 0) {
            version_buff = String.format("%c%c%c%c%c%c%c%c",
                    HexByte1(receivebuffer, 39), HexByte1(receivebuffer, 41), HexByte1(receivebuffer, 43),
                    HexByte1(receivebuffer, 45), HexByte1(receivebuffer, 47), HexByte1(receivebuffer, 49),
                    HexByte1(receivebuffer, 51), HexByte1(receivebuffer, 53));
        }

        pData = String.format("TYPE:88 MEGAMOS AES\r\nID: %s\r\nPART NO.: %s\r\nVERSION: %s", idbuff, psn_buff, version_buff);

        return pData;
    }


    /**
     * Reports 11 pages of 8 characters at 9..96 and builds a lock mask from the hex bytes at 97–98
     * (high) and 99–100 (low); page i reads LOCKED when bit i is set. Positions 7–8 choose the
     * header: "00" unlocked, "FF" locked, and otherwise a vehicle from SearchToyotaGHDataBase.
     */
    public static String AnalysisChip8A(byte[] receivebuffer) {
        String buf2;
        int lockmask;
        int i, j;
        String vehbuff;
        String pData;
        String[] databuff = new String[11];

        if (receivebuffer[7] == 0x30 && receivebuffer[8] == 0x30) {
            // Example: "0481" gives 0x04*256 + 0x81 = 0x0481, which sets bits 0, 7 and 10, so P00,
            // P07 and P10 read LOCKED. The low byte is masked against sign extension. A high byte
            // of 0x80 or more makes the product negative, but that only sets bits above 15, so
            // bits 0–10 are unaffected.
            lockmask = HexByte1(receivebuffer, 97) * 256;
            lockmask += HexByte1(receivebuffer, 99) & 0xFF;

            // Pages here are numbered from P00, unlike the P01 numbering of AnalysisChip46.
            for (i = 0; i < 11; i++) {
                buf2 = bytetostringspace(receivebuffer, i * 8 + 9, 8);
                j = (1 << i);

                if ((j & lockmask) != 0) {
                    databuff[i] = String.format("P%02d: %s LOCKED", i, buf2);
                } else {
                    databuff[i] = String.format("P%02d: %s UNLOCKED", i, buf2);
                }


            }
            pData = String.format("TYPE: 8A UNLOCKED H \r\n%s\r\n%s\r\n%s\r\n%s\r\n%s\r\n%s\r\n%s\r\n%s\r\n%s\r\n%s\r\n%s",
                    databuff[0], databuff[1], databuff[2], databuff[3], databuff[4], databuff[5], databuff[6], databuff[7],
                    databuff[8], databuff[9], databuff[10]);

        } else if (receivebuffer[7] == 0x46 && receivebuffer[8] == 0x46) {
            lockmask = HexByte1(receivebuffer, 97) * 256;
            lockmask += HexByte1(receivebuffer, 99) & 0xFF;
            for (i = 0; i < 11; i++) {
                buf2 = bytetostringspace(receivebuffer, i * 8 + 9, 8);
                j = (1 << i);

                if ((j & lockmask) != 0) {
                    databuff[i] = String.format("P%02d: %s LOCKED", i, buf2);
                } else {
                    databuff[i] = String.format("P%02d: %s UNLOCKED", i, buf2);
                }


            }
            pData = String.format("TYPE: 8A LOCKED H \r\n%s\r\n%s\r\n%s\r\n%s\r\n%s\r\n%s\r\n%s\r\n%s\r\n%s\r\n%s\r\n%s",
                    databuff[0], databuff[1], databuff[2], databuff[3], databuff[4], databuff[5], databuff[6], databuff[7],
                    databuff[8], databuff[9], databuff[10]);

        } else {
            // With SearchToyotaGHDataBase, the second status character reads as unlocked ('0'),
            // non-electric ('F') or a locked driver number.
            vehbuff = SearchToyotaGHDataBase(receivebuffer, 7);
            lockmask = HexByte1(receivebuffer, 97) * 256;
            lockmask += HexByte1(receivebuffer, 99) & 0xFF;

            for (i = 0; i < 11; i++) {
                buf2 = bytetostringspace(receivebuffer, i * 8 + 9, 8);
                j = (1 << i);

                if ((j & lockmask) != 0) {
                    databuff[i] = String.format("P%02d: %s LOCKED", i, buf2);
                } else {
                    databuff[i] = String.format("P%02d: %s UNLOCKED", i, buf2);
                }


            }

            pData = String.format("TYPE: 8A H\r\nVEHICLE: %s\r\n" +
                            "%s\r\n%s\r\n%s\r\n%s\r\n%s\r\n%s\r\n%s\r\n%s\r\n%s\r\n%s\r\n%s",
                    vehbuff,
                    databuff[0], databuff[1], databuff[2], databuff[3], databuff[4],
                    databuff[5], databuff[6], databuff[7], databuff[8], databuff[9], databuff[10]);

        }

        return pData;
    }

    /**
     * Prints the type characters at 5–6 and 32 data characters from 9 (16 pairs). Only a status
     * other than "00" or "FF" adds a VEHICLE line.
     */
    public static String AnalysisChip8C(byte[] receivebuffer) {
        String databuff;
        String vehbuff;
        String pData;

        if (receivebuffer[7] == 0x30 && receivebuffer[8] == 0x30) {
            databuff = bytetostringspace(receivebuffer, 9, 32);
            pData = String.format("TYPE: %c%c\r\nDATA: %s", receivebuffer[5], receivebuffer[6], databuff);
        } else if (receivebuffer[7] == 0x46 && receivebuffer[8] == 0x46) {
            databuff = bytetostringspace(receivebuffer, 9, 32);
            pData = String.format("TYPE: %c%c\r\nDATA: %s", receivebuffer[5], receivebuffer[6], databuff);
        } else {
            vehbuff = SearchVehDataBase(receivebuffer, 7);
            databuff = bytetostringspace(receivebuffer, 9, 32);
            pData = String.format("TYPE: %c%c\r\nVEHICLE: %s\r\nDATA: %s", receivebuffer[5], receivebuffer[6], vehbuff, databuff);
        }

        return pData;
    }

    /**
     * Reads the hex byte at 7–8 as flags: a nonzero high nibble adds REMOTE KEY and a nonzero low
     * nibble means LOCKED. So 0x10 gives REMOTE KEY UNLOCKED and 0x01 gives LOCKED. The ID and
     * three banks sit back to back at 9..16, 17..48, 49..64 and 65..72.
     */
    public static String AnalysisChip8E(byte[] receivebuffer) {
        byte modebuf;
        String idbuff;
        String bank0, bank1, bank2;
        String pData;

        idbuff = bytetostringspace(receivebuffer, 9, 8);
        bank0 = bytetostringspace(receivebuffer, 17, 32);
        bank1 = bytetostringspace(receivebuffer, 49, 16);
        bank2 = bytetostringspace(receivebuffer, 65, 8);
        modebuf = HexByte1(receivebuffer, 7);

        // The & 0xf0 test reads the high nibble correctly on the sign-extended byte, because
        // extension only changes bits above 7.
        if ((modebuf & 0xf0) != 0) {
            if ((modebuf & 0x0f) != 0) {
                pData = String.format("TYPE: %c%c  REMOTE KEY LOCKED\r\nID: %s\r\nBANK0: %s\r\nBANK1: %s\r\nBANK2: %s",
                        receivebuffer[5], receivebuffer[6], idbuff, bank0, bank1, bank2);
            } else {
                pData = String.format("TYPE: %c%c REMOTE KEY UNLOCKED\r\nID: %s\r\nBANK0: %s\r\nBANK1: %s\r\nBANK2: %s",
                        receivebuffer[5], receivebuffer[6], idbuff, bank0, bank1, bank2);
            }
        } else {
            if ((modebuf & 0x0f) != 0) {
                pData = String.format("TYPE: %c%c  LOCKED\r\nID: %s\r\nBANK0: %s\r\nBANK1: %s\r\nBANK2: %s",
                        receivebuffer[5], receivebuffer[6], idbuff, bank0, bank1, bank2);
            } else {
                pData = String.format("TYPE: %c%c UNLOCKED\r\nID: %s\r\nBANK0: %s\r\nBANK1: %s\r\nBANK2: %s",
                        receivebuffer[5], receivebuffer[6], idbuff, bank0, bank1, bank2);
            }
        }


        return pData;
    }

    /**
     * Data is 28 characters from 9, and the EEPROM is the 8 characters from 37 that follow it.
     * Only the vehicle branch calls SearchVehDataBase.
     */
    public static String AnalysisChip4C(byte[] receivebuffer) {
        String databuff, eeprombuff;
        String pData, vehbuff;

        if (receivebuffer[7] == 0x30 && receivebuffer[8] == 0x30) {
            databuff = bytetostringspace(receivebuffer, 9, 28);
            eeprombuff = bytetostringspace(receivebuffer, 37, 8);
            pData = String.format("TYPE: %c%c\r\nDATA: %s\r\nEEPROM: %s", receivebuffer[5], receivebuffer[6], databuff, eeprombuff);
        } else if (receivebuffer[7] == 0x46 && receivebuffer[8] == 0x46) {
            databuff = bytetostringspace(receivebuffer, 9, 28);
            eeprombuff = bytetostringspace(receivebuffer, 37, 8);
            pData = String.format("TYPE: %c%c\r\nDATA: %s\r\nEEPROM: %s", receivebuffer[5], receivebuffer[6], databuff, eeprombuff);
        } else {
            databuff = bytetostringspace(receivebuffer, 9, 28);
            eeprombuff = bytetostringspace(receivebuffer, 37, 8);
            vehbuff = SearchVehDataBase(receivebuffer, 7);
            pData = String.format("TYPE: %c%c\r\nVEHICLE: %s\r\nDATA: %s\r\nEEPROM: %s", receivebuffer[5], receivebuffer[6], vehbuff, databuff, eeprombuff);
        }

        return pData;
    }


    /**
     * Of the types routed here (11–15, 20, 23, 33), "20" and "11" are reported as T5 with 16 data
     * characters and no EEPROM. The others get data at 9..24, EEPROM at 25..32 and the usual
     * "00"/"FF"/vehicle split.
     */
    public static String AnalysisChip11(byte[] receivebuffer) {
        String databuff, eeprombuff;
        String vehbuff;
        String pData;

        // The type test comes first, so a T5 report ignores positions 7–8 entirely.
        if (receivebuffer[5] == 0x32 && receivebuffer[6] == 0x30) {
            databuff = bytetostringspace(receivebuffer, 9, 16);
            pData = String.format("TYPE: %c%c - T5\r\nDATA: %s", receivebuffer[5], receivebuffer[6], databuff);
        } else if (receivebuffer[5] == 0x31 && receivebuffer[6] == 0x31) {
            databuff = bytetostringspace(receivebuffer, 9, 16);
            pData = String.format("TYPE: %c%c - T5\r\nDATA: %s", receivebuffer[5], receivebuffer[6], databuff);
        } else if (receivebuffer[7] == 0x30 && receivebuffer[8] == 0x30) {
            databuff = bytetostringspace(receivebuffer, 9, 16);
            eeprombuff = bytetostringspace(receivebuffer, 25, 8);
            pData = String.format("TYPE: %c%c\r\nDATA: %s\r\nEEPROM: %s", receivebuffer[5], receivebuffer[6], databuff, eeprombuff);
        } else if (receivebuffer[7] == 0x46 && receivebuffer[8] == 0x46) {
            databuff = bytetostringspace(receivebuffer, 9, 16);
            eeprombuff = bytetostringspace(receivebuffer, 25, 8);
            pData = String.format("TYPE: %c%c\r\nDATA:%s\r\nEEPROM:%s", receivebuffer[5], receivebuffer[6], databuff, eeprombuff);
        } else {
            vehbuff = SearchVehDataBase(receivebuffer, 7);
            databuff = bytetostringspace(receivebuffer, 9, 16);
            eeprombuff = bytetostringspace(receivebuffer, 25, 8);
            pData = String.format("TYPE:%c%c\r\nVEHICLE:%s\r\nDATA:%s\r\nEEPROM:%s", receivebuffer[5], receivebuffer[6], vehbuff, databuff, eeprombuff);
        }

        return pData;
    }

    /**
     * The vehicle name comes from the type byte at 5–6, not from positions 7–8. 0x40 and 0x73 give
     * OPEL, 0x41 NISSAN, 0x42 VOLKSWAGEN and 0x45 PEUGEOT; 0x44 or anything else gives "--".
     */
    public static String AnalysisChip40(byte[] receivebuffer) {
        byte hexbytebuf;
        String databuff;
        String vehbuff;
        String pData;

        hexbytebuf = HexByte1(receivebuffer, 5);
        if (hexbytebuf == 0x40) {
            vehbuff = String.format("OPEL");
        } else if (hexbytebuf == 0x41) {
            vehbuff = String.format("NISSAN");
        } else if (hexbytebuf == 0x42) {
            vehbuff = String.format("VOLKSWAGEN");
        } else if (hexbytebuf == 0x44) {
            vehbuff = String.format("--");
        } else if (hexbytebuf == 0x45) {
            vehbuff = String.format("PEUGEOT");
        } else if (hexbytebuf == 0x73) {
            vehbuff = String.format("OPEL");
        } else {
            vehbuff = String.format("--");
        }

        databuff = bytetostringspace(receivebuffer, 9, 32);
        pData = String.format("TYPE:%c%c\r\nVEHICLE:%s\r\nDATA:%s", receivebuffer[5], receivebuffer[6], vehbuff, databuff);

        return pData;
    }

    /**
     * Reports P1 (characters 9–10), P2 (11–12) and P3 (8 characters from 13) under a type label,
     * with a vehicle name chosen by the type byte at 5–6. Types that have no name below, which
     * from the dispatcher are 4D, 60, 66 and 70, return early without a VEHICLE line.
     */
    public static String AnalysisChip4D(byte[] receivebuffer) {

        byte hexbytebuf;
        String p1buf, p2buf, p3buf;
        String vehbuff;
        String pData;
        String typebuf;

        // chip types 67 and 68 are swapped
        if (receivebuffer[5] == 0x36 && receivebuffer[6] == 0x37) {
            // The swap writes into the buffer passed in, so the printed type and the type byte
            // decoded below both see the swapped value.
            receivebuffer[6] = 0x38;

        } else if (receivebuffer[5] == 0x36 && receivebuffer[6] == 0x38) {
            receivebuffer[6] = 0x37;
        }

        p1buf = String.format("%c%c", receivebuffer[9], receivebuffer[10]);
        p2buf = String.format("%c%c", receivebuffer[11], receivebuffer[12]);
        p3buf = bytetostringspace(receivebuffer, 13, 8);
        // HexByte1 returns a signed byte, which is why 0x82 and 0x83 are compared with (byte)
        // casts below.
        hexbytebuf = (byte) (HexByte1(receivebuffer, 5) & 0xff);

        // The bit-length characters at 41–42 appear only when g_chip_infro_len exceeds 35, that
        // is, for a reply longer than 33 characters.
        if (g_chip_infro_len - 6 - 12 - 1 > 16) {
            typebuf = String.format("%c%c %c%c bit", receivebuffer[5], receivebuffer[6], receivebuffer[41], receivebuffer[42]);
        } else {
            typebuf = String.format("%c%c", receivebuffer[5], receivebuffer[6]);
        }

        if (hexbytebuf == 0x61) {
            vehbuff = String.format("MITSUBISHI");

        } else if (hexbytebuf == 0x62) {
            vehbuff = String.format("SUBARU");
        } else if (hexbytebuf == 0x63) {
            // Types 63, 82 and 83 replace the label with fixed text, and type 72 adds a "G" after
            // the type.
            typebuf = String.format("63 | 40 bit");
            vehbuff = String.format("FORD/MAZDA");
        } else if (hexbytebuf == 0x64) {
            vehbuff = String.format("CHRYSLER/DODGE/JEEP");
        } else if (hexbytebuf == 0x65) {
            vehbuff = String.format("SUZUKI");
        } else if (hexbytebuf == 0x67) {
            vehbuff = String.format("TOYOTA/LEXUS");
        } else if (hexbytebuf == 0x68) {
            vehbuff = String.format("TOYOTA/LEXUS");
        } else if (hexbytebuf == 0x69) {
            vehbuff = String.format("YAMAHA(MOTORCYCLE)");
        } else if (hexbytebuf == 0x6A) {
            vehbuff = String.format("KAWASAKI(MOTORCYCLE)");
        } else if (hexbytebuf == 0x6B) {
            vehbuff = String.format("SUZUKI(MOTORCYCLE)");
        } else if (hexbytebuf == 0x71) {
            vehbuff = String.format("TOYOTA/LEXUS KEYLESS");
        } else if (hexbytebuf == 0x72) {
            vehbuff = String.format("TOYOTA/LEXUS");
            if (g_chip_infro_len - 6 - 12 - 1 > 16) {
                typebuf = String.format("%c%cG | %c%c bit", receivebuffer[5], receivebuffer[6], receivebuffer[41], receivebuffer[42]);

            } else {
                typebuf = String.format("%c%cG", receivebuffer[5], receivebuffer[6]);
            }

        } else if (hexbytebuf == 0x74) {
            vehbuff = String.format("TOYOTA/LEXUS KEYLESS");
        } else if (hexbytebuf == (byte) 0x82) {
            typebuf = String.format("6E-80 | 82 80bit");
            vehbuff = String.format("SUBARU G Chip");
        } else if (hexbytebuf == (byte) 0x83) {
            String bitLength = String.format("%c%c", receivebuffer[41], receivebuffer[42]);
            String typebufAddition = "";
            // For type 83, the characters at 41–42 choose a note: "40" and "80" each add one, and
            // any other value adds nothing.
            if (bitLength.equalsIgnoreCase("40")) {
                typebufAddition = "This key may be programmed to all 40 and 80 bit vehicles";
            } else if (bitLength.equalsIgnoreCase("80")) {
                typebufAddition = "This key may be programmed only to vehicles using option FLM_A02";
            }
            typebuf = String.format("83 - 63 | 80 bit | " + typebufAddition);
            vehbuff = String.format("FORD/MAZDA");
        } else {
            pData = String.format("TYPE:%s\r\nP1:%s\r\nP2:%s\r\nP3:%s", typebuf, p1buf, p2buf, p3buf);

            return pData;
        }

        // Positions 7–8 other than "00" or "FF" replace the per-type name with a SearchVehDataBase
        // lookup.
        if (receivebuffer[7] == 0x30 && receivebuffer[8] == 0x30) {
            pData = String.format("TYPE:%s\r\nVEHICLE:%s\r\nP1:%s\r\nP2:%s\r\nP3:%s", typebuf, vehbuff, p1buf, p2buf, p3buf);
        } else if (receivebuffer[7] == 0x46 && receivebuffer[8] == 0x46) {
            pData = String.format("TYPE:%s\r\nVEHICLE:%s\r\nP1:%s\r\nP2:%s\r\nP3:%s", typebuf, vehbuff, p1buf, p2buf, p3buf);
        } else {
            vehbuff = SearchVehDataBase(receivebuffer, 7);
            pData = String.format("TYPE:%s\r\nVEHICLE:%s\r\nP1:%s\r\nP2:%s\r\nP3:%s", typebuf, vehbuff, p1buf, p2buf, p3buf);
        }

        return pData;
    }

    /**
     * Decodes the byte at 7–8 as AnalysisChip47 does. Only part codes 0x53 and 0x39 add a CHIP
     * line, for example 0x39 prints "PCF7939P"; other codes print just the mode and ID.
     */
    public static String AnalysisChip39(byte[] receivebuffer) {// HITAG PRO

        byte remain_byte, remain_bit;
        byte modebuf;
        String pData;

        remain_byte = HexByte1(receivebuffer, 7);
        modebuf = (byte) (remain_byte & 0x7f);
        remain_bit = (byte) ((remain_byte >> 7) & 0x1);

        String idbuff = bytetostringspace(receivebuffer, 9, 8);
        String code_mode;

        if (remain_bit == 0) {
            code_mode = "MANCHESTER";
        } else {
            code_mode = "BIPHASE";
        }

        if (modebuf == 0x53) {    //S

            pData = String.format("TYPE: HITAG PRO(128bit)\r\nMODE: %s\r\nCHIP: PCF79%02XP\r\nID: %s", code_mode, modebuf, idbuff);
        } else if (modebuf == 0x39) {
            pData = String.format("TYPE: HITAG PRO(128bit)\r\nMODE: %s\r\nCHIP: PCF79%02XP\r\nID: %s", code_mode, modebuf, idbuff);
        } else {
            pData = String.format("TYPE: HITAG PRO(128bit)\r\nMODE: %s\r\nID: %s", code_mode, idbuff);
        }


        return pData;
    }

    /**
     * Decodes the byte at 7–8 into a coding label and a part code. The vehicle name comes from 6
     * hex pairs at 17..28 decoded to characters, or is AUDI when position 17 is 0.
     */
    public static String AnalysisChip3A(byte[] receivebuffer) {
        String idbuff;
        byte remain_byte, remain_bit;
        String vehbuff = "";
        byte vehbuf_flag = 0;
        byte modebuf;

        remain_byte = HexByte1(receivebuffer, 7);
        modebuf = (byte) (remain_byte & 0x7f);
        remain_bit = (byte) ((remain_byte >> 7) & 0x1);

        idbuff = bytetostringspace(receivebuffer, 9, 8);

        if (modebuf == 0x0) {
            String.format("(UNLOCKED)");
        } else {
            String.format("(LOCKED)");
        }

        String code_mode;

        if (remain_bit == 0) {
            code_mode = String.format("(MANCHESTER)");
        } else {
            code_mode = String.format("(BIPHASE)");
        }

        // A 0 at position 17, as left in the zero-filled buffer by a short reply, skips the
        // decoding and selects the AUDI text.
        if (receivebuffer[17] != 0) {
            vehbuff = String.format("%c%c%c%c%c%c",
                    HexByte1(receivebuffer, 17), HexByte1(receivebuffer, 19), HexByte1(receivebuffer, 21),
                    HexByte1(receivebuffer, 23), HexByte1(receivebuffer, 25), HexByte1(receivebuffer, 27));
            vehbuf_flag = 1;
        }

        String pData;
        if (vehbuf_flag != 0) {
            // The part code is formatted with %s, so it prints in decimal: code 5 gives
            // "PCF79455".
            pData = String.format("TYPE:3A%s PCF7945%s\r\nID:%s\r\nVEHICLE:%s KEYLESS REMOTE", code_mode, modebuf, idbuff, vehbuff);
        } else {
            pData = String.format("TYPE:3A%s PCF7945%s\r\nID:%s\r\nVEHICLE:AUDI KEYLESS REMOTE", code_mode, modebuf, idbuff);
        }


        return pData;
    }


    /**
     * Fallback for types the dispatcher does not match: it prints the two type characters and 32
     * data characters from 9, plus a vehicle line only when positions 7–8 are neither "00" nor
     * "FF".
     */
    public static String AnalysisChipOther(byte[] receivebuffer) {
        String databuff;
        String vehbuff;
        String pData;

        if (receivebuffer[7] == 0x30 && receivebuffer[8] == 0x30) {
            databuff = bytetostringspace(receivebuffer, 9, 32);
            pData = String.format("TYPE:%c%c\r\nDATA:%s", receivebuffer[5], receivebuffer[6], databuff);
        } else if (receivebuffer[7] == 0x46 && receivebuffer[8] == 0x46) {
            databuff = bytetostringspace(receivebuffer, 9, 32);
            pData = String.format("TYPE:%c%c\r\nDATA:%s", receivebuffer[5], receivebuffer[6], databuff);
        } else {
            vehbuff = SearchVehDataBase(receivebuffer, 7);
            databuff = bytetostringspace(receivebuffer, 9, 32);
            pData = String.format("TYPE:%c%c\r\nVEHICLE:%s\r\nDATA:%s", receivebuffer[5], receivebuffer[6], vehbuff, databuff);
        }

        return pData;
    }

    /**
     * inData holds len ASCII characters beginning with the two-character chip type. The method
     * fills chiptype[0] with the decoded type byte and returns the report text. len must be at
     * most 507 so the copy fits after the 5-byte lead-in of the 512-byte buffer.
     */
    public static String SMB_Key_Infro_Change(byte[] inData, int len, byte[] chiptype) {
        byte[] newbuf = new byte[512];
        String pData;

        // This is stored before dispatch because AnalysisChip46 and AnalysisChip4D size their
        // fields from it; it stays set after the call returns.
        g_chip_infro_len = len + 2;
        int i;
        for (i = 0; i < 512; i++) {
            newbuf[i] = 0;
        }
        // Copying to index 5 puts the type at 5–6, the status at 7–8 and the ID from 9, the
        // positions the analysers read; bytes past the reply stay 0.
        for (i = 0; i < len; i++) {
            newbuf[i + 5] = inData[i];
        }
        chiptype[0] = 0;
        // Each type character becomes a nibble: digits subtract 0x30 and letters subtract 55,
        // which maps 'A'..'F' to 10..15. So "8A" gives 8*16+10 = 138, stored as byte 0x8A. Only
        // uppercase letters map to 10..15 here.
        if (inData[0] <= 0x39) {
            chiptype[0] = (byte) ((inData[0] - 0x30) * 16);
        } else {
            chiptype[0] = (byte) ((inData[0] - 55) * 16);
        }
        if (inData[1] <= 0x39) {
            chiptype[0] += (byte) (inData[1] - 0x30);
        } else {
            chiptype[0] += (byte) (inData[1] - 55);

        }


        // Dispatch compares the raw ASCII characters; the first match wins, and any type not
        // listed goes to AnalysisChipOther.
        if (inData[0] == 0x34 && inData[1] == 0x36) {    //46
            pData = AnalysisChip46(newbuf);
        } else if (inData[0] == 0x34 && inData[1] == 0x38) {    //48
            pData = AnalysisChip48(newbuf);
        } else if (inData[0] == 0x34 && inData[1] == 0x37) {    //47
            pData = AnalysisChip47(newbuf);
        } else if (inData[0] == 0x38 && inData[1] == 0x41) {    //8A
            pData = AnalysisChip8A(newbuf);
        } else if (inData[0] == 0x38 && inData[1] == 0x43) {    //8C
            pData = AnalysisChip8C(newbuf);
        } else if (inData[0] == 0x38 && inData[1] == 0x45) {    //8E
            pData = AnalysisChip8E(newbuf);
        } else if (inData[0] == 0x34 && inData[1] == 0x43) {    //4C
            pData = AnalysisChip4C(newbuf);
        } else if (((inData[0] == 0x31) && (inData[1] == 0x31)) || ((inData[0] == 0x31) && (inData[1] == 0x32)) ||
                ((inData[0] == 0x31) && (inData[1] == 0x33)) || ((inData[0] == 0x31) && (inData[1] == 0x34)) ||
                ((inData[0] == 0x31) && (inData[1] == 0x35)) || ((inData[0] == 0x32) && (inData[1] == 0x30)) ||
                ((inData[0] == 0x32) && (inData[1] == 0x33)) || ((inData[0] == 0x33) && (inData[1] == 0x33))) {    //11 T5
            pData = AnalysisChip11(newbuf);
        } else if (((inData[0] == 0x34) && (inData[1] == 0x30)) || ((inData[0] == 0x34) && (inData[1] == 0x31)) ||
                ((inData[0] == 0x34) && (inData[1] == 0x32)) || ((inData[0] == 0x34) && (inData[1] == 0x34)) ||
                ((inData[0] == 0x34) && (inData[1] == 0x35)) || ((inData[0] == 0x37) && (inData[1] == 0x33))) {    //40
            pData = AnalysisChip40(newbuf);
        } else if (((inData[0] == 0x34) && (inData[1] == 0x44)) || ((inData[0] == 0x36) && (inData[1] == 0x30)) ||
                ((inData[0] == 0x36) && (inData[1] == 0x31)) || ((inData[0] == 0x36) && (inData[1] == 0x32)) ||
                ((inData[0] == 0x36) && (inData[1] == 0x33)) || ((inData[0] == 0x36) && (inData[1] == 0x34)) ||
                ((inData[0] == 0x36) && (inData[1] == 0x35)) || ((inData[0] == 0x36) && (inData[1] == 0x36)) ||
                ((inData[0] == 0x36) && (inData[1] == 0x37)) || ((inData[0] == 0x36) && (inData[1] == 0x38)) ||
                ((inData[0] == 0x36) && (inData[1] == 0x39)) || ((inData[0] == 0x36) && (inData[1] == 0x41)) ||
                ((inData[0] == 0x36) && (inData[1] == 0x42)) ||
                ((inData[0] == 0x37) && (inData[1] == 0x30)) || ((inData[0] == 0x37) && (inData[1] == 0x31)) ||
                ((inData[0] == 0x37) && (inData[1] == 0x32)) ||
                ((inData[0] == 0x37) && (inData[1] == 0x34)) ||
                ((inData[0] == 0x38) && (inData[1] == 0x32)) || ((inData[0] == 0x38) && (inData[1] == 0x33))) {    //4D
            pData = AnalysisChip4D(newbuf);
            // Every type routed to AnalysisChip4D reports chiptype 0x70 to the caller, replacing
            // the value decoded above.
            chiptype[0] = 0x70;
        } else if ((inData[0] == 0x33) && (inData[1] == 0x39)) {    //39 HITAG PRO
            pData = AnalysisChip39(newbuf);
        } else if ((inData[0] == 0x33) && (inData[1] == 0x41)) {    //3A
            pData = AnalysisChip3A(newbuf);
        } else if ((inData[0] == 0x37) && (inData[1] == 0x41)) {    //7A
            pData = AnalysisChip7A(newbuf);
        } else if ((inData[0] == 0x38) && (inData[1] == 0x38)) {    //88 Megamos AES
            pData = AnalysisChip88(newbuf);
        } else {
            pData = AnalysisChipOther(newbuf);    //other (TYPE XX)
        }

        return pData;
    }
}
