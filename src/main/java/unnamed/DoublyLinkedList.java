/*
 * Keeps a chain of ListNode links with head, tail and a size counter. Each add or remove updates
 * the links and the size together, so the count matches the chain only when callers go through
 * these methods.
 */
package unnamed;

public class DoublyLinkedList {
    public int getSize() {
        return size;
    }

    public ListNode getHead() {
        return head;
    }

    public ListNode getTail() {
        return tail;
    }

    public void clear() {
        tail = null;
        head = null;
        size = 0;
    }

    /**
     * When head is the only node, the list becomes empty by clearing both head and tail.
     */
    public void removeFirst() {

        if (head != null && head.next != null) {
            head = head.next;
            head.previous = null;
        } else {
            tail = null;
            head = null;
        }
        size--;
    }

    public void removeLast() {
        if (tail != null && tail.previous != null) {
            tail = tail.previous;
            tail.next = null;
        } else {
            tail = null;
            head = null;
        }
        size--;
    }

    /**
     * Matches by identity. Head and tail go to removeFirst or removeLast, and an inner node is
     * unlinked by joining its neighbours to each other. A node not in the list leaves it
     * unchanged.
     */
    public void removeNode(ListNode node) {
        if (node == head) {
            removeFirst();
            return;
        }

        if (node == tail) {
            removeLast();
            return;
        }

        ListNode curr = head.next;
        while (curr != null && curr != tail) {
            if (curr == node) {
                curr.previous.next = curr.next;
                curr.next.previous = curr.previous;
                size--;
                return;
            }
            curr = curr.next;
        }
    }

    /**
     * Removes one node whose value equals the argument, testing head first, then tail, then the
     * inner nodes from the front.
     */
    public void remove(Object toRemove) {
        if (head.value.equals(toRemove)) {
            removeFirst();
            return;
        }

        if (tail.value.equals(toRemove)) {
            removeLast();
            return;
        }

        ListNode curr = head.next;
        while (curr != null && curr != tail) {
            if (curr.value.equals(toRemove)) {
                curr.previous.next = curr.next;
                curr.next.previous = curr.previous;
                size--;
                return;
            }
            curr = curr.next;
        }
    }

    public void addLast(Object val) {
        if (head == null) {
            head = new ListNode(val);
            tail = head;
        } else {
            tail.next = new ListNode(val);
            tail.next.previous = tail;
            tail = tail.next;
        }
        size++;
    }

    /**
     * Fills refs from index 0 in head-to-tail order. refs must hold at least getSize() slots or an
     * ArrayIndexOutOfBoundsException is thrown.
     */
    public void copyInto(Object[] refs) {
        int cnt = 0;
        ListNode curr = head;
        while (curr != null) {
            refs[cnt++] = curr.value;
            curr = curr.next;
        }
    }

    int size;
    ListNode head;
    ListNode tail;
}
