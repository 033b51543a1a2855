/*
 * Maps a code to its description, category and integer priority.
 */
package callbacks;

public interface ResponseFormatter {
    String getDescription(String code);
    String getCategory(String code);
    int getPriority(String code);
}
