/*
 * Reuses About's screen and back handling, showing only the terms text.
 */
package in.calsatro.enmeds.enmeds;

public class Terms extends About {

    @Override
    protected String text() {
        return getString(R.string.terms_text);
    }
}
