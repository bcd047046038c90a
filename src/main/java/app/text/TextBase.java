/*
 * Declares an empty public class in the text package, holding no members.
 */
package app.text;

public class TextBase {
}
