// Stand-in for the maker's string cipher. It decodes nothing: it returns the text it is given,
// or the Java system property of that name where one is set (so a run can point the remote list
// at this machine).
package tracking;

public class StringCipher {

    private static final StringCipher instance = new StringCipher();

    public static StringCipher getInstance() {
        return instance;
    }

    public String decode(String text) {
        return System.getProperty(text, text);
    }
}
