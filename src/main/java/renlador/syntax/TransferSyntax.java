/*
 * Converts transfer syntax UID strings to small integer codes and back, and sorts a code by byte
 * order, value representation, codec family and several codec groups. uidToCode and codeToUid
 * share the same 31 UID–code pairs. Any code from uidToCode other than 65535 therefore maps back
 * to its UID. The predicates take the int code, not the UID, so a UID is converted once and then
 * tested many times. No state is kept: every method is static and the constructor is protected.
 */
package renlador.syntax;

public class TransferSyntax {

    protected TransferSyntax() {
    }

    // maps a transfer syntax UID to its internal code, 65535 when unknown
    public static int uidToCode(String uid) {
        // Starts at the unknown value 65535, so any UID not matched below keeps it, including one
        // with extra spaces or a trailing dot. A null uid throws NullPointerException on the first
        // comparison.
        int code = 65535;
        // For the .4.x UIDs the code is the last component read as hexadecimal: .4.57 gives 0x57 =
        // 87, .4.70 gives 0x70 = 112 and .4.100 gives 0x100 = 256. The three short UIDs take 0, 1
        // and 2, and .5 takes 170.
        if (uid.equalsIgnoreCase("1.2.840.10008.1.2"))
            code = 0;
        else if (uid.equalsIgnoreCase("1.2.840.10008.1.2.1"))
            code = 1;
        else if (uid.equalsIgnoreCase("1.2.840.10008.1.2.2"))
            code = 2;
        else if (uid.equalsIgnoreCase("1.2.840.10008.1.2.4.50"))
            code = 80;
        else if (uid.equalsIgnoreCase("1.2.840.10008.1.2.4.51"))
            code = 81;
        else if (uid.equalsIgnoreCase("1.2.840.10008.1.2.4.52"))
            code = 82;
        else if (uid.equalsIgnoreCase("1.2.840.10008.1.2.4.53"))
            code = 83;
        else if (uid.equalsIgnoreCase("1.2.840.10008.1.2.4.54"))
            code = 84;
        else if (uid.equalsIgnoreCase("1.2.840.10008.1.2.4.55"))
            code = 85;
        else if (uid.equalsIgnoreCase("1.2.840.10008.1.2.4.56"))
            code = 86;
        else if (uid.equalsIgnoreCase("1.2.840.10008.1.2.4.57"))
            code = 87;
        else if (uid.equalsIgnoreCase("1.2.840.10008.1.2.4.58"))
            code = 88;
        else if (uid.equalsIgnoreCase("1.2.840.10008.1.2.4.59"))
            code = 89;
        else if (uid.equalsIgnoreCase("1.2.840.10008.1.2.4.60"))
            code = 96;
        else if (uid.equalsIgnoreCase("1.2.840.10008.1.2.4.61"))
            code = 97;
        else if (uid.equalsIgnoreCase("1.2.840.10008.1.2.4.62"))
            code = 98;
        else if (uid.equalsIgnoreCase("1.2.840.10008.1.2.4.63"))
            code = 99;
        else if (uid.equalsIgnoreCase("1.2.840.10008.1.2.4.64"))
            code = 100;
        else if (uid.equalsIgnoreCase("1.2.840.10008.1.2.4.65"))
            code = 101;
        else if (uid.equalsIgnoreCase("1.2.840.10008.1.2.4.66"))
            code = 102;
        else if (uid.equalsIgnoreCase("1.2.840.10008.1.2.4.70"))
            code = 112;
        else if (uid.equalsIgnoreCase("1.2.840.10008.1.2.4.80"))
            code = 128;
        else if (uid.equalsIgnoreCase("1.2.840.10008.1.2.4.81"))
            code = 129;
        else if (uid.equalsIgnoreCase("1.2.840.10008.1.2.4.90"))
            code = 144;
        else if (uid.equalsIgnoreCase("1.2.840.10008.1.2.4.91"))
            code = 145;
        else if (uid.equalsIgnoreCase("1.2.840.10008.1.2.4.92"))
            code = 146;
        else if (uid.equalsIgnoreCase("1.2.840.10008.1.2.4.93"))
            code = 147;
        else if (uid.equalsIgnoreCase("1.2.840.10008.1.2.4.94"))
            code = 148;
        else if (uid.equalsIgnoreCase("1.2.840.10008.1.2.4.95"))
            code = 149;
        else if (uid.equalsIgnoreCase("1.2.840.10008.1.2.4.100"))
            code = 256;
        else if (uid.equalsIgnoreCase("1.2.840.10008.1.2.5"))
            code = 170;
        return code;
    }

