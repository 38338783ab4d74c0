/*
 * One link of DoublyLinkedList: a value plus next and previous pointers, both null when
 * constructed.
 */
package unnamed;

public class ListNode {
    Object value;
    ListNode next;
    ListNode previous;

    public ListNode(Object value) {
        this.value = value;
    }
}
