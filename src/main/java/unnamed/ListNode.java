/*
 * Singly linked node carrying a value, a count and its successor.
 */
package unnamed;

public final class ListNode {
    public int count;
    public Object value;

    public ListNode next;
}
