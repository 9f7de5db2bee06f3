/*
 * lock is final and never replaced, while target may be reassigned at any time.
 */
package sync;

/** What SyncMessageHandler locks on and hands its message to. */
public class MessageOwner {
    public final Object lock = new Object();
    public Object target;
}
