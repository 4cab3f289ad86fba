/*
 * Shows a dialog at construction that lets the user pick a locale, then makes that locale the
 * JVM-wide default for the rest of the session. Cancelling, or keeping the preselected default
 * entry, returns early and leaves both getters reporting the original locale. Otherwise the chosen
 * label is mapped to a Locale constant, the change is logged, and the default is replaced.
 */
import ij.IJ;
import ij.gui.NonBlockingGenericDialog;

import java.util.Locale;

/**
 * This ImageJ "plug-in" lets the user override the default Java locale
 * for the session through a dialog.
 */
public class CC_EstablishLocale {
    /**
     * Captured once, when the object is created, so it keeps reporting the earlier default even
     * after the constructor calls Locale.setDefault.
     */
    private Locale defaultLocale = Locale.getDefault();
    /**
     * Stays equal to defaultLocale unless the user picks a different listed entry.
     */
    private Locale ourLocale = defaultLocale;

    private static final String programName = "CC_EstablishLocale";

    private static final int dialogLocationX = 0;
    private static final int dialogLocationY = 0;

    private String message;

    public Locale getDefaultLocale() {
        return defaultLocale;
    }
    public Locale getOurLocale() {
        return ourLocale;
    }

    public CC_EstablishLocale() {
        String defaultDisplayName = this.defaultLocale.getDisplayName();

        NonBlockingGenericDialog locDlg =
            new NonBlockingGenericDialog ("override Locale?");

        // choices offered to the user, the default locale first
        String[] supportedLanguages =
            {defaultDisplayName, "ENGLISH", "FRENCH", "GERMAN", "ITALIAN",
             "JAPANESE", "KOREAN", "CHINESE", "SIMPLIFIED CHINESE",
             "TRADITIONAL CHINESE"};
        locDlg.addChoice ("Locale : ", supportedLanguages, defaultDisplayName);
        // The dialog opens at the screen's top-left corner.
        locDlg.setLocation (this.dialogLocationX, this.dialogLocationY);
        locDlg.showDialog();
        if (locDlg.wasCanceled()) {
            return;
        }

        // if same as default, no override
        String newLocaleLanguage = locDlg.getNextChoice();
        // Picking the first entry, the current default's display name, counts as no override.
        if (defaultDisplayName.equals (newLocaleLanguage)) {
            return;
        }

        // Formatted with the old locale, since ourLocale has not been reassigned yet.
        this.message = String.format (this.ourLocale,
            "%s: setting Locale to %s",
            programName, newLocaleLanguage);
        IJ.log (this.message);

        if ("ENGLISH".equals (newLocaleLanguage)) {
            this.ourLocale = Locale.ENGLISH;
        } else if ("FRENCH".equals (newLocaleLanguage)) {
            this.ourLocale = Locale.FRENCH;
        } else if ("GERMAN".equals (newLocaleLanguage)) {
            this.ourLocale = Locale.GERMAN;
        } else if ("ITALIAN".equals (newLocaleLanguage)) {
            this.ourLocale = Locale.ITALIAN;
        } else if ("JAPANESE".equals (newLocaleLanguage)) {
            this.ourLocale = Locale.JAPANESE;
        } else if ("KOREAN".equals (newLocaleLanguage)) {
            this.ourLocale = Locale.KOREAN;
        } else if ("CHINESE".equals (newLocaleLanguage)) {
            this.ourLocale = Locale.CHINESE;
        } else if ("SIMPLIFIED CHINESE".equals (newLocaleLanguage)) {
            this.ourLocale = Locale.SIMPLIFIED_CHINESE;
        } else if ("TRADITIONAL CHINESE".equals (newLocaleLanguage)) {
            this.ourLocale = Locale.TRADITIONAL_CHINESE;
        }

        // Rendered in the old display locale, because the default is replaced only afterwards;
        // picking FRENCH under an English default logs "French".
        newLocaleLanguage = this.ourLocale.getDisplayName();
        this.message = String.format (this.ourLocale,
            "%s: Locale is now %s",
            programName, newLocaleLanguage);
        IJ.log (this.message);
        // Changes formatting for all later code in this JVM, not just this object.
        Locale.setDefault (this.ourLocale);
    }

}
