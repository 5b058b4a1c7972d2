/**
 * Linked list entry holding a queued message: its kind (10 invite, 20 chat, 30 system), the
 * sender's id and name, and its text.
 */
public final class Node {
    int kind;
    int senderId;
    String senderName;
    String text;
    Node next;
}
