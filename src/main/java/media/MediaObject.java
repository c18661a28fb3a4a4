package media;

import java.io.Serializable;

import app.nodes.Account;
import app.objects.ObjectRef;

/**
 * One object of the store, named by its account and its id in that account. It is a value: equal
 * accounts and ids make equal objects, so it serves as a map key and travels in Bundles.
 */
public class MediaObject implements Serializable {
    private static final long serialVersionUID = 1L;

    private final Account account;
    private final ObjectRef objectRef;

    public MediaObject(Account account, ObjectRef objectRef) {
        this.account = account;
        this.objectRef = objectRef;
    }

    public Account getAccount() {
        return account;
    }

    public ObjectRef getObjectRef() {
        return objectRef;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MediaObject))
            return false;
        MediaObject other = (MediaObject) o;
        return account.equals(other.account) && objectRef.equals(other.objectRef);
    }

    @Override
    public int hashCode() {
        return account.hashCode() * 31 + objectRef.hashCode();
    }

    @Override
    public String toString() {
        return account.toHex() + "/" + objectRef.toHex();
    }
}
