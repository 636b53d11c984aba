/*
 * Builds a 17-character payment reference from three parts: the trimmed 6-character issuer, the
 * reference left-padded with zeros to 10 characters, and one trailing check digit computed over
 * those first 16 characters. createRU validates before building, so padLeft and getDB10Digit only
 * ever see inputs that passed validateParams.
 */
package mx.belnozo.paynet.rugen;

public class RUGenerator {

    public String createRU(String issuer, String reference) {
        validateParams(issuer, reference);
        StringBuffer ru = new StringBuffer("");
        ru.append(issuer.trim());
        ru.append(padLeft(reference, 10, "0"));
        ru.append(getDB10Digit(ru.toString()));

        return ru.toString();
    }

    private void validateParams(String issuer, String reference) throws IllegalArgumentException {
        // Only the trimmed length of the issuer is checked, not its characters, so letters are
        // accepted and are scored by the check-digit mapping.
        if (issuer == null || issuer.trim().length() == 0) {
            throw new IllegalArgumentException("El parametro issuer es invalido.");
        } else if (issuer.trim().length() != 6) {
            throw new IllegalArgumentException("La longitud del issuer debe ser de 6 digitos.");
        }

        // The length limit applies to the untrimmed reference, which is also padded untrimmed, so
        // any surrounding spaces stay in the result and score 0.
        if (reference == null || reference.trim().length() == 0 || reference.length() > 10) {
            throw new IllegalArgumentException("El parametro referencia es invalido.");
        }
    }

    private String padLeft(String s, int n, String pad) {
        if (n > s.length() && pad.length() != 0) {
            StringBuffer b = new StringBuffer(n);
            // Each pass appends up to pad.length() characters until b plus s reaches n. For
            // example, "789" with n 10 and pad "0" gets seven zeros, giving "0000000789".
            for (int i = n - s.length(); i > 0; i = n - b.length() - s.length()) {
                if (i > pad.length())
                    i = pad.length();
                b.append(pad.substring(0, i));
            }
            b.append(s);
            return b.toString();
        }
        return s;
    }

    private String getDB10Digit(String receipReference) {
        int s = 0, p = 2, m;

        // Weights alternate 2, 1, 2... starting from the rightmost character.
        char[] chars = receipReference.toCharArray();
        for (int i = chars.length - 1; i >= 0; i--) {
            char c = chars[i];
            // Digits keep their own value, and letters map to 1 through 9 in three runs (A–I, J–R,
            // S–Z), so 'K' scores like '2'. '0' and any other character add 0.
            switch (c) {
                case 'A':
                case 'J':
                case '1':
                    m = 1 * p;
                    break;

                case 'B':
                case 'K':
                case 'S':
                case '2':
                    m = 2 * p;
                    break;

                case 'C':
                case 'L':
                case 'T':
                case '3':
                    m = 3 * p;
                    break;

                case 'D':
                case 'M':
                case 'U':
                case '4':
                    m = 4 * p;
                    break;

                case 'E':
                case 'N':
                case 'V':
                case '5':
                    m = 5 * p;
                    break;

                case 'F':
                case 'O':
                case 'W':
                case '6':
                    m = 6 * p;
                    break;

                case 'G':
                case 'P':
                case 'X':
                case '7':
                    m = 7 * p;
                    break;

                case 'H':
                case 'Q':
                case 'Y':
                case '8':
                    m = 8 * p;
                    break;

                case 'I':
                case 'R':
                case 'Z':
                case '9':
                    m = 9 * p;
                    break;

                default:
                    m = 0;
                    break;
            }

            // For products from 10 to 18 this yields the sum of the two digits, so 14 becomes 1 +
            // 4 = 5.
            if (m > 9) m = (m / 10) + (m - 10);

            s += m;

            p = (p == 2) ? 1 : 2;
        }

        // Computes 10 minus (s mod 10), and a result of 10 becomes 0 below. For issuer "123456"
        // and reference "789" the weighted sum is 46, giving 50 − 46 = 4, so the full result is
        // "12345600000007894".
        s = (((s / 10) + 1) * 10) - s;

        return Integer.toString((s == 10) ? 0 : s);
    }
}
