package studio.talvelix;

/**
 * Hands the widgets R's styleable arrays.
 */
public class AppResources {
    public static class Styleable {
        public static final int[] WidgetsWithFont = R.styleable.WidgetsWithFont;
    }
}
