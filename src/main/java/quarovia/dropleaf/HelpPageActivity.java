package quarovia.dropleaf;

/**
 * Shows how to use the app, as a bundled HTML page in the language chosen in settings.
 */
public class HelpPageActivity extends CiteActivity {

    @Override
    protected String pageName() {
        return "help";
    }
}
