/*
 * Runs the CC_EstablishLocale plug-in as a macro would, with its dialog answered by option
 * strings, and checks that the chosen locale becomes the JVM default. The locale found when the
 * test object is built is restored after each test.
 */
import static org.junit.Assert.assertEquals;

import ij.IJ;
import ij.Macro;

import java.util.Locale;

import org.junit.After;
import org.junit.Test;

public class EstablishLocaleTest {

    private final Locale found = Locale.getDefault();

    @After
    public void restoreLocale() {
        Locale.setDefault(found);
    }

    /** as ImageJ runs a plug-in for a macro: its options answer the dialog */
    static void run(final String options) throws InterruptedException {
        // The options are set on the new thread itself, whose Run$_ name marks it to ImageJ as a
        // macro thread; join makes the caller wait until the plug-in is done before it asserts.
        Thread thread = new Thread(new Runnable() {
            public void run() {
                Macro.setOptions(options);
                IJ.runPlugIn("CC_EstablishLocale", "");
            }
        }, "Run$_EstablishLocale");
        thread.start();
        thread.join();
    }

    @Test
    public void theChosenLocaleBecomesTheSessionDefault() throws Exception {
        Locale.setDefault(Locale.US);
        // The display name holds spaces, so macro option syntax needs the square brackets around
        // it.
        run("locale=[" + Locale.US.getDisplayName() + "]");
        assertEquals(Locale.US, Locale.getDefault());

        run("locale=FRENCH");
        assertEquals(Locale.FRENCH, Locale.getDefault());
    }
}
