/*
 * Adds the salt to the string's hashCode and multiplies the result; the int arithmetic wraps on
 * overflow.
 */
package ads.dialog;

public abstract class HashUtils {
    public static int computeHash(String input, int salt, int multiplier) {
        return (input.hashCode() + salt) * multiplier;
    }
}
