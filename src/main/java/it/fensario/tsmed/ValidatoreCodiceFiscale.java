package it.fensario.tsmed;

/**
 * Checks the control character (16th) of an Italian codice fiscale.
 */
public class ValidatoreCodiceFiscale {

    // values of 0-9 / A-Z in odd positions (1st, 3rd, ...); even positions count 0-9 and A=0..Z=25
    private static final int[] DISPARI = {1, 0, 5, 7, 9, 13, 15, 17, 19, 21, 2, 4, 18, 20, 11, 3, 6, 8, 12, 14, 16,
            10, 22, 25, 24, 23};

    public static boolean CFvalido(String cf) {
        if (cf == null || cf.length() != 16)
            return false;
        cf = cf.toUpperCase();
        int somma = 0;
        for (int i = 0; i < 15; i++) {
            char c = cf.charAt(i);
            int v;
            if (c >= '0' && c <= '9') v = c - '0';
            else if (c >= 'A' && c <= 'Z') v = c - 'A';
            else return false;
            somma += (i % 2 == 0) ? DISPARI[v] : v;
        }
        return cf.charAt(15) == 'A' + somma % 26;
    }
}
