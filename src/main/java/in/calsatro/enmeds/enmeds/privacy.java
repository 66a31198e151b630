/*
 * Variant of About whose text() supplies the privacy_text string resource.
 */
package in.calsatro.enmeds.enmeds;

public class privacy extends About {

    @Override
    protected String text() {
        return getString(R.string.privacy_text);
    }
}
