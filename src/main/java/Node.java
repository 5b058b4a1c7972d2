/**
 * Linked list entry holding a cell position and two strings.
 */
public final class Node {
    int cellX;
    int cellY;
    String name;
    String label;
    Node next;
}
