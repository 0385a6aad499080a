/*
 * Enumerates four action values: Stop, Start, Load and Delete.
 */
package reader.api.blue.demo.type;

public enum StoredActionType {
    Stop,
    Start,
    Load,
    Delete
}
