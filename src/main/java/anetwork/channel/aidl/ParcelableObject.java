package anetwork.channel.aidl;

/**
 * Carries the caller's context object to the listeners.
 */
public class ParcelableObject {

    private final Object obj;

    public ParcelableObject(Object obj) {
        this.obj = obj;
    }

    public Object getObj() {
        return obj;
    }
}