    // maps an internal code back to its UID, empty when unknown
    public static String codeToUid(int code) {
        // Any code without a case, 65535 included, returns this empty string, so the result is
        // never null.
        String uid = "";
        // The cases mirror uidToCode pair for pair, so uidToCode(codeToUid(c)) == c for each
        // listed c.
        switch (code) {
            case 0:
                uid = "1.2.840.10008.1.2";
                break;
            case 1:
                uid = "1.2.840.10008.1.2.1";
                break;
            case 2:
                uid = "1.2.840.10008.1.2.2";
                break;
            case 80:
                uid = "1.2.840.10008.1.2.4.50";
                break;
            case 81:
                uid = "1.2.840.10008.1.2.4.51";
                break;
            case 82:
                uid = "1.2.840.10008.1.2.4.52";
                break;
            case 83:
                uid = "1.2.840.10008.1.2.4.53";
                break;
            case 84:
                uid = "1.2.840.10008.1.2.4.54";
                break;
            case 85:
                uid = "1.2.840.10008.1.2.4.55";
                break;
            case 86:
                uid = "1.2.840.10008.1.2.4.56";
                break;
            case 87:
                uid = "1.2.840.10008.1.2.4.57";
                break;
            case 88:
                uid = "1.2.840.10008.1.2.4.58";
                break;
            case 89:
                uid = "1.2.840.10008.1.2.4.59";
                break;
            case 96:
                uid = "1.2.840.10008.1.2.4.60";
                break;
            case 97:
                uid = "1.2.840.10008.1.2.4.61";
                break;
            case 98:
                uid = "1.2.840.10008.1.2.4.62";
                break;
            case 99:
                uid = "1.2.840.10008.1.2.4.63";
                break;
            case 100:
                uid = "1.2.840.10008.1.2.4.64";
                break;
            case 101:
                uid = "1.2.840.10008.1.2.4.65";
                break;
            case 102:
                uid = "1.2.840.10008.1.2.4.66";
                break;
            case 112:
                uid = "1.2.840.10008.1.2.4.70";
                break;
            case 128:
                uid = "1.2.840.10008.1.2.4.80";
                break;
            case 129:
                uid = "1.2.840.10008.1.2.4.81";
                break;
            case 144:
                uid = "1.2.840.10008.1.2.4.90";
                break;
            case 145:
                uid = "1.2.840.10008.1.2.4.91";
                break;
            case 146:
                uid = "1.2.840.10008.1.2.4.92";
                break;
            case 147:
                uid = "1.2.840.10008.1.2.4.93";
                break;
            case 148:
                uid = "1.2.840.10008.1.2.4.94";
                break;
            case 149:
                uid = "1.2.840.10008.1.2.4.95";
                break;
            case 170:
                uid = "1.2.840.10008.1.2.5";
                break;
            case 256:
                uid = "1.2.840.10008.1.2.4.100";
                break;
        }
        return uid;
    }

    public static boolean isLittleEndian(int code) {
        // Only code 2 is big-endian; every other int reports little-endian, including the unknown
        // 65535 and the compressed codes.
        return code != 2;
    }

    public static boolean isExplicitVr(int code) {
        // Only code 0 reports implicit VR; all other values, the unknown 65535 included, report
        // explicit VR.
        return code != 0;
    }

    // uncompressed and unknown codes belong to family 0
    public static int getCodecFamily(int code) {
        int codecFamily = 0;

        // Family 1 is exactly the union of isJpegGroupA, isJpegGroupB, isJpeg2000Part2Group and
        // isJpeg2000Group. A code added to one of those groups stays out of family 1 unless it is
        // also added to this list.
        if ((code == 80) || (code == 81) || (code == 82) || (code == 83) || (code == 84)
                || (code == 85) || (code == 86) || (code == 87) || (code == 88) || (code == 89)
                || (code == 96) || (code == 97) || (code == 98) || (code == 99) || (code == 100)
                || (code == 101) || (code == 102) || (code == 112) || (code == 128) || (code == 129)
                || (code == 144) || (code == 145) || (code == 146) || (code == 147)) {
            codecFamily = 1;
        } else if ((code == 148) || (code == 149)) {
            // Codes 148 and 149 are the only family-4 codes, and no group predicate below accepts
            // them.
            codecFamily = 4;
        } else if (code == 170) {
            // Code 170 is the one isRle accepts, and 256 is alone in family 3.
            codecFamily = 2;
        } else if (code == 256) {
            codecFamily = 3;
        }

        return codecFamily;
    }

    public static boolean isUncompressed(int code) {
        // True only for 0, 1 and 2. The unknown 65535 also lands in family 0 but returns false
        // here, so family 0 alone does not mean uncompressed.
        return code == 0
                || code == 1
                || code == 2;
    }

    public static boolean isRle(int code) {
        // Only 170, the code uidToCode gives for the .5 UID.
        return code == 170;
    }

    public static boolean isJpegGroupA(int code) {
        // Groups A and B split the family-1 codes from 80 to 112 with no overlap: A takes 80–86,
        // 89 and 96–100, and B takes 87, 88, 101, 102 and 112.
        return code == 80
                || code == 81
                || code == 82
                || code == 83
                || code == 84
                || code == 85
                || code == 86
                || code == 89
                || code == 96
                || code == 97
                || code == 98
                || code == 99
                || code == 100;
    }

    public static boolean isJpegGroupB(int code) {
        return code == 87
                || code == 88
                || code == 101
                || code == 102
                || code == 112;
    }

    public static boolean isJpeg2000Part2Group(int code) {
        return code == 128
                || code == 129;
    }

    public static boolean isJpeg2000Group(int code) {
        // These four codes plus the two in isJpeg2000Part2Group are the family-1 codes above 112.
        return code == 144
                || code == 145
                || code == 146
                || code == 147;
    }

    public static boolean isJpegLikeGroup(int code) {
        // Group A plus 129, 145 and 147. So 129 is true here and in isJpeg2000Part2Group, while
        // 128 is true only there.
        return code == 80
                || code == 81
                || code == 82
                || code == 83
                || code == 84
                || code == 85
                || code == 86
                || code == 89
                || code == 96
                || code == 97
                || code == 98
                || code == 99
                || code == 100
                || code == 129
                || code == 145
                || code == 147;
    }

}
