/*
 * Enumerates three action values for memory work: Stop, Read and Write.
 */
package reader.api.blue.demo.type;

public enum MemoryActionType {
    Stop,
    Read,
    Write
}
