/*
 * Holds whether InventoryView is idle (Stop) or running an inventory.
 */
package reader.api.blue.demo.type;

public enum InventoryActionType {
    Stop,
    Inventory
}
