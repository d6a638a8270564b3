/**
 * Holds one static, package-visible text string shared by the whole program.
 */
public final class Config {
    static String text = "";
}
