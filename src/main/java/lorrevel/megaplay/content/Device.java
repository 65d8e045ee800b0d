/*
 * Fixed pair of a device's id and display name; both are final and set once by the constructor.
 */
package lorrevel.megaplay.content;

/**
 * A device of the account, as the server lists it.
 */
public class Device {
    private final String id, name;

    public Device(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
