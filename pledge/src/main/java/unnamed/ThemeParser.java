/*
 * Builds a Branding from a theme reply by copying the four image URLs as read and parsing each
 * colour as hex, keeping the Branding default when the element is empty. Call parse before
 * getTheme, which otherwise returns null. Any failure, including a bad hex colour, is rethrown as
 * ProfileException.
 */
package unnamed;

import org.w3c.dom.Element;

/**
 * Reads a theme: <PledgeTheme> with the image URLs BackgroundURL, ForegroundURL,
 * ButtonBackgroundURL and LogotypeURL, and the ARGB hex colours BackgroundColor,
 * ButtonBackgroundColor, TextColor and DisabledTextColor. Absent elements keep the defaults.
 */
public final class ThemeParser {

    private Branding theme;

    public final void parse(byte[] response) {
        try {
            Element root = ProfileParser.readRoot(response);
            theme = new Branding();
            theme.setBackgroundURL(ProfileParser.getTagText(root, "BackgroundURL"));
            theme.setForegroundURL(ProfileParser.getTagText(root, "ForegroundURL"));
            theme.setButtonBackgroundURL(ProfileParser.getTagText(root, "ButtonBackgroundURL"));
            theme.setLogotypeURL(ProfileParser.getTagText(root, "LogotypeURL"));
            // Each colour is passed the fresh Branding's own value as its fallback.
            theme.setBackgroundColor(color(root, "BackgroundColor", theme.getBackgroundColor()));
            theme.setButtonBackgroundColor(color(root, "ButtonBackgroundColor", theme.getButtonBackgroundColor()));
            theme.setTextColor(color(root, "TextColor", theme.getTextColor()));
            theme.setDisabledTextColor(color(root, "DisabledTextColor", theme.getDisabledTextColor()));
        } catch (Exception e) {
            throw new ProfileException("Invalid theme: " + e);
        }
    }

    private static int color(Element root, String tag, int defaultColor) {
        String text = ProfileParser.getTagText(root, tag).trim();
        if (text.length() == 0) {
            return defaultColor;
        }
        // Parsing as a long and then narrowing keeps all 32 ARGB bits. For example, FFFF0000 is
        // 4294901760 as a long and becomes -65536 as an int, a value Integer.parseInt would reject
        // as out of range.
        return (int) Long.parseLong(text, 16);
    }

    public final Branding getTheme() {
        return theme;
    }
}
