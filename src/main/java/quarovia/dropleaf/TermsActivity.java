package quarovia.dropleaf;

/**
 * Shows the terms of use, as a bundled HTML page in the language chosen in settings.
 */
public class TermsActivity extends CiteActivity {

    @Override
    protected String pageName() {
        return "terms";
    }
}
